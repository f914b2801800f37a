// Stand-in for Minecraft's MipmapGenerator.
package net.minecraft.client.renderer.texture;

public class MipmapGenerator {
}
