// Stand-in for Mojang's VertexBuffer.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    @Override
    public void close() {
    }

    public enum Usage { STATIC, DYNAMIC; }
}
