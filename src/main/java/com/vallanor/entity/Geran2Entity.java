/*
 * Defines a guided munition entity by giving its base type a fixed flight spec, six hit-box parts
 * and a drop item, and drives its GeckoLib animations from the base type's state.
 * registerControllers builds four controllers: one for the engine, one for each wing and one for
 * detonation, and each decides from the current state whether to play or stop. Animation ids are
 * built from model(), so a subclass that overrides model(), spec(), partDefs() and item() reuses
 * every controller here with its own animation file.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * Geran-2 loitering munition.
 * <p>
 * Animations:
 * <ul>
 *   <li>{@code fly} — looped while flying.</li>
 *   <li>{@code wing_<side>_damaged} — looped while that wing is damaged.</li>
 *   <li>{@code wing_<side>_off} — played once and held when that wing is off.</li>
 *   <li>{@code detonate} — played once and held after detonating when shot apart.</li>
 * </ul>
 */
public class Geran2Entity extends GuidedMunition {

    /**
     * Spec values are passed by position, so their order must match the Spec constructor;
     * subclasses supply their own Spec through spec() instead of this private field.
     */
    private static final Spec SPEC = new Spec(
            2.5, 3.4,
            0.06,
            40,
            0.45,
            30.0, 1.0,
            7.0f, 14.0f,
            10.0f,
            0.5625, 22
    );

    /**
     * Four BODY parts and one part per wing; the two wing entries match except for kind and the
     * sign of the fifth argument (0.82 and -0.82), so keep the pair mirrored when changing either.
     */
    private static final List<PartDef> PARTS = List.of(
            new PartDef("nose",        PartKind.BODY,        0.45f, 0.45f, 0.0, 0.5625, 1.30),
            new PartDef("body_front",  PartKind.BODY,        0.50f, 0.45f, 0.0, 0.5625, 0.60),
            new PartDef("body_rear",   PartKind.BODY,        0.50f, 0.45f, 0.0, 0.5625, -0.20),
            new PartDef("engine",      PartKind.BODY,        0.60f, 0.45f, 0.0, 0.5625, -1.10),
            new PartDef("wing_right",  PartKind.WING_RIGHT,  0.95f, 0.35f, 0.82, 0.40625, -0.40),
            new PartDef("wing_left",   PartKind.WING_LEFT,   0.95f, 0.35f, -0.82, 0.40625, -0.40)
    );

    protected String model() { return "geran2"; }
    @Override public Spec spec() { return SPEC; }
    @Override protected List<PartDef> partDefs() { return PARTS; }
    @Override protected Item item() { return ModItems.GERAN2.get(); }

    public Geran2Entity(EntityType<? extends Geran2Entity> type, Level level) { super(type, level); }

    // ---------------- GeckoLib -----------------------------------

    /** Animation id "animation.<model>.<name>", looped or played once and held. */
    private RawAnimation anim(String name, boolean loop) {
        // For Geran4Entity, whose model() returns geran4, anim("fly", true) yields
        // animation.geran4.fly, so each subclass's animation file must use its own model name.
        String id = "animation." + model() + "." + name;
        return loop ? RawAnimation.begin().thenLoop(id) : RawAnimation.begin().thenPlayAndHold(id);
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        RawAnimation fly = anim("fly", true);
        RawAnimation detonate = anim("detonate", false);

        // Zero transition ticks; the fly loop plays only while isFlying() is true, and the
        // controller stops otherwise.
        controllers.add(new AnimationController<>(this, "engine", 0, state ->
                isFlying() ? state.setAndContinue(fly) : PlayState.STOP));
        controllers.add(wingController("right", PartKind.WING_RIGHT));
        controllers.add(wingController("left", PartKind.WING_LEFT));

        // Plays only once detonated after being shot apart.
        controllers.add(new AnimationController<>(this, "detonate", 0, state ->
                getState() == State.DETONATED && shotApart()
                        ? state.setAndContinue(detonate) : PlayState.STOP));
    }

    private AnimationController<Geran2Entity> wingController(String side, PartKind kind) {
        RawAnimation damaged = anim("wing_" + side + "_damaged", true);
        RawAnimation off = anim("wing_" + side + "_off", false);
        return new AnimationController<>(this, "wing_" + side, 0, state -> {
            // Detonation takes priority over wing state, so the damaged or off wing animations
            // never play alongside detonate.
            if (getState() == State.DETONATED) return PlayState.STOP;
            return switch (wing(kind)) {
                case OK -> PlayState.STOP;
                case DAMAGED -> state.setAndContinue(damaged);
                case OFF -> state.setAndContinue(off);
            };
        });
    }
}
