// Stand-in for Minecraft's AbstractButton.
package net.minecraft.client.gui.components;

public abstract class AbstractButton extends AbstractWidget {
}
