// Stand-in for GeckoLib's AnimationState.
package software.bernie.geckolib.animation;

public class AnimationState<T extends software.bernie.geckolib.animatable.GeoAnimatable> {
}
