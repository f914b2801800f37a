/*
 * Renders the Avenger with GeckoLib, choosing model and texture by whether the entity is a wreck.
 * render stores the texture and model name in fields before the superclass draws, because the
 * per-bone hook renderCubesOfBone gets no entity. That hook picks the baked model, the lit path or
 * GeckoLib's cubes according to the glowing flag. The nested Model sets bones each frame from
 * entity state: turret, launcher pods, round caps, wheel spin, steering and axles.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.AvengerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** The Avenger, and its wreck. */
public class AvengerRenderer extends GeoEntityRenderer<AvengerEntity> {
	/** Set on each render for the bone hook, which does not get the entity. */
	private ResourceLocation bakedTexture;
	private String bakedModel;
	/**
	 * True only during a lit pass; flipped by the lamp layer's callback and around the wreck glow
	 * layer's draw.
	 */
	private boolean glowing;

	public AvengerRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		shadowRadius = 1.6F;
		addRenderLayer(new LampLayers<>(this, on -> glowing = on));
		addRenderLayer(new MarkingLayer<>(this));
		addRenderLayer(new AutoGlowingGeoLayer<AvengerEntity>(this) {
			@Override
			public void render(PoseStack poseStack, AvengerEntity animatable, BakedGeoModel bakedModel,
					RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
					float partialTick, int packedLight, int packedOverlay) {
				// Only a wreck with a glow mask glows, drawn through the lit path.
				if (animatable.isWreck() && GlowMasks.lit(getTextureResource(animatable))) {
					// Raised before and lowered after this draw so renderCubesOfBone sends only
					// this pass through LampLayers.renderLit.
					AvengerRenderer.this.glowing = true;
					super.render(poseStack, animatable, bakedModel, renderType,
							bufferSource, buffer, partialTick, packedLight, packedOverlay);
					AvengerRenderer.this.glowing = false;
				}
			}
		});
	}

	@Override
	public void render(AvengerEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			MultiBufferSource bufferSource, int packedLight) {
		// Must be set before super.render, which calls renderCubesOfBone for each bone.
		bakedTexture = getTextureLocation(entity);
		bakedModel = AvengerRenderer.Model.name(entity);
		super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	/**
	 * When baked models are unavailable and no lit pass is running, GeckoLib draws the cubes with
	 * the supplied buffer and colour.
	 */
	@Override
	public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
			int packedOverlay, int colour) {
		// The baked model when there is one; glowing passes take the lit path.
		if (!glowing && BakedModels.available())
			BakedModels.drawBone(this, bakedModel, bone, poseStack, bakedTexture, packedLight);
		else
			if (glowing)
				LampLayers.renderLit(this, poseStack, bone, buffer, packedLight, packedOverlay, colour);
			else
				super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
	}

	@Override
	protected void applyRotations(AvengerEntity entity, PoseStack poseStack, float ageInTicks,
			float rotationYaw, float partialTick, float nativeScale) {
		// The heave lift comes first, then yaw, so the pitch and roll applied after it tilt about
		// the already yawed axes.
		poseStack.translate(0, entity.heaveOffset(partialTick), 0);
		// rotLerp takes the short way round, so a move from 359 to 1 degree turns 2 degrees rather
		// than 358.
		poseStack.mulPose(Axis.YP.rotationDegrees(180 - Mth.rotLerp(partialTick,
				entity.yRotO, entity.getYRot())));
		poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.pitchO, entity.pitch)));
		poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.rollO, entity.roll)));
	}

	static class Model extends GeoModel<AvengerEntity> {
		private static final ResourceLocation ANIMATIONS =
				VallaNor.id("animations/entity/avenger.animation.json");

		/** Model and texture share this name. */
		static String name(AvengerEntity entity) {
			return entity.isWreck() ? "avenger_wreck" : "avenger";
		}

		@Override
		public ResourceLocation getModelResource(AvengerEntity entity) {
			return VallaNor.id("geo/entity/" + name(entity) + ".geo.json");
		}

		@Override
		public ResourceLocation getTextureResource(AvengerEntity entity) {
			return VallaNor.id("textures/entity/" + name(entity) + ".png");
		}

		@Override
		public ResourceLocation getAnimationResource(AvengerEntity entity) {
			return ANIMATIONS;
		}

		@Override
		public void setCustomAnimations(AvengerEntity entity, long instanceId, AnimationState<AvengerEntity> state) {
			super.setCustomAnimations(entity, instanceId, state);
			// Set before the wreck check, so a wreck also shows or hides its camouflage net.
			getBone("camo_net").ifPresent(b -> b.setHidden(!entity.netShown()));
			if (entity.isWreck()) {
				// A wreck only tracks the matrices of its fx_ bones.
				for (GeoBone bone : getAnimationProcessor().getRegisteredBones())
					if (bone.getName().startsWith("fx_"))
						bone.setTrackingMatrices(true);
				return;
			}
			float pt = state.getPartialTick();

			// Turret yaw and launcher pitch, degrees to radians.
			getBone("turret").ifPresent(b -> b.setRotY(-entity.turretShown(pt)
					* Mth.DEG_TO_RAD));
			float e = Mth.lerp(pt, entity.launcherO, entity.launcher) * Mth.DEG_TO_RAD;
			getBone("pod_l").ifPresent(b -> b.setRotX(e));
			getBone("pod_r").ifPresent(b -> b.setRotX(e));

			// One cap comes off per fired round, in ORDER.
			int gone = AvengerEntity.MAX_AMMO - entity.ammo();
			for (int i = 0; i < AvengerEntity.ORDER.length; i++) {
				boolean fired = i < gone;
				getBone("cap_" + AvengerEntity.ORDER[i]).ifPresent(b -> b.setHidden(fired));
			}

			// Track travel divided by WHEEL_RADIUS gives the roll angle in radians; the two front
			// wheels turn with each other and the two rear wheels with each other, each side with
			// its own value.
			float left = (float) (-Mth.lerp(pt, entity.trackPosLO, entity.trackPosL) / AvengerEntity.WHEEL_RADIUS);
			float right = (float) (-Mth.lerp(pt, entity.trackPosRO, entity.trackPosR) / AvengerEntity.WHEEL_RADIUS);
			getBone("wheel_fl").ifPresent(b -> b.setRotX(left));
			getBone("wheel_rl").ifPresent(b -> b.setRotX(left));
			getBone("wheel_fr").ifPresent(b -> b.setRotX(right));
			getBone("wheel_rr").ifPresent(b -> b.setRotX(right));
			// Steering lock of 32 degrees.
			float steer = Mth.lerp(pt, entity.steerShownO, entity.steerShown) * AvengerEntity.LOCK * Mth.DEG_TO_RAD;
			getBone("steer_fl").ifPresent(b -> b.setRotY(steer));
			getBone("steer_fr").ifPresent(b -> b.setRotY(steer));
			// The steering wheel turns eight times as far as the road wheels.
			getBone("steering_wheel").ifPresent(b -> b.setRotY(steer * 8));

			// Each axle sits at the mean travel of its two wheels and tilts by their difference.
			String[] axles = {"axle_f", "axle_r"};
			for (int i = 0; i < axles.length; i++) {
				float l = Mth.lerp(pt, entity.wheelLO[i], entity.wheelL[i]);
				float r = Mth.lerp(pt, entity.wheelRO[i], entity.wheelR[i]);
				// The height difference is divided by 16 to go from pixels to blocks; e.g. l 4 and
				// r 0 give atan2(0.25, 1.825), about 7.8 degrees, with the axle raised by 2.
				float tilt = (float) Math.atan2((l - r) / 16F, 1.825);
				getBone(axles[i]).ifPresent(b -> {
					b.setPosY((l + r) / 2);
					b.setRotZ(-tilt);
				});
			}
		}
	}
}
