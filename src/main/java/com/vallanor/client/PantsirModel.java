/*
 * Poses the Pantsir model each frame from entity state, on top of the base wheeled-vehicle
 * animation. It hides the caps of fired tubes and pushes the barrels back by the recoil value.
 * When the system is deployed or returning, it lays the turret, launcher and tracking radar on the
 * entity's aim; otherwise it returns those bones to their initial pose.
 */
package com.vallanor.client;

import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.SkynexEntity;

import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;

class PantsirModel extends WheeledRenderer.Model<PantsirEntity> {
    PantsirModel() {
        super(e -> "pantsir", "pantsir",
                WheeledRenderer.Rig.numbered(4));
    }

    @Override
    public void setCustomAnimations(PantsirEntity entity, long id, AnimationState<PantsirEntity> state) {
        // The base animation runs first, and everything below overrides its bones.
        super.setCustomAnimations(entity, id, state);
        if (entity.isWreck()) return; // wrecks keep their modelled pose
        // Fired tubes hide their cap.
        for (int i = 0; i < PantsirEntity.MISSILES; i++) {
            // A per-iteration copy, so the lambda captures a fixed value.
            int n = i;
            boolean gone = entity.fired(n);
            getBone("cap_" + n).ifPresent(b -> b.setHidden(gone));
        }
        // Barrels recoil along Z while the system is engaging.
        var stance = entity.stance();
        boolean engaging = stance == SkynexEntity.Stance.DEPLOYED
                || stance == SkynexEntity.Stance.RETURNING;
        // Zero outside an engagement, which also puts the barrels back.
        float kick = engaging ? entity.recoil * 0.8f : 0;
        for (int i = 0; i < 4; i++) {
            int n = i;
            getBone("barrel_" + n).ifPresent(b -> b.setPosZ(kick));
        }
        if (!engaging) {
            // Out of action the turret returns to its initial pose.
            getBone("turret").ifPresent(PantsirModel::rest);
            // Only a stowed system also rests the launcher and tracking radar.
            if (stance == SkynexEntity.Stance.STOWED)
                for (var name : new String[] { "launcher", "track_radar" })
                    getBone(name).ifPresent(PantsirModel::rest);
            return;
        }
        float pt = state.getPartialTick();
        // Interpolated hull yaw plus turret yaw; rotLerp wraps the angles so the turret does not
        // spin the long way round.
        float render = Mth.rotLerp(pt, entity.yRotO, entity.getYRot()) + Mth.rotLerp(pt, entity.turretO, entity.turret);
        // Index 0 drives turret yaw, negated, and index 1 drives the pitch of the launcher and
        // radar, both converted from degrees to radians.
        var laid = entity.laidOnHull(render, Mth.lerp(pt, entity.gunO, entity.gun));
        getBone("turret").ifPresent(b -> b.setRotY(-laid[0] * Mth.DEG_TO_RAD));
        getBone("launcher").ifPresent(b -> b.setRotX(laid[1] * Mth.DEG_TO_RAD));
        getBone("track_radar").ifPresent(b -> b.setRotX(laid[1] * Mth.DEG_TO_RAD));
    }

    /**
     * Copies the bone's initial rotation and offset back, undoing any earlier frame's pose.
     */
    private static void rest(GeoBone bone) {
        BoneSnapshot s = bone.getInitialSnapshot();
        bone.setRotX(s.getRotX());
        bone.setRotY(s.getRotY());
        bone.setRotZ(s.getRotZ());
        bone.setPosX(s.getOffsetX());
        bone.setPosY(s.getOffsetY());
        bone.setPosZ(s.getOffsetZ());
    }
}
