/*
 * Makes one missile entity class cover several variants. Each Kind constant holds a model name, a
 * Flight tuning, a motor size and an animation, and the overrides below answer the superclass's
 * hooks from the entity's kind. The kind is fixed at construction, so an entity keeps the same
 * tuning and animation for its whole life.
 */
package com.vallanor.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.RawAnimation;

public class ManpadsMissileEntity extends StrelaMissileEntity {
    public enum Kind {
        IGLA("igla_missile", new Flight(1.0, 28.0, 26.0, 1.1, 0.03, 45, 75, Math.toRadians(12), 2.5, 0.5f, 1.0, 0.6f), 1.0f),
        STINGER("stinger_missile", new Flight(1.0, 36.0, 33.0, 1.4, 0.03, 40, 60, Math.toRadians(13), 2.5, 0.55f, 0.95, 0.55f), 1.0f),
        TOR("tor_missile", new Flight(1.0, 44.0, 38.0, 2.0, 0.03, 30, 120, Math.toRadians(14), 4.0, 0.5f, 1.45625, 0.37f), 2.5f),
        ROLAND("roland_missile", new Flight(1.5, 30.0, 26.0, 1.4, 0.03, 35, 110, Math.toRadians(11), 3.5, 0.65f, 1.20625, 0.45f), 2.5f),
        AVENGER("avenger_missile", new Flight(1.0, 36.0, 33.0, 1.4, 0.03, 40, 60, Math.toRadians(13), 2.5, 0.55f, 0.534375, 0.55f), 2.5f),
        BUK("buk_missile", new Flight(1.5, 42.0, 36.0, 1.6, 0.02, 90, 300, Math.toRadians(9), 5.0, 0.7f, 2.8, 0.44f), 2.5f),
        BUK_M3("buk_m3_missile", new Flight(1.5, 50.0, 42.0, 1.8, 0.02, 110, 360, Math.toRadians(10), 5.0, 0.75f, 2.615, 0.4f), 2.5f),

        // Two-stage flight: launch, a sustained stage, separation, then the dart loops on its own.
        TUNGUSKA("tunguska_missile", new Flight(1.0, 45.0, 34.0, 2.2, 0.035, 44, 120, Math.toRadians(13), 3.5, 0.45f, 1.2875, 0.25f), 2.5f,
                RawAnimation.begin().thenPlay("animation.tunguska_missile.launch")
                        .thenPlayXTimes("animation.tunguska_missile.fly", 2)
                        .thenPlay("animation.tunguska_missile.separate")
                        .thenLoop("animation.tunguska_missile.fly_dart"));

        public final String model;
        public final Flight flight;
        /**
         * Value returned by motorSize(): IGLA and STINGER use 1.0, every other kind 2.5.
         */
        public final float drawn;
        private final RawAnimation animation;

        /**
         * Builds the default animation from the model name. For "igla_missile" it plays
         * "animation.igla_missile.launch" once, then loops "animation.igla_missile.fly".
         */
        Kind(String model, Flight flight, float drawn) {
            this(model, flight, drawn, RawAnimation.begin()
                    .thenPlay("animation." + model + ".launch").thenLoop("animation." + model + ".fly"));
        }

        /**
         * Takes a ready-made sequence instead of building one. Only TUNGUSKA uses it, since its
         * staged flight doesn't fit the launch-then-fly pattern.
         */
        Kind(String model, Flight flight, float drawn, RawAnimation animation) {
            this.model = model;
            this.flight = flight;
            this.drawn = drawn;
            this.animation = animation;
        }
    }

    /**
     * Every override reads from this field, so a null kind makes each of them throw when called.
     */
    public final Kind kind;

    public ManpadsMissileEntity(EntityType<? extends ManpadsMissileEntity> type, Level level, Kind kind) {
        super(type, level);
        this.kind = kind;
    }

    @Override
    protected Flight flight() {
        return kind.flight;
    }

    @Override
    protected RawAnimation flightAnimation() {
        return kind.animation;
    }

    /**
     * Returns the kind's drawn value, for example 2.5 for BUK.
     */
    @Override
    protected float motorSize() {
        return kind.drawn;
    }
}
