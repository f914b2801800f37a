// Stand-in for Mojang's Window.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale = 1;
    private boolean vsync = true;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() { return 0L; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
    public boolean isVsync() { return vsync; }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setGuiScale(double scale) { this.guiScale = scale; }

    // The gui scale that setting 0 (auto) or n asks for, as large as fits 320x240 per step.
    public int calculateScale(int wanted, boolean forceUnicode) {
        int scale = 1;
        while (scale != wanted && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        // forceUnicode is ignored here; Minecraft adds one to an odd result when it is set.
        return scale;
    }

    public void updateVsync(boolean vsync) { this.vsync = vsync; }
}
