/*
 * Alters the aftermath of explosions that were first passed to mark. onDetonate takes a random
 * share of the blocks such an explosion hits and launches them as falling-block debris. after
 * cracks the blocks around the crater, schedules a collapse of unsupported blocks twelve ticks
 * later, and brings the roof down when the blast is underground. Falling blocks made here are
 * tracked in RUBBLE so that onLeave can put discarded ones back or drop them as items. All delayed
 * work is queued per level by later and only runs when onServerTick is called.
 */
package com.vallanor.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Destruction {

    /**
     * Chance that an affected block is considered for throwing; a block is skipped when nextDouble
     * exceeds 0.30.
     */
    private static final double DEBRIS_SHARE = 0.30;

    /**
     * Debris budget per unit of explosion radius: power 4 allows 12 thrown blocks, and power 20
     * would allow 60 but is capped by MOST_DEBRIS at 40.
     */
    private static final double DEBRIS_PER_POWER = 3.0;

    private static final int MOST_DEBRIS = 40;

    /**
     * Base outward speed, scaled by sqrt(power) and a random factor of 0.7 to 1.3; power 4 gives
     * 0.18 times that factor.
     */
    private static final double DEBRIS_SPEED = 0.09;

    /**
     * Upward speed added to each throw, scaled by a random factor of 0.6 to 1.4.
     */
    private static final double DEBRIS_LIFT = 0.30;

    /**
     * Half-width of the collapse box per unit of power, clamped to 4..16; power 5 gives ceil(6.5)
     * = 7.
     */
    private static final double COLLAPSE_REACH = 1.3;

    private static final int LEAST_COLLAPSE = 4;

    private static final int MOST_COLLAPSE_REACH = 16;

    /**
     * Ticks from after until the collapse check runs.
     */
    private static final int COLLAPSE_AFTER = 12;

    /**
     * Cap on falling entities in one collapse; further loose blocks stay in place unless they are
     * destroyed as two-part or block-entity blocks.
     */
    private static final int MOST_FALLING = 1500;

    /**
     * Most steps a restored rubble block may slide down, then most steps it may rise out of solid
     * blocks.
     */
    private static final int SETTLE_DOWN = 16;

    private static final int SETTLE_UP = 8;

    /**
     * Cave-in radius as a multiple of the crater radius, clamped to 3..10.
     */
    private static final double CAVE_IN = 2.2;

    private static final int MOST_CAVE_IN = 48;

    /**
     * Outer radius of the crack shell as a multiple of the crater radius, plus 1.5.
     */
    private static final double CRACKS = 2.4;

    private static final int MOST_CRACKS = 120;

    /**
     * Weakly held, so entities that are garbage-collected drop out without an explicit removal.
     */
    private static final Set<FallingBlockEntity> RUBBLE = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Explosions handed to mark; onDetonate removes each one, so it is handled at most once.
     */
    private static final Set<Explosion> OURS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * A callback plus the absolute level game time at or after which it runs.
     */
    private static final record Later(long due, Consumer<ServerLevel> then) {
    }

    /**
     * Pending callbacks per level, keyed weakly by the level.
     */
    private static final Map<ServerLevel, List<Later>> LATER = new WeakHashMap<>();

    /**
     * Breaker id for crack marks; each mark takes a fresh id, so a new crack never moves or
     * replaces an earlier one.
     */
    private static int crackId = -1 << 30;

    private Destruction() {
    }

    /**
     * Must happen before the explosion detonates, or onDetonate ignores it.
     */
    static void mark(Explosion explosion) {
        OURS.add(explosion);
    }

    /** Throws a share of the blocks hit by one of our explosions outward as debris. */
    public static void onDetonate(ExplosionEvent.Detonate event) {
        // Client levels and unmarked explosions are ignored.
        if (!(event.getLevel() instanceof ServerLevel level) || !OURS.remove(event.getExplosion())) return;

        Vec3 from = event.getExplosion().center();
        float power = event.getExplosion().radius();
        RandomSource r = level.random;
        // Budget of thrown blocks for this explosion, worked as in DEBRIS_PER_POWER.
        int left = Math.min(MOST_DEBRIS, (int) (power * DEBRIS_PER_POWER));

        // The loop stops early once the budget reaches zero.
        for (var it = event.getAffectedBlocks().iterator(); it.hasNext() && left > 0; ) {
            BlockPos p = it.next();
            BlockState state = level.getBlockState(p);
            // The random share check comes first, so skipped blocks cost no throwable test.
            if (r.nextDouble() > DEBRIS_SHARE) continue;
            if (!throwable(level, p, state)) continue;
            // Taking the block off the affected list keeps the explosion from also breaking it and
            // dropping its items.
            it.remove();

            Vec3 away = Vec3.atCenterOf(p).subtract(from);
            // A block centred on the blast has no direction away from it, so a random horizontal
            // direction with an upward bias is used.
            away = away.lengthSqr() < 1.0E-4 ? new Vec3(r.nextGaussian(), 0.5, r.nextGaussian()).normalize() : away.normalize();
            // For power 9 the speed is 0.27 times a factor of 0.7 to 1.3, before the lift is
            // added.
            double speed = DEBRIS_SPEED * Math.sqrt(power) * (0.7 + 0.6 * r.nextDouble());
            throwOut(level, p, debris(state), away.scale(speed).add(0.0, DEBRIS_LIFT * (0.6 + 0.8 * r.nextDouble()), 0.0));
            left--;
        }
    }

    /** Cracks the stone around the crater, schedules the collapse and caves in the roof of an underground blast. */
    public static void after(ServerLevel level, Vec3 at, float power) {
        // The crater radius is at least 1.5 even for very small powers.
        double crater = Math.max(1.5, WarheadBlast.craterRadius(power));
        cracks(level, at, crater);
        // The collapse reads the world as it stands twelve ticks later; at and power are captured
        // by the lambda.
        later(level, COLLAPSE_AFTER, l -> collapse(l, at, power));
        if (underground(level, at)) caveIn(level, at, crater);
    }

    static void throwOut(ServerLevel level, BlockPos p, BlockState state, Vec3 velocity) {
        FallingBlockEntity block = rubble(FallingBlockEntity.fall(level, p, state));
        block.setDeltaMovement(velocity);
        // Flags the entity so its new velocity is sent to clients.
        block.hurtMarked = true;
    }

    /** Makes a falling block into rubble: it drops no item and is tracked so it can be set down if discarded. */
    private static FallingBlockEntity rubble(FallingBlockEntity block) {
        block.disableDrop();
        RUBBLE.add(block);
        return block;
    }

    /** A discarded rubble block is put back where its fall would have ended, or dropped as an item. */
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof FallingBlockEntity block)) return;
        // Only rubble removed as DISCARDED is restored; any other removal just ends the tracking.
        if (!RUBBLE.remove(block) || block.getRemovalReason() != Entity.RemovalReason.DISCARDED) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState state = block.getBlockState();
        BlockPos at = block.blockPosition();
        // The same block already stands there, so the rubble has landed and nothing is restored.
        if (level.getBlockState(at).is(state.getBlock())) return;
        Vec3 where = block.position();

        // The placement is deferred one tick and then searches from the entity's block position.
        later(level, 1, l -> {
            BlockPos q = at;
            int i = 0;
            // Slides down while the current spot is replaceable and the block below lets falling
            // blocks through, at most SETTLE_DOWN steps and never below the build floor.
            while (i < SETTLE_DOWN && q.getY() > l.getMinBuildHeight()
                    && l.getBlockState(q).canBeReplaced() && FallingBlock.isFree(l.getBlockState(q.below()))) {
                q = q.below();
                i++;
            }
            i = 0;
            // Then climbs out of any solid block, at most SETTLE_UP steps.
            while (i < SETTLE_UP && !l.getBlockState(q).canBeReplaced()) {
                q = q.above();
                i++;
            }
            // If no replaceable spot was found or the spot is unloaded, the block is dropped as an
            // item where the entity was.
            if (!l.getBlockState(q).canBeReplaced() || !l.isLoaded(q)) {
                Block.popResource(l, BlockPos.containing(where), new ItemStack(state.getBlock()));
                return;
            }
            l.setBlock(q, state, Block.UPDATE_ALL);
        });
    }

    /** Solid, breakable blocks without fluid or block entity fly as debris; two-part blocks, glass and leaves don't. */
    static boolean throwable(ServerLevel level, BlockPos p, BlockState state) {
        // A negative destroy speed marks an unbreakable block; an empty collision shape excludes
        // things like plants and torches.
        return !state.isAir()
                && state.getFluidState().isEmpty()
                && !state.hasBlockEntity()
                && !twoPart(state)
                && state.getDestroySpeed(level, p) >= 0.0F
                && !state.getCollisionShape(level, p).isEmpty()
                && !state.is(Tags.Blocks.GLASS_BLOCKS)
                && !state.is(Tags.Blocks.GLASS_PANES)
                && !state.is(BlockTags.LEAVES);
    }

    /** What a block flies as: earth as dirt, stone as cobble, bricks and tiles cracked, anything else as itself. */
    static BlockState debris(BlockState state) {
        Block b = state.getBlock();
        if (b == Blocks.GRASS_BLOCK || b == Blocks.PODZOL || b == Blocks.MYCELIUM
                || b == Blocks.DIRT_PATH || b == Blocks.FARMLAND || b == Blocks.ROOTED_DIRT) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (b == Blocks.STONE) return Blocks.COBBLESTONE.defaultBlockState();
        if (b == Blocks.DEEPSLATE) return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        if (b == Blocks.STONE_BRICKS) return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        if (b == Blocks.DEEPSLATE_BRICKS) return Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
        if (b == Blocks.DEEPSLATE_TILES) return Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
        if (b == Blocks.NETHER_BRICKS) return Blocks.CRACKED_NETHER_BRICKS.defaultBlockState();
        return state;
    }

    /**
     * Beds and blocks with an upper and lower half; moving one half alone would split the pair.
     */
    private static boolean twoPart(BlockState state) {
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || state.getBlock() instanceof BedBlock;
    }

    /**
     * Drops what the blast left without support. A flood fill from the shell of a box around the
     * blast and from fixed blocks (ground, unbreakable or blast-proof, unloaded) marks every block
     * still held up; each remaining loose piece that came near the blast falls, lowest first.
     */
    private static void collapse(ServerLevel level, Vec3 at, float power) {
        // Box half-width for the support check, worked as in COLLAPSE_REACH.
        int reach = Mth.clamp(Mth.ceil(power * COLLAPSE_REACH), LEAST_COLLAPSE, MOST_COLLAPSE_REACH);
        BlockPos c = BlockPos.containing(at);
        int x0 = c.getX() - reach;
        int z0 = c.getZ() - reach;
        // The box reaches half the reach below the blast and twice the reach above it, clipped to
        // the build height; for reach 7 that is 3 below and 14 above.
        int y0 = Math.max(level.getMinBuildHeight(), c.getY() - reach / 2);
        int y1 = Math.min(level.getMaxBuildHeight() - 1, c.getY() + 2 * reach);
        int sx = 2 * reach + 1;
        int sy = y1 - y0 + 1;
        int sz = 2 * reach + 1;
        // sy is zero or less only when the blast lies outside the build height.
        if (sy <= 0) return;

        // 0 = air, fluid, leaves or no collision, 1 = block that can fall, 2 = fixed (ground, unbreakable, blast-proof or unloaded)
        byte[] kind = new byte[sx * sy * sz];
        boolean[] held = new boolean[kind.length];
        ArrayDeque<Integer> reached = new ArrayDeque<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();

        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    m.set(x0 + x, y0 + y, z0 + z);
                    // Cells are laid out with x fastest, then z, then y; neighbour and the
                    // position decoding below use the same layout.
                    int i = (y * sz + z) * sx + x;
                    if (!level.isLoaded(m)) {
                        kind[i] = 2;
                    } else {
                        BlockState s = level.getBlockState(m);
                        if (s.isAir() || !s.getFluidState().isEmpty() || s.is(BlockTags.LEAVES)
                                || s.getCollisionShape(level, m).isEmpty()) continue;
                        // Ground, unbreakable blocks, and blocks with explosion resistance of 600
                        // or more are fixed; everything else solid can fall.
                        kind[i] = (byte) (!WarheadBlast.ground(s) && s.getDestroySpeed(level, m) >= 0.0F
                                && s.getBlock().getExplosionResistance() < 600.0F ? 1 : 2);
                    }
                    // fixed blocks and the box's shell are held; support spreads from them
                    if (kind[i] == 2 || x == 0 || x == sx - 1 || z == 0 || z == sz - 1 || y == 0 || y == sy - 1) {
                        // Shell cells of kind 0 are queued too, but support only ever spreads into
                        // kind 1 cells.
                        held[i] = true;
                        reached.add(i);
                    }
                }
            }
        }
        // Breadth-first spread through face contact: a falling-capable block is held if a chain of
        // such blocks links it to a fixed block or to the box shell.
        while (!reached.isEmpty()) {
            int i = reached.poll();
            for (int d = 0; d < 6; d++) {
                int j = neighbour(i, d, sx, sy, sz);
                if (j >= 0 && kind[j] == 1 && !held[j]) {
                    held[j] = true;
                    reached.add(j);
                }
            }
        }

        // the unheld blocks are what came loose: flood-fill them in pieces and let each
        // piece fall if any of it stood close enough to the blast
        double near = (power + 3.0F) * (power + 3.0F);
        List<BlockPos> loose = new ArrayList<>();
        boolean[] seen = new boolean[kind.length];
        List<Integer> piece = new ArrayList<>();
        for (int i = 0; i < kind.length; i++) {
            if (kind[i] != 1 || held[i] || seen[i]) continue;
            piece.clear();
            boolean byBlast = false;
            seen[i] = true;
            reached.add(i);
            while (!reached.isEmpty()) {
                int j = reached.poll();
                piece.add(j);
                double dx = x0 + j % sx + 0.5 - at.x;
                // Decodes the cell index back to world coordinates, measured from the block
                // centre.
                double dy = y0 + j / (sx * sz) + 0.5 - at.y;
                double dz = z0 + j / sx % sz + 0.5 - at.z;
                byBlast |= dx * dx + dy * dy + dz * dz <= near;
                for (int d = 0; d < 6; d++) {
                    int k = neighbour(j, d, sx, sy, sz);
                    if (k >= 0 && kind[k] == 1 && !held[k] && !seen[k]) {
                        seen[k] = true;
                        reached.add(k);
                    }
                }
            }
            // A loose piece with no block near the blast stays hanging.
            if (byBlast) {
                for (int j : piece) loose.add(new BlockPos(x0 + j % sx, y0 + j / (sx * sz), z0 + j / sx % sz));
            }
        }
        if (loose.isEmpty()) return;
        // Sorted by y so the lowest blocks are turned into falling entities first.
        loose.sort(Comparator.comparingInt(Vec3i::getY));

        RandomSource r = level.random;
        int falling = 0;
        int sounds = 0;
        for (BlockPos p : loose) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            // About one block in loose.size()/6 plays a break sound, with at most six sounds per
            // collapse.
            if (sounds < 6 && r.nextInt(Math.max(1, loose.size() / 6)) == 0) {
                level.playSound(null, p, s.getSoundType().getBreakSound(), SoundSource.BLOCKS,
                        3.0F, 0.5F + r.nextFloat() * 0.2F);
                sounds++;
            }
            if (r.nextInt(4) == 0) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 6, 0.4, 0.4, 0.4, 0.05);
            }
            // These blocks are broken with drops rather than turned into falling entities.
            if (s.hasBlockEntity() || twoPart(s)) {
                level.destroyBlock(p, true);
            } else if (falling < MOST_FALLING) {
                // The falling block takes the debris form and hurts entities it lands on, 1 damage
                // per block fallen and at most 12.
                rubble(FallingBlockEntity.fall(level, p, debris(s))).setHurtsEntities(1.0F, 12);
                falling++;
            }
        }
    }

    /**
     * Directions 0..5 are +x, -x, +z, -z, +y, -y; -1 means the step would leave the box.
     */
    private static int neighbour(int i, int d, int sx, int sy, int sz) {
        int x = i % sx;
        int z = i / sx % sz;
        int y = i / (sx * sz);
        return switch (d) {
            case 0 -> x < sx - 1 ? i + 1 : -1;
            case 1 -> x > 0 ? i - 1 : -1;
            case 2 -> z < sz - 1 ? i + sx : -1;
            case 3 -> z > 0 ? i - sx : -1;
            case 4 -> y < sy - 1 ? i + sx * sz : -1;
            default -> y > 0 ? i - sx * sz : -1;
        };
    }

    private static boolean underground(ServerLevel level, Vec3 at) {
        BlockPos c = BlockPos.containing(at);
        // Open sky counts as above ground; otherwise a ground block within 12 blocks above is
        // needed.
        if (level.canSeeSky(c.above())) return false;
        for (int dy = 1; dy <= 12; dy++) {
            if (WarheadBlast.ground(level.getBlockState(c.above(dy)))) return true;
        }
        return false;
    }

    /**
     * Brings the roof down over an underground blast: downward dripstone spikes fall, ground
     * blocks hanging over air drop at random as rubble or gravel, and dust trickles from the
     * ceiling for a while.
     */
    private static void caveIn(ServerLevel level, Vec3 at, double crater) {
        RandomSource r = level.random;
        // Crater 2 gives reach 4.4 and n = 5; the box spans from the blast's level up to ceil(6.6)
        // = 7 blocks above it.
        double reach = Mth.clamp(crater * CAVE_IN, 3.0, 10.0);
        int n = Mth.ceil(reach);
        int left = MOST_CAVE_IN;
        BlockPos c = BlockPos.containing(at);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-n, 0, -n), c.offset(n, Mth.ceil(reach * 1.5), n))) {
            // Distance as a fraction of reach; only blocks within the reach sphere are used.
            double d = Math.sqrt(p.distToCenterSqr(at)) / reach;
            if (d > 1.0 || left <= 0) continue;

            BlockState s = level.getBlockState(p);
            if (s.is(Blocks.POINTED_DRIPSTONE) && s.getValue(PointedDripstoneBlock.TIP_DIRECTION) == Direction.DOWN) {
                // betweenClosed reuses one mutable position, so a lasting copy is needed for the
                // delayed callback.
                BlockPos at2 = p.immutable();
                later(level, 2 + r.nextInt(20), l -> {
                    BlockState now = l.getBlockState(at2);
                    // The block is checked again when the callback runs, since the world may have
                    // changed during the delay.
                    if (!now.is(Blocks.POINTED_DRIPSTONE)) return;
                    FallingBlockEntity spike = FallingBlockEntity.fall(l, at2, now);
                    spike.disableDrop();
                    spike.setHurtsEntities(6.0F, 40);
                });
                left--;
            } else if (WarheadBlast.ground(s)
                    && level.getBlockState(p.below()).isAir()
                    && r.nextDouble() <= 0.6 * (1.0 - d)
                    && throwable(level, p, s)) {
                BlockPos at2 = p.immutable();
                later(level, 4 + r.nextInt(36), l -> {
                    BlockState now = l.getBlockState(at2);
                    if (!WarheadBlast.ground(now) || !l.getBlockState(at2.below()).isAir()) return;
                    l.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, now),
                            at2.getX() + 0.5, at2.getY() - 0.05, at2.getZ() + 0.5, 8, 0.6, 0.0, 0.6, 0.0);
                    // One in three of these blocks falls as gravel, the rest in their debris form.
                    rubble(FallingBlockEntity.fall(l, at2,
                            r.nextInt(3) == 0 ? Blocks.GRAVEL.defaultBlockState() : debris(now)))
                            .setHurtsEntities(1.5F, 16);
                    if (r.nextInt(3) == 0) {
                        l.playSound(null, at2, now.getSoundType().getBreakSound(), SoundSource.BLOCKS,
                                1.5F, 0.6F + r.nextFloat() * 0.2F);
                    }
                });
                left--;
            }
        }
        // Ten dust bursts, one every 3 ticks over 27 ticks; each picks six random columns and puts
        // dust just under the first non-air block up to n + 4 above.
        for (int t = 0; t < 30; t += 3) {
            later(level, t, l -> {
                for (int k = 0; k < 6; k++) {
                    BlockPos p = c.offset(r.nextInt(2 * n + 1) - n, 0, r.nextInt(2 * n + 1) - n);
                    for (int dy = 1; dy <= n + 4; dy++) {
                        BlockState s = l.getBlockState(p.above(dy));
                        if (!s.isAir()) {
                            l.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, s),
                                    p.getX() + 0.5, p.getY() + dy - 0.05, p.getZ() + 0.5, 4, 0.5, 0.0, 0.5, 0.0);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows crack marks on about half of the exposed blocks in a shell around the crater; the
     * closer a block is to the crater, the deeper its crack stage.
     */
    private static void cracks(ServerLevel level, Vec3 at, double crater) {
        RandomSource r = level.random;
        // For crater 2 the crack shell runs from 1.2 to 6.3 blocks out.
        double from = crater * 0.6;
        double to = crater * CRACKS + 1.5;
        int n = Mth.ceil(to);
        int left = MOST_CRACKS;
        BlockPos c = BlockPos.containing(at);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-n, -n, -n), c.offset(n, n, n))) {
            double d = Math.sqrt(p.distToCenterSqr(at));
            // The random coin flip leaves about half of the blocks in the shell uncracked.
            if (d < from || d > to || r.nextInt(2) == 0 || left <= 0) continue;
            BlockState s = level.getBlockState(p);
            if (s.isAir() || !s.getFluidState().isEmpty() || s.getDestroySpeed(level, p) < 0.0F) continue;
            // Only blocks with at least one air neighbour get cracks.
            if (!open(level, p)) continue;
            // Stage goes from 9 at the inner edge down to 2 at the outer edge; halfway gives 5.5,
            // truncated to 5.
            int stage = Mth.clamp((int) (2.0 + 7.0 * (1.0 - (d - from) / (to - from))), 1, 9);
            level.destroyBlockProgress(crackId++, p.immutable(), stage);
            left--;
        }
    }

    private static boolean open(ServerLevel level, BlockPos p) {
        for (Direction d : Direction.values()) {
            if (level.getBlockState(p.relative(d)).isAir()) return true;
        }
        return false;
    }

    /**
     * ticks counts from the level's current game time; 0 runs on the next server tick.
     */
    private static void later(ServerLevel level, int ticks, Consumer<ServerLevel> then) {
        LATER.computeIfAbsent(level, l -> new ArrayList<>())
                .add(new Later(level.getGameTime() + ticks, then));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (LATER.isEmpty()) return;
        for (var e : LATER.entrySet()) {
            ServerLevel level = e.getKey();
            long now = level.getGameTime();
            List<Later> due = new ArrayList<>();
            // Due entries are taken out before they run, so a callback that schedules more work on
            // this level is picked up on a later tick.
            e.getValue().removeIf(l -> l.due() <= now && due.add(l));
            for (Later l : due) l.then().accept(level);
        }
    }
}
