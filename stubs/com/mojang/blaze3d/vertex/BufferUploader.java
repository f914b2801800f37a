// Stand-in for Mojang's BufferUploader.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Draws the batch with the current shader; the stand-in draws nothing. */
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
