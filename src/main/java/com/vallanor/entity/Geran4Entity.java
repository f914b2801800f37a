/*
 * Reuses all of Geran2Entity's behaviour and animation controllers, swapping in its own spec, part
 * layout, item and model name, and reports jetEngine() as true.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Geran-4: jet-engined variant of the Geran-2, faster than it.
 */
public class Geran4Entity extends Geran2Entity {
    /**
     * Separate from Geran2Entity's private SPEC, which this class cannot see; spec() below is what
     * returns it.
     */
    private static final Spec SPEC = new Spec(
            4.8, 7.5, 0.07, 30, 0.5, 30.0, 2.2,
            7.0f, 11.0f, 8.0f, 0.5625, 22
    );

    /** Same six parts as the Geran-2. */
    private static final List<PartDef> PARTS = List.of(
            new PartDef("nose",       PartKind.BODY,       0.45f, 0.45f,  0.0, 0.5625,  1.30),
            new PartDef("body_front", PartKind.BODY,       0.50f, 0.45f,  0.0, 0.5625,  0.60),
            new PartDef("body_rear",  PartKind.BODY,       0.50f, 0.55f,  0.0, 0.6125, -0.40),
            new PartDef("engine",     PartKind.BODY,       0.50f, 0.40f,  0.0, 0.5625, -1.40),
            new PartDef("wing_right", PartKind.WING_RIGHT, 0.95f, 0.35f,  0.82, 0.40625, -0.40),
            new PartDef("wing_left",  PartKind.WING_LEFT,  0.95f, 0.35f, -0.82, 0.40625, -0.40)
    );

    public Geran4Entity(EntityType<? extends Geran4Entity> type, Level level) { super(type, level); }

    /**
     * Overriding model() redirects every animation id built in Geran2Entity.anim to the geran4
     * prefix.
     */
    @Override protected String model() { return "geran4"; }
    @Override public Spec spec() { return SPEC; }
    @Override protected List<PartDef> partDefs() { return PARTS; }
    @Override protected Item item() { return ModItems.GERAN4.get(); }

    /**
     * Marks this variant as jet-engined; Geran2Entity does not override jetEngine().
     */
    @Override
    public boolean jetEngine() { return true; }
}
