/*
 * Caches GPU vertex buffers per model and bone, built from a GeckoLib bone's cubes plus the
 * matching MeshLayer meshes, and draws them with a custom shader. register must be called so the
 * shader loads; until it has, drawBone returns without drawing. The first drawBone call for a
 * model and bone bakes that bone, and later calls reuse the cached buffers until clear closes and
 * forgets them all. Geometry is split by size into a main buffer and a detail buffer, and the
 * detail buffer is drawn only near the camera.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * Bakes each bone's cubes and meshes into GPU vertex buffers.
 * Two buffers per bone: one for normal-sized parts, one for
 * small detail parts that are only drawn up close.
 */
public final class BakedModels {
    private BakedModels() {}

    /**
     * Cube sizes are divided by 16 before this comparison, so a cube whose largest edge is 3 units
     * gives 0.1875 and goes to detail, while 4 units gives 0.25 and goes to main; mesh sizes are
     * compared as given.
     */
    private static final float DETAIL_SIZE = 0.20f;
    /** Distance within which detail parts are drawn. */
    private static final float DETAIL_RANGE = 40.0f;

    /**
     * A buffer is null when its builder received no vertices, because build then returns null and
     * upload passes it on.
     */
    private record Part(@Nullable VertexBuffer main, @Nullable VertexBuffer detail) {}

    /**
     * Keyed by model, then by bone name. A part with both buffers null is still stored, so an
     * empty bone is never baked twice.
     */
    private static final Map<String, Map<String, Part>> cache = new HashMap<>();
    @Nullable private static ShaderInstance shader;

    public static void register(IEventBus modBus) {
        // Runs on every shader load; each successful load replaces the stored shader through the
        // callback.
        modBus.addListener((RegisterShadersEvent event) -> {
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                VallaNor.id("baked_entity"),
                                DefaultVertexFormat.NEW_ENTITY),
                        s -> shader = s);
            } catch (IOException e) {
                // On failure the stored shader is left as it was, which on first load means null
                // and no drawing.
                VallaNor.LOGGER.error("Could not load the baked model shader", e);
            }
        });
    }

    /** Quality toggle from the menu. */
    public static boolean enabled = true;

    /** True once the shader has compiled and baking is turned on. */
    public static boolean available() { return enabled && shader != null; }

    /** Drops every cached bake and frees its buffers. */
    public static void clear() {
        // Closing frees the GPU buffers; the next drawBone call for any bone bakes it again.
        cache.values().forEach(m -> m.values().forEach(p -> {
            if (p.main != null) p.main.close();
            if (p.detail != null) p.detail.close();
        }));
        cache.clear();
    }

    public static void drawBone(GeoRenderer<?> renderer, String model, GeoBone bone,
                                PoseStack poseStack, ResourceLocation texture, int packedLight) {
        // Read once so the whole draw uses one shader even if a reload replaces the field.
        ShaderInstance s = shader;
        if (s == null || bone.isHidden()) {
            return;
        }
        Part part = cache.computeIfAbsent(model, m -> new HashMap<>())
                .computeIfAbsent(bone.getName(), n -> bake(renderer, model, bone));
        if (part.main == null && part.detail == null) {
            return;
        }

        // The pose is applied through the PoseMat uniform, because baked vertices are in
        // bone-local space.
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();
        /** Distance from the camera to the bone's origin. */
        float distance = (float) Math.sqrt(pose.m30() * pose.m30() + pose.m31() * pose.m31() + pose.m32() * pose.m32());
        RenderSystem.setShaderTexture(0, texture);
        Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
        // Cull is turned back on at the end; depth test and blend are left as set here.
        RenderSystem.disableCull();

        set(s, "PoseMat", pose);
        if (s.getUniform("NormalMat") != null) s.getUniform("NormalMat").set(normal);
        if (s.getUniform("LightCoords") != null) {
            // Low 16 bits carry block light and high 16 bits sky light, so 0x00F000F0 becomes
            // (240, 240).
            s.getUniform("LightCoords").set(packedLight & 0xFFFF, (packedLight >> 16) & 0xFFFF);
        }

        Matrix4f view = RenderSystem.getModelViewMatrix();
        Matrix4f projection = RenderSystem.getProjectionMatrix();

        if (part.main != null) {
            part.main.bind();
            part.main.drawWithShader(view, projection, s);
        }

        // Distance comes from the pose translation, so a translation of (3, 4, 0) gives 5, well
        // inside 40.
        if (part.detail != null && distance < DETAIL_RANGE) {
            part.detail.bind();
            part.detail.drawWithShader(view, projection, s);
        }

        VertexBuffer.unbind();
        RenderSystem.enableCull();
    }

    private static void set(ShaderInstance s, String name, Matrix4f value) {
        if (s.getUniform(name) != null) s.getUniform(name).set(value);
    }

    /**
     * Cubes are emitted through an identity pose with light 0 and white colour, since pose and
     * light are supplied as uniforms at draw time.
     */
    private static Part bake(GeoRenderer renderer, String model, GeoBone bone) {
        try (ByteBufferBuilder mainBytes = new ByteBufferBuilder(64 * 1024);
             ByteBufferBuilder detailBytes = new ByteBufferBuilder(16 * 1024)) {
            BufferBuilder main = new BufferBuilder(mainBytes, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.NEW_ENTITY);
            BufferBuilder detail = new BufferBuilder(detailBytes, VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.NEW_ENTITY);

            PoseStack identity = new PoseStack();

            for (GeoCube cube : bone.getCubes()) {
                double size = Math.max(cube.size().x, Math.max(cube.size().y, cube.size().z)) / 16.0;
                identity.pushPose();
                renderer.renderCube(identity, cube, size < DETAIL_SIZE ? detail : main,
                        0, OverlayTexture.NO_OVERLAY, -1);
                identity.popPose();
            }
            for (MeshLayer.Mesh mesh : MeshLayer.meshes(model)) {
                if (!mesh.bone().equals(bone.getName())) continue;
                BufferBuilder into = mesh.size() < DETAIL_SIZE ? detail : main;
                // Each index addresses three position floats, two UV floats and three normal
                // floats, so index 5 reads positions 15 to 17 and uvs 10 to 11.
                for (int index : mesh.quads()) {
                    into.addVertex(mesh.positions()[index * 3], mesh.positions()[index * 3 + 1], mesh.positions()[index * 3 + 2],
                            -1, mesh.uvs()[index * 2], mesh.uvs()[index * 2 + 1],
                            OverlayTexture.NO_OVERLAY, 0,
                            mesh.normals()[index * 3], mesh.normals()[index * 3 + 1], mesh.normals()[index * 3 + 2]);
                }
            }
            // Upload has to happen here, inside the try, before the byte builders are closed.
            return new Part(upload(main.build()), upload(detail.build()));
        }
    }

    @Nullable
    private static VertexBuffer upload(@Nullable MeshData data) {
        if (data == null) return null;
        // STATIC usage fits data that is uploaded once and only redrawn afterwards.
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.bind();
        buffer.upload(data);
        VertexBuffer.unbind();
        return buffer;
    }
}
