/*
 * Draws filled 2D shapes into the GUI render type's vertex buffer, transformed by the current pose
 * matrix. Lines, disc sectors and ring segments are all turned into calls to quad, which fixes the
 * vertex order before emitting four coloured vertices. Disc picks its own segment count from the
 * radius, while ring takes its count from the caller.
 */
package com.vallanor.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Filled 2D primitives drawn into GuiGraphics. */
public final class Geom {

    private Geom() {
    }

    private static VertexConsumer buffer(GuiGraphics g) {
        return g.bufferSource().getBuffer(RenderType.gui());
    }

    /** Arbitrary quad with corners in either winding (the winding is normalised here);
     *  each vertex carries its own colour. */
    public static void quad(GuiGraphics g, float x1, float y1, float x2, float y2,
                            float x3, float y3, float x4, float y4, int c1, int c2, int c3, int c4) {
        VertexConsumer vc = buffer(g);
        Matrix4f m = g.pose().last().pose();
        // Twice the signed shoelace area; positive quads are emitted in reverse so both windings
        // reach the buffer in the same order. For example, (0,0),(1,0),(1,1),(0,1) gives 0+1+1+0 =
        // 2, so the corners go out as 4,3,2,1. Zero area takes the forward branch.
        float area2 = x1 * y2 - x2 * y1 + x2 * y3 - x3 * y2 + x3 * y4 - x4 * y3 + x4 * y1 - x1 * y4;
        if (area2 > 0) {
            vc.addVertex(m, x4, y4, 0).setColor(c4);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x1, y1, 0).setColor(c1);
        } else {
            vc.addVertex(m, x1, y1, 0).setColor(c1);
            vc.addVertex(m, x2, y2, 0).setColor(c2);
            vc.addVertex(m, x3, y3, 0).setColor(c3);
            vc.addVertex(m, x4, y4, 0).setColor(c4);
        }
    }

    /** Constant-width line segment with a colour gradient along its length. */
    public static void line(GuiGraphics g, float x0, float y0, float x1, float y1, float w,
                            int c0, int c1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // Near-zero segments draw nothing, which also avoids dividing by a tiny length below.
        if (len < 0.001f) {
            return;
        }
        // Unit normal scaled to half the width: dx=10, dy=0, w=4 gives (0,2), so the corners sit
        // at y±2, with c0 on the start edge and c1 on the end edge.
        float nx = -dy / len * w / 2;
        float ny = dx / len * w / 2;
        quad(g, x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny,
                c0, c0, c1, c1);
    }

    /** Triangle fan around the centre, tessellated by on-screen radius. */
    public static void disc(GuiGraphics g, float cx, float cy, float r, int color) {
        // 1.5 segments per unit of radius, clamped: r=10 gives 15, raised to 16; r=200 gives 300,
        // cut to 256.
        int segments = Mth.clamp((int) (r * 1.5f), 16, 256);
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            // The first and last corners are both the centre, so each sector is a quad collapsed
            // into a triangle.
            quad(g, cx, cy, cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r,
                    cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r, cx, cy,
                    color, color, color, color);
        }
    }

    /** Segmented stroke of width w centred on r */
    public static void ring(GuiGraphics g, float cx, float cy, float r, float w, int segments, int color) {
        // Inner and outer radii, with each quad spanning angles a0 to a1 between them; segments of
        // 0 or less draw nothing.
        float ri = r - w / 2;
        float ro = r + w / 2;
        for (int i = 0; i < segments; i++) {
            float a0 = Mth.TWO_PI * i / segments;
            float a1 = Mth.TWO_PI * (i + 1) / segments;
            quad(g,
                    cx + Mth.cos(a0) * ri, cy + Mth.sin(a0) * ri,
                    cx + Mth.cos(a1) * ri, cy + Mth.sin(a1) * ri,
                    cx + Mth.cos(a1) * ro, cy + Mth.sin(a1) * ro,
                    cx + Mth.cos(a0) * ro, cy + Mth.sin(a0) * ro,
                    color, color, color, color);
        }
    }
}
