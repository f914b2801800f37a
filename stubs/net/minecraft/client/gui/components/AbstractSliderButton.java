// Stand-in for Minecraft's AbstractSliderButton.
package net.minecraft.client.gui.components;

public abstract class AbstractSliderButton extends AbstractWidget {
}
