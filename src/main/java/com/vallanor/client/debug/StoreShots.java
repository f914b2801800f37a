/*
 * Scripts a single screenshot of a stocked container's store window, acting only when the tick
 * counter passed to tick equals one of four values. Spawning, stocking and opening run on the
 * integrated server through execute, while the capture, the close and the stop run on the client.
 * The static field carries the spawned entity from the spawn step to the discard step, so the
 * steps depend on that order.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.entity.ContainerEntity;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Spawns a stocked container in front of the player, opens it and screenshots its store window. */
final class StoreShots {

	private static ContainerEntity store;

	private StoreShots() {
	}

	static void tick(Minecraft mc, int ticks) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID uuid = mc.player.getUUID();
		if (ticks == 40) {
			server.execute(() -> {
				ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
				// Zeroing the vertical part of the look vector and normalizing it gives a unit
				// horizontal direction, so the container lands five blocks ahead at the player's
				// feet height.
				Vec3 at = sp.position().add(sp.getLookAngle().multiply(1, 0, 1).normalize().scale(5));
				store = ModEntities.CONTAINER_CAMO.get().create(sp.serverLevel());
				store.moveTo(at.x, sp.getY(), at.z, sp.getYRot(), 0);
				sp.serverLevel().addFreshEntity(store);
				store.store().setItem(0, new ItemStack(ModItems.AMMO_CRATE.get(), 64));
				store.store().setItem(1, new ItemStack(ModItems.AMMO_CRATE.get(), 21));
				store.setRange(768);
				// Opening it as that player makes the store window appear on the client before the
				// capture at tick 60.
				store.interact(sp, InteractionHand.MAIN_HAND);
			});
		} else if (ticks == 60) {
			Screenshot.grab(mc.gameDirectory, "store_window.png", mc.getMainRenderTarget(),
					msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
			// Logs the open screen's simple class name, or null, showing what the capture caught.
			VallaNor.LOGGER.info("UI screenshot: the screen open is {}",
					mc.screen == null ? null : mc.screen.getClass().getSimpleName());
		} else if (ticks == 70) {
			mc.player.closeContainer();
			// The entity lives in the server level, so it is removed on the server thread.
			server.execute(() -> store.discard());
		} else if (ticks == 80) {
			mc.stop();
		}
	}
}
