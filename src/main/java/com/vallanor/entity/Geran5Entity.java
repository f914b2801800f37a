/*
 * Reuses Geran2Entity's animation controllers with its own spec, twelve-part layout, item and
 * geran5 model name, reports jetEngine() as true, and widens its culling box. Because the wing
 * controllers look up wing(kind) by kind, the three segments on each side share one WING_RIGHT or
 * WING_LEFT state and one set of wing animations.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Geran-5: larger jet-engined variant with each wing in three segments.
 */
public class Geran5Entity extends Geran2Entity {
    private static final Spec SPEC = new Spec(
            7.0, 8.3, 0.06, 30, 0.5, 35.0, 2.6,
            8.5f, 14.0f, 10.0f, 0.5625, 22
    );

    /**
     * Twelve parts: six BODY parts along the fuselage and three per wing, with the left segments
     * mirroring the right ones by the sign of the fifth argument (0.60, 1.25, 1.75).
     */
    private static final List<PartDef> PARTS = List.of(
            new PartDef("nose",         PartKind.BODY,        0.45f, 0.45f, 0.0,  0.5625, 2.35),
            new PartDef("body_front",   PartKind.BODY,        0.50f, 0.45f, 0.0,  0.5625, 1.55),
            new PartDef("body_middle",  PartKind.BODY,        0.50f, 0.45f, 0.0,  0.5625, 0.75),
            new PartDef("body_wing",    PartKind.BODY,        0.50f, 0.45f, 0.0,  0.5625, -0.05),
            new PartDef("body_rear",    PartKind.BODY,        0.50f, 0.85f, 0.0,  0.75, -0.95),
            new PartDef("engine",       PartKind.BODY,        0.55f, 0.85f, 0.0,  0.75, -1.85),
            // Each wing in three segments.
            new PartDef("wing_right_inner",  PartKind.WING_RIGHT, 0.70f, 0.25f,  0.60, 0.5625, 0.05),
            new PartDef("wing_right_middle", PartKind.WING_RIGHT, 0.60f, 0.25f,  1.25, 0.5625, 0.06),
            new PartDef("wing_right_outer",  PartKind.WING_RIGHT, 0.45f, 0.25f,  1.75, 0.5625, 0.07),
            new PartDef("wing_left_inner",   PartKind.WING_LEFT,  0.70f, 0.25f, -0.60, 0.5625, 0.05),
            new PartDef("wing_left_middle",  PartKind.WING_LEFT,  0.60f, 0.25f, -1.25, 0.5625, 0.06),
            new PartDef("wing_left_outer",   PartKind.WING_LEFT,  0.45f, 0.25f, -1.75, 0.5625, 0.07)
    );

    public Geran5Entity(EntityType<? extends Geran5Entity> type, Level level) { super(type, level); }

    @Override protected String model() { return "geran5"; }
    @Override public Spec spec() { return SPEC; }
    @Override protected List<PartDef> partDefs() { return PARTS; }
    @Override protected Item item() { return ModItems.GERAN5.get(); }

    @Override
    public boolean jetEngine() { return true; }

    @Override
    public AABB getBoundingBoxForCulling() {
        // inflate adds 3.5 blocks on every side, so a box 1 wide becomes 8 wide; this keeps the
        // entity from being culled while parts of its model lie outside getBoundingBox().
        return getBoundingBox().inflate(3.5D);
    }
}
