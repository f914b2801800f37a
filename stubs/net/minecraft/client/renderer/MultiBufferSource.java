// Stand-in for Minecraft's MultiBufferSource.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** One open batch per render type; ending a batch hands its vertices to the (drawing-nothing) GPU. */
    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();

        public BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Several render types stay open at once over the one shared buffer here, whereas
            // Minecraft ends the last shared-buffer batch before opening another.
            return open.computeIfAbsent(renderType, t -> new BufferBuilder(sharedBuffer, t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : open.keySet().toArray(new RenderType[0])) endBatch(type);
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = open.remove(renderType);
            if (builder == null) return;
            MeshData mesh = builder.build();
            if (mesh != null) mesh.close();
        }
    }
}
