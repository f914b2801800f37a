package com.vallanor.entity;

import com.vallanor.network.BlastShardsPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pressure wave of a big blast. It spreads out at the speed of sound, a shell further each tick,
 * and breaks the windows it reaches in the open: glass that a wall shields stays whole, and the
 * farther a pane, the likelier it holds. The panes broken each tick go to the players near as
 * shards thrown away from the blast.
 */
public final class BlastWave {

    /** Blocks the wave travels per tick: the speed of sound. */
    private static final double SPEED = 17.0;

    /** Blocks of reach per point of explosion power. */
    private static final double REACH_PER_POWER = 4.0;

    /** Farthest any wave breaks glass. */
    private static final double MOST_REACH = 60.0;

    /** Within this share of the reach every exposed pane breaks. */
    private static final double SURE = 0.35;

    /** Most panes one wave breaks. */
    private static final int MOST_WINDOWS = 2048;

    /** Most break sounds played per tick of one wave. */
    private static final int MOST_SOUNDS = 6;

    /** Players this far beyond the reach still see the shards fly. */
    private static final double SEEN = 96.0;

    private static final class Wave {
        final Vec3 at;
        final double reach;
        double front;
        int broken;

        Wave(Vec3 at, double reach) {
            this.at = at;
            this.reach = reach;
        }
    }

    private static final Map<ServerLevel, List<Wave>> WAVES = new WeakHashMap<>();

    private BlastWave() {
    }

    /** Starts a wave from a blast of {@code power}; it spreads over the following ticks. */
    public static void blast(ServerLevel level, Vec3 at, float power) {
        double reach = Math.min(MOST_REACH, power * REACH_PER_POWER);
        if (reach < 1.0) return;
        WAVES.computeIfAbsent(level, l -> new ArrayList<>()).add(new Wave(at, reach));
    }

    /** Moves every wave on by one tick. */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (WAVES.isEmpty()) return;
        for (var e : WAVES.entrySet()) {
            ServerLevel level = e.getKey();
            for (Iterator<Wave> it = e.getValue().iterator(); it.hasNext(); ) {
                Wave wave = it.next();
                spread(level, wave);
                if (wave.front >= wave.reach || wave.broken >= MOST_WINDOWS) it.remove();
            }
        }
        WAVES.values().removeIf(List::isEmpty);
    }

    /** Breaks the exposed panes between the wave's last front and its next, and sends their shards. */
    private static void spread(ServerLevel level, Wave wave) {
        double r0 = wave.front;
        double r1 = Math.min(wave.reach, r0 + SPEED);
        wave.front = r1;

        RandomSource r = level.random;
        BlockPos c = BlockPos.containing(wave.at);
        int n = Mth.ceil(r1);
        int bottom = level.getMinBuildHeight();
        int top = level.getMaxBuildHeight() - 1;
        List<BlockPos> windows = new ArrayList<>();
        List<Integer> blocks = new ArrayList<>();
        int sounds = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -n; dx <= n; dx++) {
            for (int dz = -n; dz <= n; dz++) {
                double flat = dx * dx + dz * dz;
                if (flat > r1 * r1) continue;
                int high = (int) Math.sqrt(r1 * r1 - flat);
                // Only the shell beyond the last front: skip what it already passed.
                int low = r0 > 0 && flat <= r0 * r0 ? (int) Math.sqrt(r0 * r0 - flat) + 1 : 0;
                for (int dy = -high; dy <= high; dy++) {
                    if (Math.abs(dy) < low) continue;
                    int y = c.getY() + dy;
                    if (y < bottom || y > top) continue;
                    p.set(c.getX() + dx, y, c.getZ() + dz);
                    BlockState s = level.getBlockState(p);
                    if (!window(s)) continue;
                    double d = Math.sqrt(p.distToCenterSqr(wave.at));
                    double far = d / wave.reach;
                    if (far > SURE && r.nextDouble() < (far - SURE) / (1.0 - SURE)) continue;
                    if (!exposed(level, wave.at, p)) continue;

                    BlockPos window = p.immutable();
                    windows.add(window);
                    blocks.add(Block.getId(s));
                    level.setBlock(window, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    if (sounds < MOST_SOUNDS && r.nextInt(3) == 0) {
                        level.playSound(null, window, s.getSoundType().getBreakSound(), SoundSource.BLOCKS,
                                1.0F, 0.8F + r.nextFloat() * 0.4F);
                        sounds++;
                    }
                    if (++wave.broken >= MOST_WINDOWS) break;
                }
                if (wave.broken >= MOST_WINDOWS) break;
            }
            if (wave.broken >= MOST_WINDOWS) break;
        }
        send(level, wave, windows, blocks);
    }

    /** Glass blocks and panes. */
    private static boolean window(BlockState s) {
        return s.is(Tags.Blocks.GLASS_BLOCKS) || s.is(Tags.Blocks.GLASS_PANES);
    }

    /** Whether the straight line from the blast to the pane crosses nothing solid but other glass. */
    private static boolean exposed(ServerLevel level, Vec3 at, BlockPos window) {
        Vec3 to = Vec3.atCenterOf(window);
        Vec3 dir = to.subtract(at);
        double len = dir.length() - 0.75;
        if (len <= 0) return true;
        dir = dir.normalize();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos last = new BlockPos.MutableBlockPos(Integer.MIN_VALUE, 0, 0);
        for (double t = 0.5; t < len; t += 0.4) {
            p.set(at.x + dir.x * t, at.y + dir.y * t, at.z + dir.z * t);
            if (p.equals(last) || p.equals(window)) continue;
            last.set(p);
            BlockState s = level.getBlockState(p);
            if (s.isAir() || window(s)) continue;
            if (!s.getCollisionShape(level, p).isEmpty()) return false;
        }
        return true;
    }

    /** Sends the panes broken this tick, in payloads of at most {@link BlastShardsPayload#MOST}. */
    private static void send(ServerLevel level, Wave wave, List<BlockPos> windows, List<Integer> blocks) {
        for (int i = 0; i < windows.size(); i += BlastShardsPayload.MOST) {
            int j = Math.min(windows.size(), i + BlastShardsPayload.MOST);
            PacketDistributor.sendToPlayersNear(level, null, wave.at.x, wave.at.y, wave.at.z,
                    wave.reach + SEEN,
                    new BlastShardsPayload(wave.at, List.copyOf(windows.subList(i, j)),
                            List.copyOf(blocks.subList(i, j))));
        }
    }
}
