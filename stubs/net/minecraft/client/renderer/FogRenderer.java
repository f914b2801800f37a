// Stand-in for Minecraft's FogRenderer.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN; }
}
