// Stand-in for Mojang's NativeImage.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    @Override
    public void close() {
    }

}
