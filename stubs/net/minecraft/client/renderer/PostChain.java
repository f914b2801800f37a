// Stand-in for Minecraft's PostChain.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A post-processing effect by name; the stand-in runs no passes. */
public class PostChain implements AutoCloseable {
    private final ResourceLocation location;
    private boolean closed;

    public PostChain(ResourceLocation location) {
        this.location = location;
    }

    public String getName() {
        return location.toString();
    }

    @Override
    public void close() {
        closed = true;
    }
}
