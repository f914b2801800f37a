// Stand-in for Minecraft's DefaultPlayerSkin.
package net.minecraft.client.resources;

public class DefaultPlayerSkin {
}
