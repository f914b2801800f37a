package com.vallanor.entity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

/**
 * Camouflage net animation shared by nettable vehicles: a "net" GeckoLib controller that holds the net-cover
 * animation while netted, plays the net-remove animation while the net comes off, and stops otherwise.
 */
public final class CamoNet {
    public static final int REMOVE_TICKS = 24;

    private CamoNet() {}

    /** The net controller for a vehicle whose animations live under {@code animation.<family>.}; sound keyframes
     *  in the net animations are played automatically. */
    public static <T extends Nettable & GeoAnimatable> AnimationController<T> controller(T vehicle, String family) {
        RawAnimation cover = RawAnimation.begin().thenPlayAndHold("animation." + family + ".net_cover");
        RawAnimation remove = RawAnimation.begin().thenPlayAndHold("animation." + family + ".net_remove");
        return new AnimationController<T>(vehicle, "net", 0, state -> vehicle.netted()
                ? state.setAndContinue(cover)
                : vehicle.netComingOff() ? state.setAndContinue(remove) : PlayState.STOP)
                .setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>());
    }
}
