/*
 * Defines a piloted, non-autonomous munition by giving PilotedMunition fixed configuration through
 * its override hooks: the "hornet" model key, a Spec, seven part definitions, the matching item
 * from ModItems and a direct-hit damage value. Each hook returns a static constant, so every
 * instance shares the same data.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Hornet — a small piloted winged munition.
 */
public class HornetEntity extends PilotedMunition {
    /**
     * The twelve Spec arguments are positional, so their order must match the Spec constructor.
     */
    private static final Spec SPEC = new Spec(1.55, 3.4, 0.08, 30, 0.35,
            30, 1.2, 2.5f, 6.0f, 5.0f, 0.46875, 22);

    /**
     * The seven parts are three BODY, two WING_RIGHT and two WING_LEFT entries. The wings mirror
     * each other by negating the third number (0.3 and -0.3, 0.8 and -0.8). List.of makes the list
     * immutable.
     */
    private static final List<PartDef> PARTS = List.of(
            new PartDef("nose", PartKind.BODY, 0.3f, 0.3f, 0.0, 0.46875, 0.52),
            new PartDef("body", PartKind.BODY, 0.3f, 0.3f, 0.0, 0.4875, 0.06),
            new PartDef("tail", PartKind.BODY, 0.35f, 0.35f, 0.0, 0.55, -0.4),
            new PartDef("wing_right_inner", PartKind.WING_RIGHT, 0.4f, 0.15f, 0.3, 0.575, 0.05),
            new PartDef("wing_right_outer", PartKind.WING_RIGHT, 0.5f, 0.15f, 0.8, 0.5875, 0.06),
            new PartDef("wing_left_inner", PartKind.WING_LEFT, 0.4f, 0.15f, -0.3, 0.575, 0.05),
            new PartDef("wing_left_outer", PartKind.WING_LEFT, 0.5f, 0.15f, -0.8, 0.5875, 0.06));

    public HornetEntity(EntityType<? extends HornetEntity> type, Level level) {
        super(type, level);
    }

    @Override protected String model() { return "hornet"; }
    @Override protected boolean autonomous() { return false; }
    @Override public Spec spec() { return SPEC; }
    @Override protected List<PartDef> partDefs() { return PARTS; }
    @Override protected Item item() { return ModItems.HORNET.get(); }

    /** Direct-hit damage against a hull. */
    private static final float AGAINST_HULL = 24f;

    @Override protected float directHit() { return AGAINST_HULL; }

    /**
     * inflate(1.2) grows every side by 1.2, so a box 1.0 wide becomes 3.4 wide for culling only.
     */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(1.2); }
}
