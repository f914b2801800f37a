// Stand-in for Minecraft's Fluid.
package net.minecraft.world.level.material;

public class Fluid {
    /** The empty fluid: the only one in the stand-in's dry world. */
    public static final Fluid EMPTY = new Fluid();
}
