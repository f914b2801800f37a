/*
 * Configures a jet-engined GuidedMunition subtype by supplying fixed data through overrides: one
 * shared Spec, seven part definitions, timing constants, the matching item and two wing
 * animations. The superclass reads these hooks, and the animation controller switches between
 * folded and deployed poses according to wingsFolded().
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * A jet-powered guided cruise missile with folding wings.
 */
public class TaurusEntity extends GuidedMunition {

    private static final Spec SPEC = new GuidedMunition.Spec(
            13.6, 16.0, 0.08, 24, 0.6,
            18.0, 2.6, 15f, 14f, 6f, 0.59375, 2);

    /**
     * There are five BODY segments ordered by their last argument from 2.1 down to -2.4, plus two
     * wings whose fifth argument differs only in sign, so moving one wing needs the mirrored
     * change on the other.
     */
    private static final List<PartDef> PARTS = List.of(
            // Body segments.
            new PartDef("nose",        PartKind.BODY, 0.9f, 0.6f, 0, 0.4375, 2.1),
            new PartDef("body_front",  PartKind.BODY, 1.2f, 0.75f, 0, 0.59375, 1.25),
            new PartDef("body_middle", PartKind.BODY, 1.2f, 0.9f, 0, 0.64375, 0),
            new PartDef("body_rear",   PartKind.BODY, 1.2f, 0.75f, 0, 0.59375, -1.25),
            new PartDef("tail",        PartKind.BODY, 1.0f, 0.7f, 0, 0.59375, -2.4),
            // Wings.
            new PartDef("wing_right",  PartKind.WING_RIGHT, 0.8f, 0.25f, 0.72, 1.0125, -1.01),
            new PartDef("wing_left",   PartKind.WING_LEFT,  0.8f, 0.25f, -0.72, 1.0125, -1.01));

    /**
     * thenPlayAndHold keeps the final frame, so each pose stays put after playing instead of
     * looping or resetting.
     */
    private static final RawAnimation FOLDED = RawAnimation.begin()
            .thenPlayAndHold("animation.taurus.wings_folded");
    private static final RawAnimation DEPLOY = RawAnimation.begin()
            .thenPlayAndHold("animation.taurus.wings_deploy");

    @Override protected int penetration() { return BORE; }
    @Override public double pylonBack() { return 0.571875; }
    /**
     * This reuses ENGINE_START, so dropTicks and the engine-start constant both read 44 and stay
     * in step. WINGS_OUT, at 16, falls earlier.
     */
    @Override protected int dropTicks() { return ENGINE_START; }

    public static final int WINGS_OUT = 16;
    public static final int ENGINE_START = 44;
    public static final int BORE = 4;
    @Override protected int wingsOutAt() { return WINGS_OUT; }
    @Override protected double dropDrag() { return 0.997; }

    public TaurusEntity(EntityType<? extends TaurusEntity> type, Level level) {
        super(type, level);
    }

    @Override public GuidedMunition.Spec spec() { return SPEC; }
    @Override protected List<PartDef> partDefs() { return PARTS; }
    @Override protected Item item() { return ModItems.TAURUS.get(); }
    @Override public boolean jetEngine() { return true; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The transition time of 0 swaps poses instantly. On each update, FOLDED is chosen while
        // wingsFolded() is true, otherwise DEPLOY.
        controllers.add(new AnimationController<>(this, "wings", 0, state ->
                state.setAndContinue(wingsFolded() ? FOLDED : DEPLOY)));
    }
}
