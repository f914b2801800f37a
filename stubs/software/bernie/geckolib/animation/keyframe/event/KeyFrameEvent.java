// Stand-in for GeckoLib's KeyFrameEvent.
package software.bernie.geckolib.animation.keyframe.event;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.keyframe.event.data.KeyFrameData;

/** A keyframe event reached by a controller while it plays an animation. */
public class KeyFrameEvent<T extends GeoAnimatable, E extends KeyFrameData> {
    private final T animatable;
    private final double animationTick;
    private final AnimationController<T> controller;
    private final E eventKeyFrame;

    public KeyFrameEvent(T animatable, double animationTick, AnimationController<T> controller, E eventKeyFrame) {
        this.animatable = animatable;
        this.animationTick = animationTick;
        this.controller = controller;
        this.eventKeyFrame = eventKeyFrame;
    }

    public T getAnimatable() { return animatable; }
    public double getAnimationTick() { return animationTick; }
    public AnimationController<T> getController() { return controller; }
    public E getKeyframeData() { return eventKeyFrame; }
}
