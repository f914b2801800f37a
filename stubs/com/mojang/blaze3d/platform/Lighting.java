// Stand-in for Mojang's Lighting.
package com.mojang.blaze3d.platform;

/** Sets the GL light directions in the real game. */
public class Lighting {
    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }
}
