package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/// Launch ramp for the Hornet and Lancet munitions.
///
/// The shared ramp behaviour lives on `LaunchRampEntity`; this class only
/// supplies the seating offsets, the accepted munitions and the item form.
public class HornetRampEntity extends LaunchRampEntity {

    /// Where a seated munition sits relative to the ramp.
    private static final double SEAT_UP = 0.4055;
    /**
     * Negative, so a seated munition sits behind the ramp's origin along its facing.
     */
    private static final double SEAT_FORWARD = -0.7288125;

    public HornetRampEntity(EntityType<? extends HornetRampEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected double seatUp() {
        return SEAT_UP;
    }

    @Override
    protected double seatForward() {
        return SEAT_FORWARD;
    }

    @Override
    protected boolean accepts(@Nullable MunitionTypes type) {
        // A null type is refused, so only Hornet and Lancet munitions can be seated here.
        return type == MunitionTypes.HORNET || type == MunitionTypes.LANCET;
    }

    @Override
    protected Item item() {
        return ModItems.HORNET_RAMP.get();
    }
}
