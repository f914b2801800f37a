// Stand-in for Mojang's ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

/** Native vertex memory in the real game; the stand-in keeps no bytes. */
public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
