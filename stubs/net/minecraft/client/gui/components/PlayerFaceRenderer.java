// Stand-in for Minecraft's PlayerFaceRenderer.
package net.minecraft.client.gui.components;

public class PlayerFaceRenderer {
}
