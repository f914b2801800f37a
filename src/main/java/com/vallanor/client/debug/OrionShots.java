/*
 * Photographs an Orion drone with banderols from five viewpoints. At tick 40 it sets daytime, lays
 * a 15 by 15 barrier platform 12 blocks ahead of the player and 30 above the terrain, spawns the
 * drone on it facing the player's yaw, and calls hangBanderol twice. From tick 60 each 30-tick
 * slot moves the camera at its start and photographs 20 ticks later, so the shots land at ticks
 * 80, 110, 140, 170 and 200. The drone and its passengers are removed at 210, and the client stops
 * at 220.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.entity.OrionEntity;
import com.vallanor.registry.ModEntities;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Screenshot run for the Orion drone with banderols hung: five camera views
 * around the drone, each aimed at its tail.
 */
final class OrionShots {

    /** The drone's own frame: right, up, forward. */
    private static final double[][] VIEWS = {
            {0, 1.1, -6},
            {-3, 1.5, -5},
            {4.5, 0.8, -2.3},
            {2.5, 6, -6},
            {-2.5, 0.25, -4.2},
    };
    /**
     * Indexed in step with VIEWS to name each screenshot.
     */
    private static final String[] NAMES = {"rear", "rear_left", "side", "above", "under"};
    /** The point in the drone's frame that every camera aims at. */
    private static final Vec3 TAIL = new Vec3(0, 0.75, -2.3);

    /**
     * Set by the setup task; frame reads it in later server tasks, so no view may run before tick
     * 40.
     */
    private static OrionEntity orion;

    private OrionShots() {}

    static void tick(Minecraft mc, int ticks) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        if (ticks == 40) {
            mc.options.hideGui = true;
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                sp.serverLevel().setDayTime(6000);
                // Dropping y before normalising keeps the spot 12 blocks away horizontally,
                // whatever the pitch.
                Vec3 at = sp.position().add(sp.getLookAngle()
                        .multiply(1, 0, 1).normalize().scale(12));
                int ground = sp.serverLevel().getHeight(
                        Heightmap.Types.MOTION_BLOCKING, Mth.floor(at.x), Mth.floor(at.z)) + 30;
                // For a heightmap top of 70 the drone stands at 100; the cap at 250 holds it below
                // that height.
                ground = Math.min(ground, 250);
                // barrier platform under the drone
                for (int dx = -7; dx <= 7; dx++)
                    for (int dz = -7; dz <= 7; dz++)
                        sp.serverLevel().setBlockAndUpdate(BlockPos.containing(at.x + dx, ground - 1, at.z + dz),
                                Blocks.BARRIER.defaultBlockState());
                orion = ModEntities.ORION.get().create(sp.serverLevel());
                orion.moveTo(at.x, ground, at.z, sp.getYRot(), 0);
                sp.serverLevel().addFreshEntity(orion);
                orion.hangBanderol();
                orion.hangBanderol();
            });
        }
        // Integer division rounds toward zero, so ticks 31 to 59 also give view 0, which is why
        // each branch also checks ticks >= 60.
        int view = (ticks - 60) / 30;
        if (ticks >= 60 && view < VIEWS.length && (ticks - 60) % 30 == 0) {
            double[] v = VIEWS[view];
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                Vec3 eye = frame(v[0], v[1], v[2]);
                Vec3 look = frame(TAIL.x, TAIL.y, TAIL.z).subtract(eye);
                float yaw = (float) (Mth.atan2(-look.x, look.z) * Mth.RAD_TO_DEG);
                float pitch = (float) (-Mth.atan2(look.y, Math.hypot(look.x, look.z)) * Mth.RAD_TO_DEG);
                // Eye height is subtracted so the camera eye, not the feet, lands on the computed
                // point.
                sp.teleportTo(sp.serverLevel(), eye.x, eye.y - sp.getEyeHeight(), eye.z, yaw, pitch);
            });
        } else if (ticks >= 60 && view < VIEWS.length && (ticks - 60) % 30 == 20) {
            String name = "orion_" + NAMES[view];
            Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                    msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 60 + VIEWS.length * 30 + 10) {
            // Passengers are discarded before the drone itself.
            server.execute(() -> { orion.getPassengers().forEach(Entity::discard); orion.discard(); });
        } else if (ticks == 60 + VIEWS.length * 30 + 20) {
            mc.stop();
        }
    }

    /** A point in the drone's own coordinates: right, up, forward. */
    private static Vec3 frame(double right, double up, double forward) {
        // Yaw in degrees becomes radians. At yaw 0, forward is +z and right is -x, so the view {0,
        // 1.1, -6} sits 6 blocks toward -z and 1.1 up.
        float yaw = orion.getYRot() * (float) (Math.PI / 180);
        Vec3 f = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 r = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        return orion.position().add(r.scale(right)).add(0, up, 0).add(f.scale(forward));
    }
}
