// Stand-in for GeckoLib's RawAnimation.
package software.bernie.geckolib.animation;

public final class RawAnimation {
}
