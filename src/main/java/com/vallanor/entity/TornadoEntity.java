package com.vallanor.entity;

import com.vallanor.mission.AirDefenceSites;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Tornado multiple rocket launcher: the HIMARS logic on a bigger truck, with a package of
 * twelve long tubes that takes its own rocket pods and flies its own heavy rockets.
 */
public class TornadoEntity extends HimarsEntity {

    /** Twelve tubes, three rows of four, on a package hinged at the truck's tail. */
    private static final Pod TORNADO_POD = new Pod(
            30, -40,
            56, 26,
            128,
            new double[] {12.6, 4.2, -4.2, -12.6, 12.6, 4.2, -4.2, -12.6, 12.6, 4.2, -4.2, -12.6},
            new double[] {19.6, 19.6, 19.6, 19.6, 11.2, 11.2, 11.2, 11.2, 2.8, 2.8, 2.8, 2.8},
            50f);

    public TornadoEntity(EntityType<? extends TornadoEntity> type, Level level) {
        super(type, level, Kind.TORNADO, TORNADO_POD);
    }

    /** The Tornado's own rocket pods. */
    @Override
    @Nullable
    public Item podItem(Ammo ammo) {
        return switch (ammo) {
            case NONE -> null;
            case HE -> ModItems.TORNADO_ROCKETS_HE.get();
            case CLUSTER -> ModItems.TORNADO_ROCKETS_CLUSTER.get();
        };
    }

    @Override
    protected EntityType<HimarsRocketEntity> rocketType() {
        return ModEntities.TORNADO_ROCKET.get();
    }

    /** The heavy rockets want more room before they can come down on a target. */
    @Override
    public double minRange() {
        return 200;
    }

    @Override
    public byte siteKind() {
        return AirDefenceSites.TORNADO;
    }
}
