// Stand-in for Mojang's ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    @Override
    public void close() {
    }

}
