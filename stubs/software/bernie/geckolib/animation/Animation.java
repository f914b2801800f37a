// Stand-in for GeckoLib's Animation.
package software.bernie.geckolib.animation;

import java.util.List;
import software.bernie.geckolib.animation.keyframe.event.data.KeyFrameData;

/** One animation of an animation file: its length in ticks, its own loop type and its keyframe events by tick. */
public record Animation(String name, double length, RawAnimation.LoopType loopType, List<KeyFrameData> keyFrames) {
}
