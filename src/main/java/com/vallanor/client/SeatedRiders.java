package com.vallanor.client;

import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.Su24mEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

/// Poses players riding ground vehicles and the Su-24M at their seats, tilted with the hull.
public final class SeatedRiders {
    /// Farthest the head turns from the seat's heading, in degrees.
    private static final float NECK = 80;

    private SeatedRiders() { }

    /// Lift above the vehicle's riding position, in blocks.
    private static final double DROP = 0.15;
    /// True while the level's entities are drawn, so other renders of the player are left alone.
    private static boolean inWorld;
    /// The rider whose rotations were replaced for this render; restored after it.
    private static Player turned;
    private static float bodyRot, bodyRotO, head, headO;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, e -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) inWorld = true;
            else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) inWorld = false;
        });
        // Runs after the other listeners of the player render.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SeatedRiders::seat);
        // Restores the rotations and drops the pose pushed for the seat.
        NeoForge.EVENT_BUS.addListener(RenderPlayerEvent.Post.class, e -> {
            Player p = e.getEntity();
            if (turned != p) return;
            turned = null;
            p.yBodyRot = bodyRot; p.yBodyRotO = bodyRotO; p.yHeadRot = head; p.yHeadRotO = headO;
            e.getPoseStack().popPose();
        });
    }

    /// Moves a vehicle's rider onto its seen seat, tilted with the hull and facing the seat's way.
    private static void seat(RenderPlayerEvent.Pre e) {
        Player p = e.getEntity();
        if (inWorld && p.getVehicle() instanceof Su24mEntity jet) { seatInJet(e, p, jet); return; }
        if (!inWorld || !(p.getVehicle() instanceof com.vallanor.entity.GroundVehicle v)) return;
        var seat = v.seenSeat(p);
        if (seat == null) { e.setCanceled(true); return; } // no seen seat: the rider is not drawn
        Vec3 hip = v.onHull(seat.hip().x, seat.hip().y, seat.hip().z);
        Vec3 carried = v.getPassengerRidingPosition(p).subtract(v.position()).add(0, DROP, 0);
        Vec3 d = hip.subtract(carried);
        var pose = e.getPoseStack();
        pose.pushPose();
        pose.translate(d.x, d.y, d.z);
        // Tilt and scale about the rider's attachment point.
        double lift = DROP + p.getVehicleAttachmentPoint(v).y;
        pose.translate(0, lift, 0);
        pose.mulPose(tilt(v));
        if (seat.scale() != 1) pose.scale(seat.scale(), seat.scale(), seat.scale());
        pose.translate(0, -lift, 0);
        float facing = Mth.rotLerp(e.getPartialTick(), v.yRotO, v.getYRot()) + seat.turn();
        float body = Mth.clamp(Mth.wrapDegrees(
            Mth.rotLerp(e.getPartialTick(), p.yHeadRotO, p.yHeadRot) - facing), -NECK, NECK);
        turned = p;
        bodyRot = p.yBodyRot; bodyRotO = p.yBodyRotO; head = p.yHeadRot; headO = p.yHeadRotO;
        p.yBodyRotO = p.yBodyRot = facing;
        p.yHeadRotO = p.yHeadRot = facing + body;
    }

    /// Seats a crew member in the jet's cockpit, turned with the jet's attitude and drawn at
    /// reduced scale.
    private static void seatInJet(RenderPlayerEvent.Pre e, Player p, Su24mEntity jet) {
        if (jet.isWreck()) { e.setCanceled(true); return; } // a wrecked jet's crew is not drawn
        float pt = e.getPartialTick();
        // Seat index: the players ahead of this one among the passengers.
        int seat = 0;
        for (Entity crew : jet.getPassengers()) { if (crew == p) break; if (crew instanceof Player) seat++; }
        var axes = jetAxes(jet, pt);
        Vec3 hip = JET_HIPS[Math.min(seat, JET_HIPS.length - 1)];
        float yaw = Mth.rotLerp(pt, jet.yRotO, jet.getYRot());
        // The hip along the jet's axes, about a pivot 39/16 above its origin.
        Vec3 field = jet.getPosition(pt).add(0, 39F / 16, 0)
            .add(axes[0].scale(hip.x))
            .add(axes[1].scale(hip.y - 39F / 16))
            .add(axes[2].scale(hip.z));
        double lift = DROP + p.getVehicleAttachmentPoint(jet).y;
        Vec3 at = p.getPosition(pt).add(0, lift, 0);
        Vec3 d = field.subtract(at);
        var pose = e.getPoseStack();
        pose.pushPose();
        pose.translate(d.x, d.y, d.z);
        pose.translate(0, lift, 0);
        pose.mulPose(tilt(axes, yaw));
        pose.scale(0.58F, 0.58F, 0.58F);
        pose.translate(0, -lift, 0);
        float head = Mth.rotLerp(pt, p.yHeadRotO, p.yHeadRot);
        float look = Mth.clamp(Mth.wrapDegrees(head - yaw), -NECK, NECK);
        turned = p;
        bodyRot = p.yBodyRot; bodyRotO = p.yBodyRotO; SeatedRiders.head = p.yHeadRot; headO = p.yHeadRotO;
        p.yBodyRotO = p.yBodyRot = yaw;
        p.yHeadRotO = p.yHeadRot = yaw + look;
    }

    /// Hip positions of the jet's two seats in the jet's frame, in blocks; further crew share the last.
    private static final Vec3[] JET_HIPS = { new Vec3(-9.7 / 32, 81.8 / 32, 164.4 / 32), new Vec3(9.7 / 32, 81.8 / 32, 164.4 / 32) };

    /// The jet's right, up and forward axes at the partial tick.
    private static Vec3[] jetAxes(Su24mEntity jet, float pt) {
        float yaw = Mth.rotLerp(pt, jet.yRotO, jet.getYRot()) * Mth.DEG_TO_RAD;
        float roll = Mth.lerp(pt, jet.rollShownO, jet.rollShown) * Mth.DEG_TO_RAD;
        float pitch = Mth.lerp(pt, jet.xRotO, jet.getXRot());
        Vec3 forward = Vec3.directionFromRotation(pitch, Mth.rotLerp(pt, jet.yRotO, jet.getYRot()));
        Vec3 right0 = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 upHull = right0.cross(forward);
        // Right and up turned by the roll.
        Vec3 right = right0.scale(Mth.cos(roll)).subtract(upHull.scale(Mth.sin(roll)));
        Vec3 up = upHull.scale(Mth.cos(roll)).add(right0.scale(Mth.sin(roll)));
        return new Vec3[] { right, up, forward };
    }
    /// The hull's tilt against its level heading, from the hull's unit axes.
    private static Quaternionf tilt(GroundVehicle v) {
        Vec3 o = v.onHull(0, 0, 0);
        return tilt(new Vec3[] { v.onHull(1, 0, 0).subtract(o), v.onHull(0, 1, 0).subtract(o),
            v.onHull(0, 0, 1).subtract(o) }, v.getYRot());
    }

    private static Quaternionf tilt(Vec3[] fitted, float heading) {
        Vec3 d = Vec3.directionFromRotation(0, heading);
        Vec3[] level = { new Vec3(-d.z, 0, d.x), new Vec3(0, 1, 0), d };
        Matrix3f m = new Matrix3f();
        // The fitted axes times the transpose of the level ones: turns the level frame onto the fitted one.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) {
                double s = 0;
                for (int k = 0; k < 3; k++) s += axis(fitted[k], i) * axis(level[k], j);
                m.set(j, i, (float) s);
            }
        return new Quaternionf().setFromNormalized(m);
    }

    private static double axis(Vec3 v, int i) { return i == 0 ? v.x : i == 1 ? v.y : v.z; }
}
