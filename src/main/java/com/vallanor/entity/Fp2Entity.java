/*
 * Defines the FP-2 variant by handing the inherited munition logic a fixed model name, flight
 * spec, hitbox part list and item, all shared by every instance. On top of the base animations, it
 * adds a "booster" controller whose predicate latches boosterSeen the first time it runs while the
 * state is IDLE or LAUNCH. boosterShown reads that latch, so the booster stays visible and plays
 * its drop clip once the state moves on. If the controller never runs during those two states, the
 * booster is neither shown nor animated.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * FP-2 — a small fixed-wing munition on the {@link Geran2Entity} base, with a
 * launch booster that plays {@code booster_drop} once it is no longer idle or
 * launching.
 */
public class Fp2Entity extends Geran2Entity {

    /**
     * Twelve positional values whose meaning is fixed by GuidedMunition.Spec; being static final,
     * one instance serves every FP-2.
     */
    private static final GuidedMunition.Spec SPEC = new GuidedMunition.Spec(
            2.3, 3.2, 0.05, 40, 0.45, 30, 1.0, 9.0f, 16.0f, 12.0f, 0.4375, 22);

    /**
     * Holds 14 parts: 6 BODY, 4 WING_RIGHT, 4 WING_LEFT. Each left wing entry is its right twin
     * with the fifth argument negated, and BODY entries keep 0 there; edit pairs together to keep
     * the shape symmetric.
     */
    private static final List<GuidedMunition.PartDef> PARTS = List.of(
            new GuidedMunition.PartDef("nose",              GuidedMunition.PartKind.BODY,       0.4f,  0.4f, 0,  0.4375,  1.5),
            new GuidedMunition.PartDef("body_front",        GuidedMunition.PartKind.BODY,       0.4f,  0.45f,0,  0.4375,  0.75),
            new GuidedMunition.PartDef("body_wing",         GuidedMunition.PartKind.BODY,       1.2f,  0.45f,0,  0.53125, 0.05),
            new GuidedMunition.PartDef("body_rear",         GuidedMunition.PartKind.BODY,       0.45f, 0.6f, 0,  0.375,  -0.7),
            new GuidedMunition.PartDef("engine",            GuidedMunition.PartKind.BODY,       0.6f,  0.75f,0,  0.4875, -1.2),
            new GuidedMunition.PartDef("tail",              GuidedMunition.PartKind.BODY,       1.4f,  0.5f, 0,  0.84375,-2.1),
            new GuidedMunition.PartDef("wing_right_inner",  GuidedMunition.PartKind.WING_RIGHT, 0.6f,  0.25f,0.95, 0.671875,0.16),
            new GuidedMunition.PartDef("wing_right_middle", GuidedMunition.PartKind.WING_RIGHT, 0.6f,  0.25f,1.55, 0.671875,0.16),
            new GuidedMunition.PartDef("wing_right_outer",  GuidedMunition.PartKind.WING_RIGHT, 0.55f, 0.25f,2.15, 0.671875,0.17),
            new GuidedMunition.PartDef("wing_right_tip",    GuidedMunition.PartKind.WING_RIGHT, 0.5f,  0.25f,2.7,  0.671875,0.18),
            new GuidedMunition.PartDef("wing_left_inner",   GuidedMunition.PartKind.WING_LEFT,  0.6f,  0.25f,-0.95,0.671875,0.16),
            new GuidedMunition.PartDef("wing_left_middle",  GuidedMunition.PartKind.WING_LEFT,  0.6f,  0.25f,-1.55,0.671875,0.16),
            new GuidedMunition.PartDef("wing_left_outer",   GuidedMunition.PartKind.WING_LEFT,  0.55f, 0.25f,-2.15,0.671875,0.17),
            new GuidedMunition.PartDef("wing_left_tip",     GuidedMunition.PartKind.WING_LEFT,  0.5f,  0.25f,-2.7, 0.671875,0.18)
    );

    public Fp2Entity(EntityType<? extends Fp2Entity> type, Level level) {
        super(type, level);
    }

    /**
     * These four hooks return constants, and ModItems.FP2.get() resolves the registered item at
     * each call rather than caching it in a field.
     */
    @Override protected String model() { return "fp2"; }
    @Override public GuidedMunition.Spec spec() { return SPEC; }
    @Override protected List<GuidedMunition.PartDef> partDefs() { return PARTS; }
    @Override protected Item item() { return ModItems.FP2.get(); }

    /** The booster is attached while idle or launching. */
    private boolean boosterOn() {
        // Exactly these two states count as attached; any other state, including ones added to
        // GuidedMunition.State later, counts as detached.
        return getState() == GuidedMunition.State.IDLE || getState() == GuidedMunition.State.LAUNCH;
    }

    /** Whether the booster is drawn: while attached, or once it was seen attached and is dropping. */
    public boolean boosterShown() {
        // In IDLE this is true through boosterOn. After launch it stays true only if the
        // controller latched boosterSeen, and nothing in this class clears that again.
        return boosterOn() || boosterSeen;
    }

    /**
     * Written only by the booster controller's predicate and read by boosterShown.
     */
    private boolean boosterSeen;

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);

        // thenPlayAndHold plays the clip once and freezes on its last frame, so the dropped
        // booster does not loop.
        RawAnimation drop = RawAnimation.begin().thenPlayAndHold("animation.fp2.booster_drop");
        // The transition length is 0, so the clip starts at once with no blend. GeckoLib evaluates
        // this predicate each time it animates the entity.
        controllers.add(new AnimationController<>(this, "booster", 0, state -> {
            if (boosterOn()) {
                // Latches that a booster existed, so later states can tell a launched FP-2 from
                // one that never showed it.
                boosterSeen = true;
                return PlayState.STOP; // no clip while the booster is attached
            }
            // For example, IDLE sets the latch and stops, then a later state plays and holds drop.
            // An entity first animated after LAUNCH has no latch and keeps stopping.
            return boosterSeen ? state.setAndContinue(drop) : PlayState.STOP;
        }));
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // inflate adds 3.5 to every face, which covers part positions up to 2.7 out from the
        // centre.
        return getBoundingBox().inflate(3.5);
    }
}
