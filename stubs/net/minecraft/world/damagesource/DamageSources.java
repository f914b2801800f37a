// Stand-in for Minecraft's DamageSources.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;

/** The vanilla damage sources of a level, made over the damage types of the shared registry access. */
public class DamageSources {
    private final DamageSource generic = source(DamageTypes.GENERIC);
    private final DamageSource fall = source(DamageTypes.FALL);

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(DamageTypes.holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(DamageTypes.holder(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(DamageTypes.holder(key), direct, causing);
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource fallingBlock(Entity entity) {
        return source(DamageTypes.FALLING_BLOCK, entity);
    }

    public DamageSource mobProjectile(Entity projectile, LivingEntity thrower) {
        return source(DamageTypes.MOB_PROJECTILE, projectile, thrower);
    }

    /**
     * A null explosion is not accepted here, unlike Minecraft, which then builds the source with
     * no entities.
     */
    public DamageSource explosion(Explosion explosion) {
        return explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity());
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return source(causing != null && direct != null ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }

}
