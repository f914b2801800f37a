// Stand-in for Minecraft's Explosion.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * A blast: rays from the centre lose strength through blocks and mark the blocks they break;
 * entities within twice the radius are hurt by how near they are and how much of them the blast
 * sees, and pushed away. {@link #explode} gathers and hurts (posting ExplosionEvent.Detonate first),
 * {@link #finalizeExplosion} breaks the blocks.
 */
public class Explosion {
    public enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK;
    }

    private static final ExplosionDamageCalculator DEFAULT = new ExplosionDamageCalculator();

    private final Level level;
    private final Entity source;
    private final double x, y, z;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator,
            double x, double y, double z, float radius, boolean fire, BlockInteraction interaction,
            ParticleOptions small, ParticleOptions large, Holder<SoundEvent> sound) {
        // The fire, small, large and sound arguments are ignored; Minecraft keeps them to place
        // fire and to play particles and sound when the explosion is finalized.
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.blockInteraction = interaction;
        this.damageSource = damageSource == null ? level.damageSources().explosion(this) : damageSource;
        this.damageCalculator = calculator == null ? DEFAULT : calculator;
    }

    /** The share of sample points over the entity's box from which the centre is not hidden by blocks. */
    public static float getSeenPercent(Vec3 center, Entity entity) {
        AABB box = entity.getBoundingBox();
        double sx = 1.0 / ((box.maxX - box.minX) * 2.0 + 1.0);
        double sy = 1.0 / ((box.maxY - box.minY) * 2.0 + 1.0);
        double sz = 1.0 / ((box.maxZ - box.minZ) * 2.0 + 1.0);
        double ox = (1.0 - Math.floor(1.0 / sx) * sx) / 2.0;
        double oz = (1.0 - Math.floor(1.0 / sz) * sz) / 2.0;
        if (sx < 0 || sy < 0 || sz < 0) return 0.0F;
        int seen = 0, all = 0;
        for (double a = 0; a <= 1.0; a += sx) {
            for (double b = 0; b <= 1.0; b += sy) {
                for (double c = 0; c <= 1.0; c += sz) {
                    Vec3 p = new Vec3(Mth.lerp(a, box.minX, box.maxX) + ox, Mth.lerp(b, box.minY, box.maxY),
                            Mth.lerp(c, box.minZ, box.maxZ) + oz);
                    if (entity.level().clip(new ClipContext(p, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                            entity)).getType() == HitResult.Type.MISS) {
                        seen++;
                    }
                    all++;
                }
            }
        }
        return all == 0 ? 0.0F : (float) seen / all;
    }

    /** Marks the blocks the rays break, posts ExplosionEvent.Detonate, then hurts and pushes the entities in reach. */
    public void explode() {
        Set<BlockPos> blown = new LinkedHashSet<>();
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 16; j++) {
                for (int k = 0; k < 16; k++) {
                    if (i != 0 && i != 15 && j != 0 && j != 15 && k != 0 && k != 15) continue;
                    double dx = i / 15.0 * 2.0 - 1.0, dy = j / 15.0 * 2.0 - 1.0, dz = k / 15.0 * 2.0 - 1.0;
                    double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx /= len;
                    dy /= len;
                    dz /= len;
                    float strength = radius * (0.7F + level.random.nextFloat() * 0.6F);
                    double px = x, py = y, pz = z;
                    for (; strength > 0.0F; strength -= 0.22500001F) {
                        BlockPos pos = BlockPos.containing(px, py, pz);
                        if (!level.isInWorldBounds(pos)) break;
                        BlockState state = level.getBlockState(pos);
                        FluidState fluid = level.getFluidState(pos);
                        Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, fluid);
                        if (resistance.isPresent()) strength -= (resistance.get() + 0.3F) * 0.3F;
                        if (strength > 0.0F && damageCalculator.shouldBlockExplode(this, level, pos, state, strength)) {
                            blown.add(pos);
                        }
                        px += dx * 0.3;
                        py += dy * 0.3;
                        pz += dz * 0.3;
                    }
                }
            }
        }
        toBlow.addAll(blown);

        float diameter = radius * 2.0F;
        AABB reach = new AABB(Mth.floor(x - diameter - 1.0), Mth.floor(y - diameter - 1.0), Mth.floor(z - diameter - 1.0),
                Mth.floor(x + diameter + 1.0), Mth.floor(y + diameter + 1.0), Mth.floor(z + diameter + 1.0));
        List<Entity> entities = level.getEntities(source, reach);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        Vec3 center = center();
        for (Entity entity : entities) {
            if (entity.ignoreExplosion(this)) continue;
            double near = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (near > 1.0) continue;
            double ex = entity.getX() - x;
            double ey = (entity instanceof net.minecraft.world.entity.item.ItemEntity ? entity.getY() : entity.getEyeY()) - y;
            double ez = entity.getZ() - z;
            double d = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (d == 0.0) continue;
            ex /= d;
            ey /= d;
            ez /= d;
            if (damageCalculator.shouldDamageEntity(this, entity)) {
                entity.hurt(damageSource, damageCalculator.getEntityDamageAmount(this, entity));
            }
            // No explosion knockback resistance is applied to living entities, and hit players are
            // not recorded as Minecraft does.
            double push = (1.0 - near) * getSeenPercent(center, entity) * damageCalculator.getKnockbackMultiplier(entity);
            Vec3 knock = new Vec3(ex * push, ey * push, ez * push);
            entity.setDeltaMovement(entity.getDeltaMovement().add(knock));
        }
    }

    /** Breaks the marked blocks when the interaction breaks blocks (no fire: the stand-in has no fire block). */
    public void finalizeExplosion(boolean spawnParticles) {
        // Minecraft also drops the blocks' loot, lets each block react, plays sound and particles
        // and may place fire; here blocks just become air and spawnParticles is ignored.
        if (!interactsWithBlocks()) return;
        for (BlockPos pos : toBlow) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    public boolean interactsWithBlocks() {
        // TRIGGER_BLOCK counts as no interaction here; in Minecraft only KEEP does.
        return blockInteraction != BlockInteraction.KEEP && blockInteraction != BlockInteraction.TRIGGER_BLOCK;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    /** Who set it off: a living source itself, or the living owner of a projectile source. */
    public LivingEntity getIndirectSourceEntity() {
        // Minecraft also returns the owner of a primed TNT source; here that gives null.
        if (source instanceof LivingEntity living) return living;
        if (source instanceof net.minecraft.world.entity.projectile.Projectile p && p.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return null;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    /** The blocks this explosion breaks (mutable: ExplosionEvent.Detonate's affected blocks). */
    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public Level level() {
        return level;
    }
}
