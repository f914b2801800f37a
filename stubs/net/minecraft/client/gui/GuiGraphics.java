// Stand-in for Minecraft's GuiGraphics.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

// Takes the GUI's draw calls and draws nothing; the pose stack, scissor stack and gui size are real.
public class GuiGraphics {
    private final Minecraft minecraft;
    private final MultiBufferSource.BufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1, 1, 1, 1};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /**
     * Nothing is buffered in this stub, so flush does nothing, while the real one draws the
     * pending batched geometry.
     */
    public void flush() {}

    // Scissor rectangles nest: each one is cut to the one it is pushed inside.
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        int[] r = {minX, minY, maxX, maxY};
        int[] top = scissors.peek();
        if (top != null) {
            r = new int[]{Math.max(r[0], top[0]), Math.max(r[1], top[1]), Math.min(r[2], top[2]), Math.min(r[3], top[3])};
            if (r[2] < r[0]) r[2] = r[0];
            if (r[3] < r[1]) r[3] = r[1];
        }
        scissors.push(r);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /**
     * The colour is stored but never applied to any draw, unlike the real method, which sets the
     * shader colour.
     */
    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blit(ResourceLocation atlas, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}
    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void renderItem(ItemStack stack, int x, int y) {}

    // The drawString family returns the x just past the text, as the real one does.
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void renderTooltip(Font font, Component text, int x, int y) {}
    public void renderTooltip(Font font, ItemStack stack, int x, int y) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int x, int y) {}
}
