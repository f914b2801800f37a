// Stand-in for Mojang's MeshData.
package com.mojang.blaze3d.vertex;

/** A finished batch of vertices: its format, mode and vertex count. */
public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    public MeshData(VertexFormat format, VertexFormat.Mode mode, int vertexCount) {
        this.format = format;
        this.mode = mode;
        this.vertexCount = vertexCount;
    }

    public VertexFormat format() { return format; }
    public int vertexCount() { return vertexCount; }

    @Override
    public void close() {
    }
}
