package com.vallanor.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Vehicles of the superbwarfare mod, recognised without compiling against it.
 *
 * <p>Their vehicle base class is matched by name and the answer is remembered
 * per entity type.</p>
 */
public final class ForeignVehicles {

    private ForeignVehicles() {
    }

    /**
     * Their explosion damage type, looked up by key since the mod may not be present.
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> THEIR_BLAST =
            net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("superbwarfare", "custom_explosion"));

    /**
     * A blast in their own damage type, or a vanilla explosion when that type
     * is not registered.
     */
    public static net.minecraft.world.damagesource.DamageSource blast(net.minecraft.world.level.Level level,
                                                                      Entity direct, @org.jetbrains.annotations.Nullable Entity by) {
        return level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                .getHolder(THEIR_BLAST)
                .map(type -> new net.minecraft.world.damagesource.DamageSource(type, direct, by))
                .orElseGet(() -> level.damageSources().explosion(direct, by));
    }

    private static final String SUPERB_WARFARE = "com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity";
    private static final Map<EntityType<?>, Boolean> KNOWN = new ConcurrentHashMap<>();

    public static final float HARM_SCALE = 20.0F;

    /**
     * Whether the entity is one of their vehicles: its class hierarchy is
     * walked for their vehicle base class, once per entity type.
     */
    public static boolean is(Entity e) {
        return KNOWN.computeIfAbsent(e.getType(), type -> {
            for (Class<?> c = e.getClass(); c != null && c != Entity.class; c = c.getSuperclass()) {
                if (SUPERB_WARFARE.equals(c.getName())) return true;
            }
            return false;
        });
    }
}
