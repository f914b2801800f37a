// Stand-in for Mojang's RenderSystem.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * The render state: matrices, fog, shader and textures are kept as set; GL state switches
 * (blend, depth, cull, clear) are taken and do nothing, since the stand-in has no GL context.
 */
public class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static final Matrix4f SAVED_PROJECTION = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static VertexSorting savedVertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static float fogStart;
    private static float fogEnd = 1.0f;
    @Nullable private static Supplier<ShaderInstance> shader;
    private static final Map<Integer, ResourceLocation> SHADER_TEXTURES = new HashMap<>();
    private static Thread renderThread;

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void enableDepthTest() {}
    public static void clear(int mask, boolean checkError) {}

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW_STACK; }

    /** Copies the model-view stack's top into the model-view matrix shaders read. */
    public static void applyModelViewMatrix() { MODEL_VIEW.set(MODEL_VIEW_STACK); }

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }
    public static Matrix4f getProjectionMatrix() { return PROJECTION; }

    public static void setProjectionMatrix(Matrix4f projection, VertexSorting sorting) {
        PROJECTION.set(projection);
        vertexSorting = sorting;
    }

    public static void backupProjectionMatrix() {
        SAVED_PROJECTION.set(PROJECTION);
        savedVertexSorting = vertexSorting;
    }

    public static void restoreProjectionMatrix() {
        PROJECTION.set(SAVED_PROJECTION);
        vertexSorting = savedVertexSorting;
    }

    public static float getShaderFogStart() { return fogStart; }
    public static float getShaderFogEnd() { return fogEnd; }
    public static void setShaderFogStart(float start) { fogStart = start; }
    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }

    public static void setShaderTexture(int unit, ResourceLocation texture) { SHADER_TEXTURES.put(unit, texture); }

    /** The first thread that asks is the render thread. */
    public static boolean isOnRenderThreadOrInit() {
        synchronized (RenderSystem.class) {
            if (renderThread == null) renderThread = Thread.currentThread();
            return renderThread == Thread.currentThread();
        }
    }

    /** Runs the call now (the stand-in has no separate render queue). */
    public static void recordRenderCall(Runnable call) { call.run(); }

    /** Runs the task with fancy graphics in the real game. */
    public static void runAsFancy(Runnable task) { task.run(); }
}
