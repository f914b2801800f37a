// Stand-in for Minecraft's RenderType.
package net.minecraft.client.renderer;

public abstract class RenderType extends RenderStateShard {
    public static final class CompositeState {
    }
}
