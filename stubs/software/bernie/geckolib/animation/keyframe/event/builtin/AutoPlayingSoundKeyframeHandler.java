// Stand-in for GeckoLib's AutoPlayingSoundKeyframeHandler.
package software.bernie.geckolib.animation.keyframe.event.builtin;

public class AutoPlayingSoundKeyframeHandler<A extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
