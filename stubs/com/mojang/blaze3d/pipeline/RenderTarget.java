// Stand-in for Mojang's RenderTarget.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    /**
     * Stores sizes; real one reallocates framebuffers.
     */
    public void resize(int width, int height) {
        this.width = this.viewWidth = width;
        this.height = this.viewHeight = height;
    }
}
