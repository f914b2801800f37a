package com.vallanor.entity;

import net.minecraft.world.item.ItemStack;

/**
 * A launch platform with munitions mounted on it.  Callers work with any
 * platform through this interface instead of checking each class.
 */
public interface LaunchRail {
    /** Send this mounted munition off the rail. */
    void fire(GuidedMunition munition);

    /** Is there a free rail to hang one on? */
    boolean hasRoom();

    /** Mount a fresh munition of this type, if it fits this rail. */
    boolean loadNew(MunitionTypes type);

    /** Which munition types a launch rail takes. */
    static boolean fits(MunitionTypes type) {
        return type == MunitionTypes.GERAN2 || type == MunitionTypes.GERAN4 || type == MunitionTypes.GERAN5 || type == MunitionTypes.FP2
                || type == MunitionTypes.HORNET || type == MunitionTypes.LANCET;
    }

    /** Ramps take everything a rail takes, plus the FP5. */
    static boolean fitsRamp(MunitionTypes type) {
        return fits(type) || type == MunitionTypes.FP5;
    }

    static boolean fits(GuidedMunition munition) {
        return fits(MunitionTypes.of(munition));
    }

    /** False for stacks that aren't a known munition. */
    static boolean fits(ItemStack stack) {
        MunitionTypes type = MunitionTypes.ofItem(stack);
        return type != null && fits(type);
    }
}
