/*
 * Runs a scripted Orion strike on the integrated server and client, choosing one step from the
 * tick count passed in by the caller. Server steps are queued with server.execute and look the
 * player up by UUID on the server thread. Client steps read mc.level and the open screen. The
 * steps share orionId, which the tick 40 task sets. Later steps find the Orion by that id, so they
 * depend on that spawn having run: camera at 60, course map from 140, strike map from 166,
 * banderol tracking from 182 to 320, cleanup at 330 and shutdown at 350.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.client.OrionCameraView;
import com.vallanor.client.OrionStrikeScreen;
import com.vallanor.entity.BanderolEntity;
import com.vallanor.entity.OrionEntity;
import com.vallanor.mission.OrionCamera;
import com.vallanor.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * Debug: flies a scripted Orion strike tick by tick, sets a course and a strike on the map
 * screen, follows a dropped banderol with the camera, logs the state and takes screenshots.
 */
final class OrionStrikeShots {
    /**
     * Stays -1 until the tick 40 server task stores the spawned Orion's id. The same id is then
     * looked up in both the server level and the client level.
     */
    private static int orionId = -1;

    private OrionStrikeShots() {
    }

    /**
     * The else-if chain lets at most one branch run per call, so a tick that matches an earlier
     * range never reaches a later branch.
     */
    static void tick(Minecraft mc, int ticks) {
        var server = mc.getSingleplayerServer();
        // The UUID is captured so each server task can resolve its own ServerPlayer rather than
        // touching the client player.
        var uuid = mc.player.getUUID();
        // Move the player 300 blocks east onto the ground, facing east
        if (ticks == 20) {
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                int x = sp.getBlockX() + 300, z = sp.getBlockZ();
                // Loads the target chunk before the heightmap query so the height comes from
                // generated terrain.
                sp.serverLevel().getChunk(x >> 4, z >> 4);
                int y = sp.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                // A yaw of -90 faces +X (east) and a pitch of 0 is level, so the look vector read
                // at tick 40 is horizontal.
                sp.teleportTo(sp.serverLevel(), x + 0.5, y, z + 0.5, -90f, 0f);
            });
        } else if (ticks == 40) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // Noon; an Orion 70 blocks overhead with two banderols, launched along the view
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                sp.serverLevel().setDayTime(6000);
                // Dropping Y and normalizing gives a unit ground direction; facing east it is
                // (1,0,0).
                Vec3 flow = sp.getLookAngle().multiply(1, 0, 1).normalize();
                Vec3 spot = sp.position().add(0, 70, 0);
                var orion = ModEntities.ORION.get().create(sp.serverLevel());
                // radians to degrees
                orion.moveTo(spot.x, spot.y, spot.z,
                    (float) (Mth.atan2(-flow.x, flow.z) * 57.2957763671875), 0f);
                sp.serverLevel().addFreshEntity(orion);
                orion.hangBanderol();
                orion.hangBanderol();
                // The target sits 4000 blocks along flow at the launch altitude; facing east, that
                // is spot.x + 4000.
                orion.launch(List.of(), spot.add(flow.scale(4000)), 120, uuid);
                VallaNor.LOGGER.info("STRIKE hung {}", orion.carriedCount());
                // The id is stored only after the spawn and the launch, just before the task ends.
                orionId = orion.getId();
            });
        } else if (ticks == 60) {
            // Put the camera into the Orion
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                OrionCamera.watch(sp, (OrionEntity) sp.serverLevel().getEntity(orionId));
            });
            OrionCameraView.request(orionId);
        } else if (ticks > 60 && ticks < 140 && ticks % 5 == 0) {
            int t = ticks;
            server.execute(() -> {
                var orion = server.getPlayerList().getPlayer(uuid).serverLevel().getEntity(orionId);
                // Prints "none" when the id no longer resolves to an OrionEntity, for example once
                // the Orion has been removed.
                VallaNor.LOGGER.info("STRIKE server t{} {}", t, orion instanceof OrionEntity o
                    ? o.getState() + " at " + o.blockPosition().toShortString() + " v "
                        + String.format("%.2f", o.getDeltaMovement().length())
                        + " removed " + o.getRemovalReason() : "none");
            });
        } else if (ticks == 70 || ticks == 139 || ticks == 165) {
            var orion = mc.level.getEntity(orionId);
            VallaNor.LOGGER.info("STRIKE t{} orion {} camera {} screen {} active {}", ticks,
                orion instanceof OrionEntity o
                    ? o.getState() + " " + o.carriedCount() + " y " + Math.round(o.getY()) : "none",
                mc.getCameraEntity().getClass().getSimpleName(),
                mc.screen == null ? null : mc.screen.getClass().getSimpleName(),
                OrionCameraView.active());
        } else if (ticks == 140) {
            // Course map: two course fixes with the tool, then one without it
            if (mc.level.getEntity(orionId) instanceof OrionEntity o) {
                var map = new OrionStrikeScreen(o);
                mc.setScreen(map);
                // Opening the map with select(false) here and select(true) at tick 166 is the only
                // difference in how the two maps are set up.
                map.select(false);
                map.useTool(true);
                // Marks a point 300 blocks ahead of the Orion and 250 blocks to its right.
                map.mark(ahead(o, 300, 250));
                map.mark(ahead(o, 650, -150));
                map.useTool(false);
                map.mark(ahead(o, 950, 0));
            }
        } else if (ticks == 150) {
            grab(mc, "map_course");
        } else if (ticks == 154) {
            // Enter is pressed 4 ticks after the screenshot so the image shows the marked map
            // before it is confirmed. The null check covers a screen that has already closed.
            if (mc.screen != null) mc.screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        } else if (ticks == 160) {
            server.execute(() -> {
                var orion = server.getPlayerList().getPlayer(uuid).serverLevel().getEntity(orionId);
                VallaNor.LOGGER.info("STRIKE course: {}", orion instanceof OrionEntity o
                    ? o.getState() + " now for " + o.target() : "none");
            });
        } else if (ticks == 166) {
            // Strike map: a single fix straight ahead
            if (mc.level.getEntity(orionId) instanceof OrionEntity o) {
                var map = new OrionStrikeScreen(o);
                mc.setScreen(map);
                map.select(true);
                map.mark(ahead(o, 700, 0));
            }
        } else if (ticks == 176) {
            grab(mc, "strike_map");
        } else if (ticks == 180) {
            if (mc.screen != null) mc.screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
        } else if (ticks > 181 && ticks <= 320) {
            follow(mc, ticks);
        } else if (ticks == 330) {
            // Leave the camera and remove the Orion, its passengers and the banderols around
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                OrionCamera.leave(sp);
                var e = sp.serverLevel().getEntity(orionId);
                if (e != null) {
                    // Passengers are discarded one by one before the Orion itself.
                    e.getPassengers().forEach(Entity::discard);
                    e.discard();
                }
                // Clears every banderol within 3000 blocks horizontally and 400 vertically of the
                // player.
                sp.serverLevel().getEntitiesOfClass(BanderolEntity.class,
                    sp.getBoundingBox().inflate(3000, 400, 3000)).forEach(Entity::discard);
            });
        } else if (ticks == 350) {
            // Shuts the client down 20 ticks after the cleanup task is queued.
            mc.stop();
        }
    }

    /**
     * Builds a ground point from offsets relative to the Orion's heading. Only X and Z are kept,
     * because Y is fixed at 0.
     */
    private static BlockPos ahead(OrionEntity orion, double forward, double right) {
        Vec3 f = orion.forward().multiply(1, 0, 1).normalize();
        // Rotates the heading a quarter turn: f = (1,0,0) gives r = (0,0,1), which is south, to
        // the right when facing east.
        Vec3 r = new Vec3(-f.z, 0, f.x);
        Vec3 p = orion.position().add(f.scale(forward)).add(r.scale(right));
        return BlockPos.containing(p.x, 0, p.z);
    }

    private static void follow(Minecraft mc, int ticks) {
        BanderolEntity banderol = null;
        // The last matching banderol in iteration order wins when several are in flight within 400
        // blocks of the camera.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof BanderolEntity b && !b.isPassenger() && b.isFlying()
                && b.distanceTo(mc.getCameraEntity()) < 400) banderol = b;
        }
        // With no free-flying banderol, the tick does no aiming, logging or screenshot.
        if (banderol == null) return;
        var orion = mc.level.getEntity(orionId);
        // Aim the camera view at the falling banderol and set its zoom
        try {
            // The fields are private statics, so reflection writes them with a null target. A
            // renamed field fails with IllegalStateException.
            var aim = OrionCameraView.class.getDeclaredField("aim");
            aim.setAccessible(true);
            aim.set(null, banderol.position().add(0, 0.5, 0));
            var zoom = OrionCameraView.class.getDeclaredField("zoom");
            zoom.setAccessible(true);
            // Zoom is 2 for ticks 182 to 215 and 1 from tick 216 on.
            zoom.set(null, ticks < 216 ? 2 : 1);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The third value is the height of the Orion above the banderol, or "-" when the Orion is
        // missing from the client level.
        VallaNor.LOGGER.info("STRIKE t{} {} y {} below the Orion {} speed {} pitch {}", ticks,
            banderol.getState(), Math.round(banderol.getY()),
            orion == null ? "-" : Math.round(orion.getY() - banderol.getY()),
            String.format("%.2f", banderol.getDeltaMovement().length()),
            Math.round(banderol.getXRot()));
        // These screenshots are taken only if a banderol was found on that same tick.
        if (ticks == 186 || ticks == 194 || ticks == 202 || ticks == 212 || ticks == 246) {
            grab(mc, "strike_" + ticks);
        }
    }

    /** Saves a screenshot of the main render target in the game directory. */
    private static void grab(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
            msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }
}
