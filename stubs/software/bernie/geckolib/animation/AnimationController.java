// Stand-in for GeckoLib's AnimationController.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.jetbrains.annotations.Nullable;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.keyframe.event.ParticleKeyframeEvent;
import software.bernie.geckolib.animation.keyframe.event.SoundKeyframeEvent;
import software.bernie.geckolib.animation.keyframe.event.data.KeyFrameData;
import software.bernie.geckolib.animation.keyframe.event.data.ParticleKeyframeData;
import software.bernie.geckolib.animation.keyframe.event.data.SoundKeyframeData;

/**
 * Plays one RawAnimation at a time, stage by stage, on the animatable's tick clock: the handler picks
 * the animation each frame, a triggered animation takes over until it ends, and keyframe events
 * reached are handed to the handlers; a finished animation holds until another is asked for or a reset
 * is forced. Stage lengths come from the animation file when the model has one.
 */
public class AnimationController<T extends GeoAnimatable> {
    public enum State { RUNNING, TRANSITIONING, STOPPED }

    @FunctionalInterface public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
    @FunctionalInterface public interface SoundKeyframeHandler<A extends GeoAnimatable> {
        void handle(SoundKeyframeEvent<A> event);
    }
    @FunctionalInterface public interface ParticleKeyframeHandler<A extends GeoAnimatable> {
        void handle(ParticleKeyframeEvent<A> event);
    }

    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final int transitionLength;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    @Nullable private RawAnimation triggeredAnimation;
    @Nullable private RawAnimation currentRawAnimation;
    @Nullable private RawAnimation requested;
    private boolean needsAnimationReload;
    private State animationState = State.STOPPED;
    private int stage;
    private double stageStart;
    private double eventsDoneTo;
    private double lastTick;
    @Nullable private SoundKeyframeHandler<T> soundKeyframeHandler;
    @Nullable private ParticleKeyframeHandler<T> particleKeyframeHandler;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = handler;
    }

    public String getName() { return name; }
    public State getAnimationState() { return animationState; }
    @Nullable public RawAnimation getCurrentRawAnimation() { return currentRawAnimation; }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public AnimationController<T> setSoundKeyframeHandler(SoundKeyframeHandler<T> handler) {
        this.soundKeyframeHandler = handler;
        return this;
    }

    public AnimationController<T> setParticleKeyframeHandler(ParticleKeyframeHandler<T> handler) {
        this.particleKeyframeHandler = handler;
        return this;
    }

    /** Asks for an animation; a different one (or a forced reset) starts over from its first stage. */
    public void setAnimation(@Nullable RawAnimation animation) {
        requested = animation;
    }

    public void forceAnimationReset() {
        needsAnimationReload = true;
    }

    public void stop() {
        animationState = State.STOPPED;
        currentRawAnimation = null;
        triggeredAnimation = null;
    }

    /** Starts a registered triggerable animation; false if this controller has none by that name. */
    public boolean tryTriggerAnimation(String animName) {
        RawAnimation anim = triggerableAnimations.get(animName);
        if (anim == null) return false;
        triggeredAnimation = anim;
        needsAnimationReload = true;
        return true;
    }

    /** One frame at {@code tick}: asks the handler (unless a triggered animation plays) and advances the stages. */
    public void process(AnimationState<T> state, double tick, Function<String, Animation> animations) {
        lastTick = tick;
        state.withController(this);
        requested = null;
        RawAnimation want;
        if (triggeredAnimation != null) {
            want = triggeredAnimation;
        } else {
            PlayState play = stateHandler.handle(state);
            want = play == PlayState.STOP ? null : requested;
        }
        if (want == null) {
            if (animationState != State.STOPPED) stop();
            needsAnimationReload = false;
            return;
        }
        if (!want.equals(currentRawAnimation) || needsAnimationReload) start(want, tick);
        needsAnimationReload = false;
        advance(state, tick, animations);
    }

    private void start(RawAnimation animation, double tick) {
        currentRawAnimation = animation;
        stage = 0;
        stageStart = tick;
        eventsDoneTo = -1;
        animationState = transitionLength > 0 ? State.TRANSITIONING : State.RUNNING;
    }

    /**
     * Only stage timing is tracked here, and no bone rotation, position or scale is ever computed.
     * A transition just waits transitionLength ticks, whereas GeckoLib's controller builds bone
     * keyframe queues and blends the bones from their previous pose across the transition.
     */
    private void advance(AnimationState<T> state, double tick, Function<String, Animation> animations) {
        List<RawAnimation.Stage> stages = currentRawAnimation.getAnimationStages();
        if (animationState == State.TRANSITIONING) {
            if (tick - stageStart < transitionLength) return;
            stageStart += transitionLength;
            animationState = State.RUNNING;
        }
        while (stage < stages.size()) {
            RawAnimation.Stage s = stages.get(stage);
            Animation anim = animations.apply(s.animationName());
            double length = anim == null ? 0 : anim.length();
            RawAnimation.LoopType loop = s.loopType();
            if (loop == RawAnimation.LoopType.DEFAULT) loop = anim == null ? RawAnimation.LoopType.PLAY_ONCE : anim.loopType();
            double at = tick - stageStart;
            if (loop == RawAnimation.LoopType.LOOP && length > 0) {
                while (at >= length) {
                    fire(state, anim, length);
                    stageStart += length;
                    at -= length;
                    eventsDoneTo = -1;
                }
                fire(state, anim, at);
                return;
            }
            if (loop == RawAnimation.LoopType.LOOP || loop == RawAnimation.LoopType.HOLD_ON_LAST_FRAME) {
                fire(state, anim, Math.min(at, length));
                return;
            }
            if (at < length) {
                fire(state, anim, at);
                return;
            }
            fire(state, anim, length);
            stageStart += length;
            eventsDoneTo = -1;
            stage++;
        }
        animationState = State.STOPPED;
        if (currentRawAnimation == triggeredAnimation) triggeredAnimation = null;
    }

    /** Hands every keyframe event of {@code anim} in (done, upTo] to its handler. */
    private void fire(AnimationState<T> state, @Nullable Animation anim, double upTo) {
        if (anim == null) return;
        for (KeyFrameData data : anim.keyFrames()) {
            double t = data.getStartTick();
            if (t <= eventsDoneTo || t > upTo) continue;
            // Only sound and particle keyframes reach a handler here. Custom instruction
            // keyframes, which GeckoLib hands to a handler of their own, are skipped.
            if (data instanceof SoundKeyframeData d && soundKeyframeHandler != null) {
                soundKeyframeHandler.handle(new SoundKeyframeEvent<>(animatable, lastTick, this, d));
            } else if (data instanceof ParticleKeyframeData d && particleKeyframeHandler != null) {
                particleKeyframeHandler.handle(new ParticleKeyframeEvent<>(animatable, lastTick, this, d));
            }
        }
        eventsDoneTo = upTo;
    }
}
