/*
 * Supplies the fixed configuration that the PilotedMunition base reads through overridable hooks:
 * render model name, flight spec, hit-box part layout, matching item and direct-hit damage. Each
 * hook returns a shared static constant or a registry lookup, so every Lancet instance behaves
 * identically.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * The Lancet loitering munition: a piloted munition with a shaped charge that
 * kills on a direct hit.
 */
public class LancetEntity extends PilotedMunition {
    /**
     * One shared Spec for all instances; its twelve values are positional, so their order must
     * follow the GuidedMunition.Spec constructor.
     */
    private static final GuidedMunition.Spec SPEC = new GuidedMunition.Spec(
            1.55,
            4.2,
            0.10,
            25,
            0.35,
            30.0,
            1.3,
            2.5F,
            6.0F,
            5.0F,
            0.65,
            22);

    private static final float SHAPED_CHARGE = 48.0F;

    /**
     * List.of gives an unmodifiable list, so partDefs() can return this one instance to every
     * entity.
     */
    private static final List<GuidedMunition.PartDef> PARTS = List.of(
            new GuidedMunition.PartDef("nose",        GuidedMunition.PartKind.BODY,        0.25F, 0.25F, 0.0, 0.65, 0.62),
            new GuidedMunition.PartDef("body",        GuidedMunition.PartKind.BODY,        0.25F, 0.25F, 0.0, 0.65, 0.12),
            new GuidedMunition.PartDef("tail",        GuidedMunition.PartKind.BODY,        0.70F, 0.75F, 0.0, 0.65, -0.50),
            new GuidedMunition.PartDef("wing_right",  GuidedMunition.PartKind.WING_RIGHT,  0.4F, 0.7F,  0.20, 0.65, 0.33),
            new GuidedMunition.PartDef("wing_left",   GuidedMunition.PartKind.WING_LEFT,   0.4F, 0.7F, -0.20, 0.65, 0.33));

    public LancetEntity(EntityType<? extends LancetEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected String model() {
        return "lancet";
    }

    @Override
    public GuidedMunition.Spec spec() {
        return SPEC;
    }

    @Override
    protected List<GuidedMunition.PartDef> partDefs() {
        return PARTS;
    }

    @Override
    protected Item item() {
        // Looked up through the registry supplier on each call rather than stored in a static
        // field.
        return ModItems.LANCET.get();
    }

    @Override
    protected float directHit() {
        return SHAPED_CHARGE;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // inflate(1.0) adds one block on every side, so a box 0.7 wide is culled as if 2.7 wide.
        return getBoundingBox().inflate(1.0);
    }
}
