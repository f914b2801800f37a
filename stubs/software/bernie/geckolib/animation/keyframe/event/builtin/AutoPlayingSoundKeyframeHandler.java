// Stand-in for GeckoLib's AutoPlayingSoundKeyframeHandler.
package software.bernie.geckolib.animation.keyframe.event.builtin;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.keyframe.event.SoundKeyframeEvent;

/** Plays a sound keyframe's sound at the animatable; the stand-in plays no sound. */
public class AutoPlayingSoundKeyframeHandler<A extends GeoAnimatable> implements AnimationController.SoundKeyframeHandler<A> {
    @Override
    public void handle(SoundKeyframeEvent<A> event) {
    }
}
