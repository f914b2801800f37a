/*
 * Lists each munition kind with a string id, a speed and lazy suppliers for its entity type and
 * item, and maps stacks, entities and ids back to a kind. Every lookup walks ALL in its listed
 * order and returns the first match. Item lookup returns null when nothing matches, while entity
 * and id lookups fall back to GERAN2. The suppliers delay registry access until entity() or item()
 * is called.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public enum MunitionTypes {
    GERAN2("geran2", 50,
            ModEntities.GERAN2, ModItems.GERAN2),
    GERAN4("geran4", 96,
            ModEntities.GERAN4, ModItems.GERAN4),
    GERAN5("geran5", 140,
            ModEntities.GERAN5, ModItems.GERAN5),
    BANDEROL("banderol", 120,
            ModEntities.BANDEROL, ModItems.BANDEROL),
    ORION("orion", 40,
            ModEntities.ORION, ModItems.ORION),
    MQ9("mq9", 52,
            ModEntities.MQ9, ModItems.MQ9),
    FP2("fp2", 46,
            ModEntities.FP2, ModItems.FP2),
    HORNET("hornet", 31,
            ModEntities.HORNET, ModItems.HORNET),
    LANCET("lancet", 31,
            ModEntities.LANCET, ModItems.LANCET),
    STORM_SHADOW("storm_shadow", 272,
            ModEntities.STORM_SHADOW, ModItems.STORM_SHADOW),
    /** Has an item but no entity of its own. */
    SU24M("su24m", 88,
            () -> null, ModItems.SU24M),
    FP5("fp5", 160,
            ModEntities.FP5, ModItems.FP5),
    TAURUS("taurus", 272,
            ModEntities.TAURUS, ModItems.TAURUS);

    public final String id;
    public final double speed;
    /**
     * For SU24M this supplier yields null, so entity() returns null for that kind.
     */
    private final Supplier<? extends EntityType<? extends GuidedMunition>> entity;
    private final Supplier<? extends Item> item;

    MunitionTypes(String id, double speed,
            Supplier<? extends EntityType<? extends GuidedMunition>> entity,
            Supplier<? extends Item> item) {
        this.id = id;
        this.speed = speed;
        this.entity = entity;
        this.item = item;
    }

    public EntityType<? extends GuidedMunition> entity() {
        return entity.get();
    }

    public Item item() {
        return item.get();
    }

    /** Whether the player can watch it fly: camera drones, plus Hornet and Lancet. */
    public boolean watchable() {
        // True for ORION and MQ9 through hasCamera, and for HORNET and LANCET; all other kinds
        // return false.
        return hasCamera() || this == HORNET || this == LANCET;
    }

    /** Reconnaissance drones that carry their own camera. */
    public boolean hasCamera() {
        return this == ORION || this == MQ9;
    }

    public enum Group {
        STRIKE("strike"), MISSILE("missile"), RECON("recon"), AIR("air");

        public final String id;

        Group(String id) {
            this.id = id;
        }
    }

    /** The category this type is listed under. */
    public Group group() {
        return switch (this) {
            // Kinds not named in a case fall to STRIKE, so GERAN4 and FP2, for example, are
            // strike.
            case BANDEROL, STORM_SHADOW, FP5, TAURUS -> Group.MISSILE;
            case ORION, MQ9 -> Group.RECON;
            case SU24M -> Group.AIR;
            default -> Group.STRIKE;
        };
    }

    /** Every type, grouped: strike, missiles, reconnaissance, then aircraft. */
    public static final List<MunitionTypes> ALL = List.of(GERAN2, FP2, HORNET, LANCET, GERAN4, GERAN5, BANDEROL, STORM_SHADOW, TAURUS, FP5, ORION, MQ9, SU24M);

    @Nullable
    public static MunitionTypes ofItem(ItemStack stack) {
        for (var t : ALL)
            if (stack.is(t.item()))
                return t;
        return null;
    }

    public static MunitionTypes of(GuidedMunition munition) {
        // SU24M's entity() is null and never equals a real entity type, so no munition maps to it.
        // Any type not in the table falls back to GERAN2.
        for (var t : ALL)
            if (t.entity() == munition.getType())
                return t;
        return GERAN2;
    }

    /**
     * The match is exact and case-sensitive: "geran4" gives GERAN4, while "Geran4" or an unknown
     * id gives GERAN2.
     */
    public static MunitionTypes byId(String id) {
        for (var t : ALL)
            if (t.id.equals(id))
                return t;
        return GERAN2;
    }
}
