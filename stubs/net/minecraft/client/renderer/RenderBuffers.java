// Stand-in for Minecraft's RenderBuffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    /**
     * Shared buffer only, no fixed buffers.
     */
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(new ByteBufferBuilder(786432));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
