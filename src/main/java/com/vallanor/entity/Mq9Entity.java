/*
 * Defines an Orion variant that changes only fixed values: its spec, its hitbox part list, the
 * item it maps to, its loiter radius, its flight length and its minimum altitude, each returned by
 * an override the parent class calls. It also reports that it carries no banderols. It widens the
 * culling box and registers three GeckoLib animation controllers, one each for the propeller, the
 * landing gear and the turret. Each controller plays only while the drone is flying, and the gear
 * waits until takeoff is over.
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
 * The MQ-9: an Orion variant with its own spec, hitbox parts, loiter radius, endurance and
 * minimum altitude. It carries no banderols.
 */
public class Mq9Entity extends OrionEntity {

    /**
     * Unlike the parent type, the MQ-9 answers false, so any code that checks this hook treats it
     * as carrying no banderols.
     */
    @Override
    public boolean carriesBanderols() { return false; }

    /**
     * One fixed spec shared by every MQ-9 and handed out unchanged by spec().
     */
    private static final GuidedMunition.Spec SPEC = new GuidedMunition.Spec(
            2.6, 3.2, 0.045, 70, 0.2,
            55, 1.0, 3.0f, 24f, 18f, 27.0 / 32.0, 2);

    private static final double LOITER_RADIUS = 100;
    private static final double MIN_ALTITUDE  = 150;
    /**
     * 45 × 60 × 20 = 54,000 ticks, which is 45 minutes at the standard 20 ticks per second.
     */
    private static final int ENDURANCE_TICKS  = 45 * 60 * 20;

    // -------- hitbox parts --------------------------------------------------------------------

    private static final List<GuidedMunition.PartDef> PARTS = List.of(
            // body
            new GuidedMunition.PartDef("nose",          GuidedMunition.PartKind.BODY,       0.55f, 0.55f, 0, 0.825, 2.875),
            new GuidedMunition.PartDef("body_front",    GuidedMunition.PartKind.BODY,       0.60f, 0.75f, 0, 0.925, 2.125),
            new GuidedMunition.PartDef("body_middle",   GuidedMunition.PartKind.BODY,       0.60f, 0.72f, 0, 0.90, 1.375),
            new GuidedMunition.PartDef("body_wing",     GuidedMunition.PartKind.BODY,       0.60f, 0.64f, 0, 0.8625, 0.625),
            new GuidedMunition.PartDef("body_centre",   GuidedMunition.PartKind.BODY,       0.60f, 0.60f, 0, 0.85, -0.125),
            new GuidedMunition.PartDef("body_rear",     GuidedMunition.PartKind.BODY,       0.55f, 0.57f, 0, 0.85, -0.875),
            new GuidedMunition.PartDef("engine",        GuidedMunition.PartKind.BODY,       0.50f, 0.52f, 0, 0.85625, -1.625),
            new GuidedMunition.PartDef("camera",        GuidedMunition.PartKind.BODY,       0.35f, 0.40f, 0, 0.3875, 2.5),
            new GuidedMunition.PartDef("tail",          GuidedMunition.PartKind.BODY,       1.30f, 1.20f, 0, 1.5625, -2.75),
            new GuidedMunition.PartDef("ventral_fin",   GuidedMunition.PartKind.BODY,       0.40f, 0.60f, 0, 0.375, -2.8),
            // right wing
            new GuidedMunition.PartDef("wing_right_1",  GuidedMunition.PartKind.WING_RIGHT, 1.20f, 0.30f, 0.8, 0.925, -0.34),
            new GuidedMunition.PartDef("wing_right_2",  GuidedMunition.PartKind.WING_RIGHT, 1.20f, 0.30f, 2.0, 0.94375, -0.33),
            new GuidedMunition.PartDef("wing_right_3",  GuidedMunition.PartKind.WING_RIGHT, 1.20f, 0.30f, 3.2, 0.9625, -0.33),
            new GuidedMunition.PartDef("wing_right_4",  GuidedMunition.PartKind.WING_RIGHT, 1.20f, 0.30f, 4.4, 0.975, -0.32),
            new GuidedMunition.PartDef("wing_right_5",  GuidedMunition.PartKind.WING_RIGHT, 1.10f, 0.30f, 5.55, 0.99375, -0.32),
            // left wing
            new GuidedMunition.PartDef("wing_left_1",   GuidedMunition.PartKind.WING_LEFT,  1.20f, 0.30f, -0.8, 0.925, -0.34),
            new GuidedMunition.PartDef("wing_left_2",   GuidedMunition.PartKind.WING_LEFT,  1.20f, 0.30f, -2.0, 0.94375, -0.33),
            new GuidedMunition.PartDef("wing_left_3",   GuidedMunition.PartKind.WING_LEFT,  1.20f, 0.30f, -3.2, 0.9625, -0.33),
            new GuidedMunition.PartDef("wing_left_4",   GuidedMunition.PartKind.WING_LEFT,  1.20f, 0.30f, -4.4, 0.975, -0.32),
            new GuidedMunition.PartDef("wing_left_5",   GuidedMunition.PartKind.WING_LEFT,  1.10f, 0.30f, -5.55, 0.99375, -0.32)
    );

    /**
     * Loops for as long as the propeller controller keeps it set.
     */
    private static final RawAnimation FLY =
            RawAnimation.begin().thenLoop("animation.mq9.fly");

    /**
     * Plays once and then holds its last frame, so the gear stays retracted instead of replaying
     * each loop.
     */
    private static final RawAnimation GEAR_UP =
            RawAnimation.begin().thenPlayAndHold("animation.mq9.gear_retract");

    private static final RawAnimation SCAN =
            RawAnimation.begin().thenLoop("animation.mq9.turret_scan");

    public Mq9Entity(EntityType<? extends Mq9Entity> type, Level level) { super(type, level); }

    /**
     * Each of these hooks hands the parent class one of the constants above.
     */
    @Override public GuidedMunition.Spec spec()               { return SPEC; }
    @Override protected List<GuidedMunition.PartDef> partDefs() { return PARTS; }
    @Override protected Item item()                           { return ModItems.MQ9.get(); }
    @Override protected double loiterRadius()                 { return LOITER_RADIUS; }
    @Override protected int maxFlightTicks()                  { return ENDURANCE_TICKS; }
    @Override protected double minAltitude()                  { return MIN_ALTITUDE; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Grows the box by 7 blocks on every side, so the drone is still drawn when its own box is
        // off-screen but parts of its wide model are in view.
        return getBoundingBox().inflate(7.0);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Each controller has a transition length of 0, so it switches animation at once. While
        // the drone flies, setAndContinue keeps the looping animation running; otherwise it
        // returns STOP.
        controllers.add(new AnimationController<>(this, "propeller", 0, state ->
                isFlying() ? state.setAndContinue(FLY)
                           : PlayState.STOP));
        // While on the ground or in the TAKEOFF state this returns STOP, so GEAR_UP starts only on
        // the first tick in a later flying state.
        controllers.add(new AnimationController<>(this, "gear", 0, state ->
                // the gear retracts once the takeoff is over
                isFlying() && this.getState() != GuidedMunition.State.TAKEOFF
                        ? state.setAndContinue(GEAR_UP)
                        : PlayState.STOP));
        // Follows the same rule as the propeller: the scan loop runs only while the drone is
        // flying.
        controllers.add(new AnimationController<>(this, "turret", 0, state ->
                isFlying() ? state.setAndContinue(SCAN)
                           : PlayState.STOP));
    }
}
