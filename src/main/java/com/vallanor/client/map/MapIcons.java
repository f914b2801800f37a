package com.vallanor.client.map;

import com.vallanor.VallaNor;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MipmapGenerator;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Map icons drawn from one sprite atlas ({@code textures/gui/map_icons.png}),
 * {@link #COLUMNS} cells per row. Position, rotation and tint are applied per draw.
 */
public final class MapIcons {
    // Order is the atlas grid, row by row.
    public enum Icon {
        UNIT_PLATE, UNIT_RIM, STRELA, GEPARD, GERAN2, GERAN4, BANDEROL,
        GERAN2_GLOW, GERAN4_GLOW, BANDEROL_GLOW, DIVE, HOSTILE, PLAYER, LAUNCH_PLATE,
        LAUNCH_RIM, LAUNCH, WAYPOINT_PLATE, WAYPOINT_RIM, TARGET,
        HIT, RING, GLOW, GERAN5, GERAN5_GLOW, ORION, ORION_GLOW, MQ9, MQ9_GLOW,
        STRELA10_TOP, STRELA10_TOP_GLOW,
        GEPARD_TOP, GEPARD_TOP_GLOW,
        SKYNEX_TOP, SKYNEX_TOP_GLOW,
        DERIVATSIYA_TOP, DERIVATSIYA_TOP_GLOW,
        KP_TOP, KP_TOP_GLOW,
        KASTA_TOP, KASTA_TOP_GLOW,
        TRML_TOP, TRML_TOP_GLOW,
        CONTAINER_CAMO_TOP, CONTAINER_CAMO_TOP_GLOW,
        FP2, FP2_GLOW,
        LEAD, LEAD_FAR, LEAD_HALO, LEAD_DOT,
        HORNET, HORNET_GLOW,
        LANCET, LANCET_GLOW,
        HIMARS_TOP, HIMARS_TOP_GLOW,
        TORNADO_TOP, TORNADO_TOP_GLOW,
        AKATSIYA_TOP, AKATSIYA_TOP_GLOW,
        M109_TOP, M109_TOP_GLOW,
        TOR_TOP, TOR_TOP_GLOW,
        ROLAND_TOP, ROLAND_TOP_GLOW,
        PZH2000_TOP, PZH2000_TOP_GLOW,
        PANTSIR_TOP, PANTSIR_TOP_GLOW,
        SHILKA_TOP, SHILKA_TOP_GLOW,
        TUNGUSKA_TOP, TUNGUSKA_TOP_GLOW,
        REPELLENT_TOP, REPELLENT_TOP_GLOW,
        POLE21_TOP, POLE21_TOP_GLOW,
        TRENCH_JAMMER_TOP, TRENCH_JAMMER_TOP_GLOW,
        AVENGER_TOP, AVENGER_TOP_GLOW,
        STORM_SHADOW, STORM_SHADOW_GLOW,
        SU24M_TOP, SU24M_TOP_GLOW,
        BUK_TOP, BUK_TOP_GLOW,
        FP5, FP5_GLOW,
        TAURUS, TAURUS_GLOW
    }

    private static final ResourceLocation ATLAS = VallaNor.id("textures/gui/map_icons.png");

    private static final int COLUMNS = 8;
    private static final int ROWS = (Icon.values().length + COLUMNS - 1) / COLUMNS;

    // Mip levels generated for the atlas, which is registered as our own texture.
    private static final int MIP_LEVELS = 4;

    private static boolean registered;

    private MapIcons() {
    }

    /** Centers an atlas glyph at {@code (cx, cy)} with the given size, unrotated. */
    public static void draw(GuiGraphics graphics, Icon icon, float cx, float cy, float size) {
        draw(graphics, icon, cx, cy, size, 0, -1);
    }

    /** {@code argb} multiplies into the glyph color (alpha included); {@code deg}
     *  rotates the glyph clockwise on screen. */
    public static void draw(GuiGraphics graphics, Icon icon, float cx, float cy, float size, float deg,
                            int argb) {
        if (!registered) {
            Minecraft.getInstance().getTextureManager().register(ATLAS, new Mipmapped(ATLAS));
            registered = true;
        }
        graphics.flush();
        int i = icon.ordinal();
        float u0 = (i % COLUMNS) / (float) COLUMNS, v0 = (i / COLUMNS) / (float) ROWS;
        float cu = 1f / COLUMNS, cv = 1f / ROWS;
        float half = size / 2f;
        RenderSystem.setShaderTexture(0, ATLAS);
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f pose = graphics.pose().last().pose();
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float rad = deg * Mth.DEG_TO_RAD;
        float rx = Mth.cos(rad) * half, ry = Mth.sin(rad) * half;
        b.addVertex(pose, cx - rx + ry, cy - ry - rx, 0)
                .setUv(u0, v0).setColor(argb);
        b.addVertex(pose, cx - rx - ry, cy - ry + rx, 0)
                .setUv(u0, v0 + cv).setColor(argb);
        b.addVertex(pose, cx + rx - ry, cy + ry + rx, 0)
                .setUv(u0 + cu, v0 + cv).setColor(argb);
        b.addVertex(pose, cx + rx + ry, cy + ry - rx, 0)
                .setUv(u0 + cu, v0).setColor(argb);
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.disableBlend();
    }

    /** Top-view icon and its glow for a jammer kind; unknown kinds use the trench jammer. */
    public static Icon[] jammer(String kind) {
        return switch (kind) {
            case "repellent" -> new Icon[]{Icon.REPELLENT_TOP, Icon.REPELLENT_TOP_GLOW};
            case "pole21" -> new Icon[]{Icon.POLE21_TOP, Icon.POLE21_TOP_GLOW};
            default -> new Icon[]{Icon.TRENCH_JAMMER_TOP, Icon.TRENCH_JAMMER_TOP_GLOW};
        };
    }

    /** Map size factor per jammer top-view icon, 1 = full icon size. */
    public static float jammerScale(String kind) {
        return switch (kind) {
            case "repellent" -> 1f;
            case "pole21" -> 0.7f;
            default -> 0.5f;
        };
    }

    /**
     * Combines {@code rgb} with an alpha in 0..1 into an ARGB tint for
     * {@link #draw(GuiGraphics, Icon, float, float, float, float, int)}.
     */
    public static int alpha(int rgb, float alpha) {
        return Mth.clamp(Math.round(alpha * 255), 0, 255) << 24 | (rgb & 0x00FFFFFF);
    }

    /** The atlas with a generated mip chain. */
    private static final class Mipmapped extends AbstractTexture {
        private final ResourceLocation location;

        Mipmapped(ResourceLocation location) {
            this.location = location;
        }

        @Override
        public void load(ResourceManager manager) throws IOException {
            NativeImage image;
            try (InputStream in = manager.open(location)) {
                image = NativeImage.read(in);
            }
            NativeImage[] levels = MipmapGenerator.generateMipLevels(new NativeImage[]{image}, MIP_LEVELS);
            // The GL upload has to run on the render thread.
            if (RenderSystem.isOnRenderThreadOrInit()) {
                upload(levels);
            } else {
                RenderSystem.recordRenderCall(() -> upload(levels));
            }
        }

        private void upload(NativeImage[] levels) {
            TextureUtil.prepareImage(getId(), MIP_LEVELS, levels[0].getWidth(), levels[0].getHeight());
            for (int i = 0; i < levels.length; i++) {
                levels[i].upload(i, 0, 0, 0, 0, levels[i].getWidth(), levels[i].getHeight(),
                        true, true, true, true);
            }
        }
    }
}
