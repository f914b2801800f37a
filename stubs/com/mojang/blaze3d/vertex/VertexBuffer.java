// Stand-in for Mojang's VertexBuffer.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** A GPU vertex buffer in the real game: here it keeps what was uploaded and draws nothing. */
public class VertexBuffer implements AutoCloseable {
    @Nullable private static VertexBuffer bound;
    private final Usage usage;
    @Nullable private VertexFormat format;
    private int vertexCount;
    private boolean closed;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
        bound = this;
    }

    public static void unbind() {
        bound = null;
    }

    public void upload(MeshData mesh) {
        if (closed) throw new IllegalStateException("VertexBuffer closed");
        format = mesh.format();
        vertexCount = mesh.vertexCount();
        mesh.close();
    }

    /**
     * Draws nothing; Minecraft binds the shader and issues the GL draw here.
     */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
        closed = true;
        if (bound == this) bound = null;
    }

    public enum Usage { STATIC, DYNAMIC; }
}
