package com.vallanor.client;

import com.vallanor.entity.SkynexEntity;

import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.state.BoneSnapshot;
import software.bernie.geckolib.cache.object.GeoBone;

/** The Skynex rig: barrel recoil, turret yaw and gun pitch, depending on the stance. */
class SkynexModel extends WheeledRenderer.Model<SkynexEntity> {

    SkynexModel() {
        super(e -> "skynex", "skynex", WheeledRenderer.Rig.numbered(3));
    }

    @Override
    public void setCustomAnimations(SkynexEntity e, long id, AnimationState<SkynexEntity> s) {
        super.setCustomAnimations(e, id, s);
        if (e.isWreck()) return;
        SkynexEntity.Stance stance = e.stance();
        boolean aimed = stance == SkynexEntity.Stance.DEPLOYED || stance == SkynexEntity.Stance.RETURNING;

        // the barrel only moves while it is out: otherwise it sits where the model put it, whatever
        // recoil was left over
        getBone("barrel").ifPresent(b -> b.setPosZ(aimed
                ? e.recoil * 0.8f
                : b.getInitialSnapshot().getOffsetZ()));
        if (stance == SkynexEntity.Stance.STOWED) {
            getBone("turret").ifPresent(SkynexModel::rest);
            getBone("gun").ifPresent(SkynexModel::rest);
            return;
        }
        if (!aimed) return;

        // hull heading plus turret heading, and gun pitch, laid onto the hull
        float pt = s.getPartialTick();
        float[] laid = e.laidOnHull(
                Mth.rotLerp(pt, e.yRotO, e.getYRot()) + Mth.rotLerp(pt, e.turretO, e.turret),
                Mth.lerp(pt, e.gunO, e.gun));
        getBone("turret").ifPresent(b -> b.setRotY(-laid[0] * Mth.DEG_TO_RAD));
        getBone("gun").ifPresent(b -> b.setRotX(laid[1] * Mth.DEG_TO_RAD));
    }

    /**
     * Puts a bone back to its initial pose; the turret and gun are only rotated when set to
     * something, so a deployed aim would otherwise stick.
     */
    private static void rest(GeoBone b) {
        BoneSnapshot s = b.getInitialSnapshot();
        b.setRotX(s.getRotX());
        b.setRotY(s.getRotY());
        b.setRotZ(s.getRotZ());
        b.setPosX(s.getOffsetX());
        b.setPosY(s.getOffsetY());
        b.setPosZ(s.getOffsetZ());
    }
}
