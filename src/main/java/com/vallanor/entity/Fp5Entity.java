/*
 * Defines the FP-5 variant in the same way as the FP-2: constant spec, part list, model name and
 * item are fed to the inherited munition logic. It also reports a jet engine and a fixed exhaust
 * position. It widens the culling box to fit its longer body.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * FP-5 — a jet-powered cruise missile on the {@link Geran2Entity} base, with
 * its own model, parts and exhaust position.
 */
public class Fp5Entity extends Geran2Entity {

    /**
     * Positional values read by GuidedMunition.Spec; one static instance is shared by all FP-5s.
     */
    private static final GuidedMunition.Spec SPEC = new GuidedMunition.Spec(
            8.0, 9.6, 0.06, 30, 0.5, 20, 2.6, 18.0f, 18.0f, 9.0f, 0.75, 22);

    /**
     * Holds 20 parts: 12 BODY, 4 WING_RIGHT, 4 WING_LEFT. BODY entries carry 0 in the fifth
     * argument, and each left wing mirrors its right twin by that argument's sign.
     */
    private static final List<GuidedMunition.PartDef> PARTS = List.of(
            new GuidedMunition.PartDef("nose",              GuidedMunition.PartKind.BODY,       0.7f,  0.7f,  0,0.75,     5.6),
            new GuidedMunition.PartDef("body_1",            GuidedMunition.PartKind.BODY,       0.95f, 0.95f, 0,0.75,     4.3),
            new GuidedMunition.PartDef("body_2",            GuidedMunition.PartKind.BODY,       0.95f, 0.95f, 0,0.75,     3.0),
            new GuidedMunition.PartDef("body_3",            GuidedMunition.PartKind.BODY,       0.95f, 0.95f, 0,0.75,     1.7),
            new GuidedMunition.PartDef("body_wing",         GuidedMunition.PartKind.BODY,       0.95f, 0.95f, 0,0.75,     0.4),
            new GuidedMunition.PartDef("body_4",            GuidedMunition.PartKind.BODY,       0.95f, 0.95f, 0,0.75,    -0.9),
            new GuidedMunition.PartDef("body_5",            GuidedMunition.PartKind.BODY,       0.95f, 0.95f, 0,0.75,    -2.2),
            new GuidedMunition.PartDef("body_6",            GuidedMunition.PartKind.BODY,       0.9f,  0.9f,  0,0.75,    -3.5),
            new GuidedMunition.PartDef("tail",              GuidedMunition.PartKind.BODY,       0.7f,  0.7f,  0,0.78125, -4.8),
            new GuidedMunition.PartDef("tail_end",          GuidedMunition.PartKind.BODY,       0.5f,  0.5f,  0,0.8125,  -5.9),
            new GuidedMunition.PartDef("engine",            GuidedMunition.PartKind.BODY,       0.85f, 0.85f, 0,1.625,   -1.6),
            new GuidedMunition.PartDef("engine_rear",       GuidedMunition.PartKind.BODY,       0.6f,  0.6f,  0,1.625,   -3.2),
            new GuidedMunition.PartDef("wing_right_inner",  GuidedMunition.PartKind.WING_RIGHT, 0.7f,  0.25f, 0.9,0.7,    0.1),
            new GuidedMunition.PartDef("wing_right_middle", GuidedMunition.PartKind.WING_RIGHT, 0.7f,  0.25f,1.6, 0.7,    0.1),
            new GuidedMunition.PartDef("wing_right_outer",  GuidedMunition.PartKind.WING_RIGHT, 0.6f,  0.25f,2.3, 0.7,    0.1),
            new GuidedMunition.PartDef("wing_right_tip",    GuidedMunition.PartKind.WING_RIGHT, 0.5f,  0.25f,2.85,0.7,    0.1),
            new GuidedMunition.PartDef("wing_left_inner",   GuidedMunition.PartKind.WING_LEFT,  0.7f,  0.25f,-0.9,0.7,    0.1),
            new GuidedMunition.PartDef("wing_left_middle",  GuidedMunition.PartKind.WING_LEFT,  0.7f,  0.25f,-1.6,0.7,    0.1),
            new GuidedMunition.PartDef("wing_left_outer",   GuidedMunition.PartKind.WING_LEFT,  0.6f,  0.25f,-2.3,0.7,    0.1),
            new GuidedMunition.PartDef("wing_left_tip",     GuidedMunition.PartKind.WING_LEFT,  0.5f,  0.25f,-2.85,0.7,  0.1)
    );

    /**
     * Passes the registered type through unchanged; all FP-5 behaviour comes from the overrides
     * below.
     */
    public Fp5Entity(EntityType<? extends Fp5Entity> type, Level level) {
        super(type, level);
    }

    /**
     * Each hook returns a constant. ModItems.FP5.get() looks up the registered item on every call.
     */
    @Override protected String model() { return "fp5"; }
    @Override public GuidedMunition.Spec spec() { return SPEC; }
    @Override protected List<GuidedMunition.PartDef> partDefs() { return PARTS; }
    @Override protected Item item() { return ModItems.FP5.get(); }
    /**
     * Unlike Fp2Entity, which leaves this hook as inherited, the FP-5 reports true here.
     */
    @Override public boolean jetEngine() { return true; }

    /** Where the exhaust leaves: behind and above the centre. */
    @Override public double exhaustBack() { return 5.0; }
    /**
     * Both exhaust values are constants, so the exhaust point moves only with the entity's own
     * position and rotation.
     */
    @Override public double exhaustUp() { return 0.875; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // inflate adds 7.5 to every face, more than the largest part position of 5.9 in the list
        // above.
        return getBoundingBox().inflate(7.5);
    }
}
