// Stand-in for GeckoLib's SoundKeyframeEvent.
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;

public class SoundKeyframeEvent<T extends GeoAnimatable> extends KeyFrameEvent<T, SoundKeyframeData> {
    public SoundKeyframeEvent(T animatable, double animationTick, AnimationController<T> controller, SoundKeyframeData keyFrameData) {
        super(animatable, animationTick, controller, keyFrameData);
    }

    @Override
    public SoundKeyframeData getKeyframeData() {
        return super.getKeyframeData();
    }
}
