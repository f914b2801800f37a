/*
 * Renders jammer entities with GeckoLib, choosing model, texture and animation files from the
 * jammer's kind model name under the mod's namespace.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.JammerEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renderer for trench and Pole-21 jammer hulls. */
public class JammerRenderer extends GeoEntityRenderer<JammerEntity> {
    public JammerRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        // Radius of the ground shadow drawn under the hull.
        this.shadowRadius = 0.6f;
    }

    /** Uses the wreck model and texture for destroyed jammers whose kind has one. */
    static class Model extends GeoModel<JammerEntity> {
        /**
         * Example: a wrecked jammer whose kind model is "x" resolves to "x_wreck" only if its kind
         * sets wreckModel; otherwise it keeps "x".
         */
        private static String name(JammerEntity jammer) {
            return jammer.isWreck() && jammer.kind.wreckModel
                    ? jammer.kind.model + "_wreck" : jammer.kind.model;
        }

        @Override public ResourceLocation getModelResource(JammerEntity jammer) {
            return VallaNor.id("geo/entity/" + name(jammer) + ".geo.json");
        }

        @Override public ResourceLocation getTextureResource(JammerEntity jammer) {
            return VallaNor.id("textures/entity/" + name(jammer) + ".png");
        }

        /**
         * The animation path ignores the wreck suffix, so intact and wrecked hulls load the same
         * animation file.
         */
        @Override public ResourceLocation getAnimationResource(JammerEntity jammer) {
            return VallaNor.id("animations/entity/" + jammer.kind.model + ".animation.json");
        }
    }
}
