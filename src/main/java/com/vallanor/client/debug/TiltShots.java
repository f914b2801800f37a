/*
 * Scripts third-person screenshots of a player riding a Skynex: upright, with its suspension
 * rolled one way, and then rolled the other way from behind and from the front. Each step runs at
 * a fixed value of the tick counter, and server changes are queued through execute on the
 * integrated server. Static fields keep the spawned vehicle and the player's starting position
 * between the spawn step and the cleanup step.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.registry.ModEntities;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Screenshots a boarded Skynex level, then rolled by its suspension. */
final class TiltShots {

	private static SkynexEntity skynex;
	private static Vec3 start;

	private TiltShots() {
	}

	static void tick(Minecraft mc, int ticks) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID uuid = mc.player.getUUID();
		if (ticks == 40) {
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			server.execute(() -> {
				ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
				ServerLevel level = sp.serverLevel();
				level.setDayTime(6000);
				level.setWeatherParameters(6000, 0, false, false);
				start = sp.position();
				// place it on the surface about fourteen blocks north of the player
				double x = Math.floor(start.x) + 0.5;
				// Example: a start z of 3.2 gives 3 - 14.5 = -11.5, the centre of block -12, as x
				// + 0.5 centres the other axis.
				double z = Math.floor(start.z) - 14.5;
				// Top of the column ignoring leaves, so the vehicle sits on the ground rather than
				// in a canopy.
				int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
				skynex = ModEntities.SKYNEX.get().create(level);
				skynex.moveTo(x, h, z, 180, 0);
				level.addFreshEntity(skynex);
				skynex.board(sp, 1);
			});
		} else if (ticks == 70) {
			// Yaw 140 and pitch 30 are set again before each later shot, so every capture uses the
			// same camera angle.
			mc.player.setYRot(140);
			mc.player.setXRot(30);
		} else if (ticks == 80) {
			grab(mc, "tilt_level");
		} else if (ticks > 80 && ticks < 100) {
			// Queued on every tick from 81 to 99, so the 40 degree roll is reapplied on the server
			// right up to the tick-98 capture.
			server.execute(() -> skynex.suspension.setRoll(Math.toRadians(40)));
			if (ticks == 96) {
				mc.player.setYRot(140);
				mc.player.setXRot(30);
			} else if (ticks == 98)
				grab(mc, "tilt_leaning");
		} else if (ticks == 100) {
			// Set once, leaving thirty ticks before the tick-130 capture.
			server.execute(() -> skynex.suspension.setRoll(Math.toRadians(-50)));
		} else if (ticks == 130) {
			mc.player.setYRot(140);
			mc.player.setXRot(30);
			grab(mc, "tilt_over");
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
		} else if (ticks == 140) {
			grab(mc, "tilt_over_front");
			VallaNor.LOGGER.info("UI screenshot: rider still aboard {}", mc.player.getVehicle());
			server.execute(() -> {
				ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
				sp.stopRiding();
				skynex.discard();
				// Returns the player to the stored start position with pitch 0, after the vehicle
				// is dismounted and removed.
				sp.teleportTo(sp.serverLevel(), start.x, start.y, start.z, sp.getYRot(), 0);
			});
		} else if (ticks == 150) {
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			// The first-person view is restored before the client stops.
			mc.stop();
		}
	}

	private static void grab(Minecraft mc, String name) {
		// Saves name.png in the game directory from the main render target and logs the resulting
		// message.
		Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
				msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
	}
}
