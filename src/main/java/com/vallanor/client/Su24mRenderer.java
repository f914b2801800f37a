/*
 * Renders the Su24mEntity aircraft through GeckoLib and adds launch racks made of flat-shaded
 * quads under each pylon that still holds a missile. In thermal view (ThermalSight on, aircraft
 * intact and either flying or carrying a player), the texture becomes ThermalSight.BLANK, the tint
 * a ThermalSight marker and the light full-bright. The racks are drawn with that same texture and
 * light, so they match. applyRotations gives the yaw, pitch and roll used both by the GeckoLib
 * model and by pylons, which applies them again in its own pushed pose. The nested Model picks
 * wreck or intact geo and texture files and deflects the tailplane and rudder from per-tick
 * rotation changes.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Su24mEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

public class Su24mRenderer extends GeoEntityRenderer<Su24mEntity> {
    // texture coordinate sampled for the solid-shaded rack geometry
    private static final float U = 15.25f / 1024.0f;
    /**
     * Dividing by 1024 assumes a 1024-pixel texture; every rack vertex uses this single UV, so a
     * whole rack takes one texel's colour scaled by each face's shade.
     */
    private static final float V = 2.5f / 1024.0f;

    public Su24mRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.shadowRadius = 3.0f;
        addRenderLayer(new MarkingLayer<>(this));
        addRenderLayer(new AutoGlowingGeoLayer<Su24mEntity>(this) {
            @Override
            public void render(PoseStack poseStack, Su24mEntity animatable, BakedGeoModel bakedModel,
                    RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                    float partialTick, int packedLight, int packedOverlay) {
                // The glow layer is skipped for intact aircraft and runs only for wrecks whose
                // texture GlowMasks.lit accepts.
                if (animatable.isWreck() && GlowMasks.lit(getTextureResource(animatable))) {
                    super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                            partialTick, packedLight, packedOverlay);
                }
            }
        });
    }

    private static boolean hot(Su24mEntity entity) {
        // A player on board counts as hot even when parked; a wreck never does.
        return ThermalSight.on() && !entity.isWreck()
                && (entity.flying() || entity.getPassengers().stream().anyMatch(p -> p instanceof Player));
    }

    @Override
    public ResourceLocation getTextureLocation(Su24mEntity entity) {
        return hot(entity) ? ThermalSight.BLANK : super.getTextureLocation(entity);
    }

    @Override
    public Color getRenderColor(Su24mEntity entity, float partialTick, int packedLight) {
        // Marker strength 0.8 while flying, 0.35 when grounded with a player aboard.
        return hot(entity)
                ? new Color(ThermalSight.marker(entity.flying() ? 0.8f : 0.35f))
                : super.getRenderColor(entity, partialTick, packedLight);
    }

    @Override
    public void render(Su24mEntity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The light is swapped before super.render and reused for the racks, so the airframe and
        // racks are both full-bright in thermal view.
        packedLight = hot(entity) ? ThermalSight.FULL_BRIGHT : packedLight;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        int hung = entity.missiles();
        // racks are drawn only for pylons that still carry a missile
        if (!entity.isWreck() && hung > 0) {
            // Asks getTextureLocation again, so in thermal view the racks also sample BLANK.
            // entityCutoutNoCull does not cull back faces, so quad winding in poly need not be
            // consistent.
            VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity)));
            pylons(entity, hung, partialTick, poseStack, vc, packedLight);
        }
    }

    /**
     * Draws a launch rack under each loaded pylon from shaded quads, in the
     * airframe's rotated frame so the racks follow its pitch and roll.
     */
    private void pylons(Su24mEntity entity, int hung, float partialTick, PoseStack poseStack,
            VertexConsumer vc, int light) {
        poseStack.pushPose();
        // The racks get the airframe's heading, pitch and roll reapplied in this pose; this
        // override reads only entity and partialTick, so the zeros and 1.0 passed here have no
        // effect.
        applyRotations(entity, poseStack, 0, 0, partialTick, 1.0F);
        // At 1/16 scale, the numbers below are in model pixels.
        poseStack.scale(0.0625F, 0.0625F, 0.0625F);
        PoseStack.Pose pose = poseStack.last();
        // heights in model pixels: rack top at the wing, rail level below it
        float top = 42.7F, rail = 38.0F;
        float barBottom = rail - 1.6F; // launch bar bottom
        // Racks go on the first min(hung, PYLONS.length) pylons: hung = 3 draws them at PYLONS[0]
        // to PYLONS[2], and a count above the pylon count never indexes past the array.
        for (int i = 0; i < Math.min(hung, Su24mEntity.PYLONS.length); i++) {
            Vec3 at = Su24mEntity.PYLONS[i];
            // Pylon offsets in blocks become model pixels with z negated, e.g. at.z = 2.5 gives c
            // = −40.
            float x = (float) at.x * 16f, c = (float) -at.z * 16f;
            float t = 1.0F; // half-thickness of the rack sides
            // rack sides, tapering from the top to the rail level
            float[] mid = {x, (top + rail) / 2f, c};
            for (float sx : new float[]{-t, t}) {
                // Each side is a trapezoid 43 px long at the top (c−24 to c+19) and 27 px at the
                // rail (c−16 to c+11); mid, the rack centre, turns both side normals outward.
                poly(pose, vc, light, 1.0F, mid, f(x + sx, top, c - 24f), f(x + sx, top, c + 19f),
                        f(x + sx, rail, c + 11f), f(x + sx, rail, c - 16f));
            }
            // bevelled front and rear ends
            float wx = 1.4f;
            float[][] front = {f(x, top, c - 25.4f), f(x, rail, c - 17.4f)};
            float[][] rear = {f(x, top, c + 20.6f), f(x, rail, c + 12.6f)};
            for (float sx : new float[]{-t, t}) {
                poly(pose, vc, light, 0.92f, mid, f(x + sx, top, c - 24f), front[0], front[1], f(x + sx, rail, c - 16f));
                poly(pose, vc, light, 0.80f, mid, f(x + sx, top, c + 19f), rear[0], rear[1], f(x + sx, rail, c + 11f));
            }
            // top plate and three ribs
            box(pose, vc, light, 0.82f, x - wx, top - 0.7f, c - 23f, x + wx, top, c + 18f);
            for (float bz : new float[]{c - 14f, c - 2f, c + 10f}) {
                // Each rib is 0.7 px long in z and reaches 0.12 px past the side plates on both
                // sides, so it stands proud of them.
                box(pose, vc, light, 0.38f, x - t - 0.12f, top - 2f, bz - 0.35f, x + t + 0.12f, top - 1.3f, bz + 0.35f);
            }
            // launch bar with end caps
            float dx = 1.7f;
            // The bar is 3.4 px wide and 1.6 tall from c−12 to c+11; each cap adds 1.2 px of
            // length and is inset 0.2 px top and bottom.
            box(pose, vc, light, 0.56f, x - dx, barBottom, c - 12f, x + dx, rail, c + 11f);
            box(pose, vc, light, 0.50f, x - 1.2f, barBottom + 0.2f, c - 13.2f, x + 1.2f, rail - 0.2f, c - 12f);
            box(pose, vc, light, 0.50f, x - 1.2f, barBottom + 0.2f, c + 11f, x + 1.2f, rail - 0.2f, c + 12.2f);
            for (float bz : new float[]{c - 9f, c + 8f}) {
                // slanted lugs running outward and down from each side of the bar
                for (float sx : new float[]{-1f, 1f}) {
                    // Each lug is a slab 0.9 px thick in z; its top edge runs from the bar side at
                    // rail − 0.3 out to 3.4 px from the centre line at barBottom − 1, and its
                    // bottom edge runs 0.8 px lower along its whole length.
                    float[] a0 = {x + sx * dx, rail - 0.3f, bz - 0.45f};
                    float[] a1 = {x + sx * dx, rail - 0.3f, bz + 0.45f};
                    float[] b0 = {x + sx * 3.4f, barBottom - 1f, bz - 0.45f};
                    float[] b1 = {x + sx * 3.4f, barBottom - 1f, bz + 0.45f};
                    // lower edge of the lug
                    float[] a2 = {x + sx * dx, rail - 1.1f, bz - 0.45f};
                    float[] a3 = {x + sx * dx, rail - 1.1f, bz + 0.45f};
                    float[] b2 = {x + sx * 3.4f, barBottom - 1.8f, bz - 0.45f};
                    float[] b3 = {x + sx * 3.4f, barBottom - 1.8f, bz + 0.45f};
                    // normals are oriented away from this point
                    float[] m = {x, barBottom - 1.4f, bz};
                    poly(pose, vc, light, 0.46f, m, a0, b0, b1, a1); // upper face
                    poly(pose, vc, light, 0.40f, m, a2, b2, b3, a3); // lower face
                    poly(pose, vc, light, 0.42f, m, a0, a2, b2, b0); // front side
                    poly(pose, vc, light, 0.42f, m, a1, a3, b3, b1); // rear side
                    float px = x + sx * 3.4f; // pad at the lug's tip
                    // The pad is 1.4 by 0.6 by 1.6 px, centred on the lug tip, spanning barBottom
                    // − 2.2 to barBottom − 1.6.
                    box(pose, vc, light, 0.34f, px - 0.7f, barBottom - 2.2f, bz - 0.8f, px + 0.7f, barBottom - 1.6f, bz + 0.8f);
                }
            }
        }
        // Popping undoes the rotations and scale, so the caller's pose is unchanged.
        poseStack.popPose();
    }

    private static void box(PoseStack.Pose pose, VertexConsumer vc, int light, float shade,
            float x0, float y0, float z0, float x1, float y1, float z1) {
        // Fixed shade factors stand in for lighting: the top is full, ±z 0.86, ±x 0.76 and the
        // bottom 0.62, so the bar at 0.56 gets a bottom of about 0.35. Using the box centre as mid
        // turns every face normal outward.
        float[] mid = {(x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2};
        poly(pose, vc, light, shade, mid, f(x0, y1, z0), f(x0, y1, z1), f(x1, y1, z1), f(x1, y1, z0)); // top
        poly(pose, vc, light, shade * 0.62f, mid, f(x0, y0, z0), f(x1, y0, z0), f(x1, y0, z1), f(x0, y0, z1)); // bottom
        poly(pose, vc, light, shade * 0.86f, mid, f(x0, y0, z0), f(x0, y1, z0), f(x1, y1, z0), f(x1, y0, z0)); // -z
        poly(pose, vc, light, shade * 0.86f, mid, f(x0, y0, z1), f(x1, y0, z1), f(x1, y1, z1), f(x0, y1, z1)); // +z
        poly(pose, vc, light, shade * 0.76f, mid, f(x0, y0, z0), f(x0, y0, z1), f(x0, y1, z1), f(x0, y1, z0)); // -x
        poly(pose, vc, light, shade * 0.76f, mid, f(x1, y0, z0), f(x1, y1, z0), f(x1, y1, z1), f(x1, y0, z1)); // +x
    }

    private static float[] f(float x, float y, float z) {
        return new float[]{x, y, z};
    }

    /** Emits a shaded quad; the normal is oriented away from the volume's mid. */
    private static void poly(PoseStack.Pose pose, VertexConsumer vc, int light, float shade,
            float[] mid, float[]... pts) {
        // Normal = (p1 − p0) × (p3 − p0); the method needs exactly four points, since it reads
        // pts[3] and averages the centroid over 4.
        float ux = pts[1][0] - pts[0][0], uy = pts[1][1] - pts[0][1], uz = pts[1][2] - pts[0][2];
        float vx = pts[3][0] - pts[0][0], vy = pts[3][1] - pts[0][1], vz = pts[3][2] - pts[0][2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A quad whose edges are parallel or zero-length emits nothing, which also avoids dividing
        // by zero.
        if (len < 1.0e-6F) return;
        nx /= len; ny /= len; nz /= len;
        float cx = 0, cy = 0, cz = 0;
        for (float[] p : pts) { cx += p[0] / 4; cy += p[1] / 4; cz += p[2] / 4; }
        // A normal pointing toward mid gives a negative dot product with centroid − mid and is
        // flipped.
        if (nx * (cx - mid[0]) + ny * (cy - mid[1]) + nz * (cz - mid[2]) < 0) {
            nx = -nx; ny = -ny; nz = -nz;
        }
        Matrix4f m = pose.pose();
        for (float[] p : pts) {
            // setNormal with the pose turns the normal along with the airframe, so shading follows
            // its rotation; the colour is the grey shade at full alpha.
            vc.addVertex(m, p[0], p[1], p[2])
                    .setColor(shade, shade, shade, 1.0F).setUv(U, V)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
        }
    }

    /**
     * Yaw always; pitch and roll about a pivot 2.4375 blocks up, skipped for wrecks.
     */
    @Override
    protected void applyRotations(Su24mEntity entity, PoseStack poseStack, float ageInTicks,
            float rotationYaw, float partialTick, float nativeScale) {
        // rotLerp interpolates the short way round, so a yaw crossing ±180 between ticks does not
        // spin the model.
        poseStack.mulPose(Axis.YP.rotationDegrees(
                180f - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        // wrecks keep only their heading
        if (entity.isWreck()) return;
        // Because mulPose post-multiplies, vertices are rolled first, then pitched, then yawed;
        // the translate pair moves the pitch and roll pivot to CENTER_Y.
        poseStack.translate(0, Su24mEntity.CENTER_Y, 0);
        poseStack.mulPose(Axis.XP
                .rotationDegrees(-Mth.lerp(partialTick, entity.xRotO, entity.getXRot())));
        poseStack.mulPose(Axis.ZP
                .rotationDegrees(-Mth.lerp(partialTick, entity.rollShownO, entity.rollShown)));
        poseStack.translate(0, -Su24mEntity.CENTER_Y, 0);
    }

    static class Model extends GeoModel<Su24mEntity> {
        /**
         * One animation file serves both the intact and the wreck model.
         */
        private static final ResourceLocation ANIMATIONS = VallaNor.id("animations/entity/su24m.animation.json");

        /** Base name for the geo and texture files; wrecks have their own. */
        static String name(Su24mEntity entity) {
            return entity.isWreck() ? "su24m_wreck" : "su24m";
        }

        @Override
        public ResourceLocation getModelResource(Su24mEntity entity) {
            return VallaNor.id("geo/entity/" + name(entity) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(Su24mEntity entity) {
            return VallaNor.id("textures/entity/" + name(entity) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(Su24mEntity entity) {
            return ANIMATIONS;
        }

        @Override
        public void setCustomAnimations(Su24mEntity entity, long instanceId, AnimationState<Su24mEntity> state) {
            super.setCustomAnimations(entity, instanceId, state);
            // wrecks: track the matrices of the "fx_" bones and leave the control surfaces alone
            if (entity.isWreck()) {
                // Tracking matrices makes GeckoLib compute the world-space transforms of these
                // bones; returning early leaves a wreck's surfaces at their animated pose.
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    if (bone.getName().startsWith("fx_")) bone.setTrackingMatrices(true);
                }
                return;
            }
            // control surfaces deflect with the per-tick change of pitch, roll and yaw
            float pull = entity.xRotO - entity.getXRot(); // +when pulling up
            float rolling = entity.rollShown - entity.rollShownO;
            float yawing = Mth.wrapDegrees(entity.getYRot() - entity.yRotO);
            // Gain of 6 capped at ±20°: a pitch going from 5 to 3 gives pull 2, which deflects
            // 12°.
            float pitchAngle = Mth.clamp(pull * 6f, -20f, 20f) * Mth.DEG_TO_RAD;
            float rollAngle = Mth.clamp(rolling * 3f, -15f, 15f) * Mth.DEG_TO_RAD;
            // The two halves move together for pitch and oppositely for roll: pull 2 (12°) with
            // rolling 3 (9°) sets the left half to 21° and the right to 3°.
            getBone("stab_l").ifPresent(b -> b.setRotX(pitchAngle + rollAngle));
            getBone("stab_r").ifPresent(b -> b.setRotX(pitchAngle - rollAngle));
            // rudder follows the yaw rate, capped at 20°
            getBone("rudder").ifPresent(b -> b.setRotY(Mth.clamp(yawing * 8f, -20f, 20f) * Mth.DEG_TO_RAD));
        }
    }
}
