// Stand-in for Minecraft's Screenshot.
package net.minecraft.client;

public class Screenshot {
}
