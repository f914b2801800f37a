/*
 * Scripted screenshot sequence for the control tablet, driven once per tick by the caller's tick
 * count. It empties hotbar slot 0 and selects it, then hands over the tablet. It captures a frame
 * every other tick while the item settles in hand, then switches pitch, camera mode and time of
 * day between shots. At the end it restores slot 0 and sets the time back to 5000.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.registry.ModItems;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Screenshot run for the control tablet: its opening, first and third person views, the
 *  same at night, and the inventory screen. */
final class LaptopShots {
    /**
     * Copy of hotbar slot 0 from before the run, put back at tick 152.
     */
    private static ItemStack kept = ItemStack.EMPTY;

    private LaptopShots() {}

    static void tick(Minecraft mc, int ticks) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();
        if (ticks == 40) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // The slot is selected on both the client and server player, so the hand each side
            // shows is the emptied slot and then the tablet.
            mc.player.getInventory().selected = 0;
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                ServerLevel level = sp.serverLevel();
                level.setDayTime(5000);
                level.setWeatherParameters(6000, 0, false, false);
                // The slot is copied before it is cleared, so the restore later holds the original
                // stack.
                kept = sp.getInventory().getItem(0).copy();
                sp.getInventory().selected = 0;
                sp.getInventory().setItem(0, ItemStack.EMPTY);
                sp.teleportTo(level, sp.getX(), sp.getY(), sp.getZ(), 0, 50);
            });
        } else if (ticks == 56) {
            mc.player.setXRot(50);   // hand over the tablet; its opening is captured from tick 58
            server.execute(() -> server.getPlayerList().getPlayer(uuid).getInventory()
                    .setItem(0, new ItemStack(ModItems.CONTROL_TABLET.get())));
        } else if (ticks >= 58 && ticks <= 84 && ticks % 2 == 0) {
            // Frames are taken on even ticks 58 to 84, fourteen in all, numbered by (ticks - 58) /
            // 2; tick 70 gives laptop_open_06.
            grab(mc, String.format("laptop_open_%02d", (ticks - 58) / 2));
        } else if (ticks == 90) {
            mc.player.setXRot(0);
        } else if (ticks == 100) {
            grab(mc, "laptop_first_person");
            mc.player.setXRot(50);
        } else if (ticks == 106) {
            grab(mc, "laptop_first_person_down");
            mc.player.setXRot(10);
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        } else if (ticks == 114) {
            grab(mc, "laptop_third_front");
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        } else if (ticks == 120) {
            grab(mc, "laptop_third_back");
            mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            // 18000 is midnight; the third-person night shot comes 20 ticks later.
            server.execute(() -> server.getPlayerList().getPlayer(uuid).serverLevel().setDayTime(18000));
        } else if (ticks == 140) {
            grab(mc, "laptop_third_night");
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.player.setXRot(50);
        } else if (ticks == 146) {
            grab(mc, "laptop_first_night");
            // The inventory screen opens right after the night shot and is closed once its own
            // shot is taken.
            mc.setScreen(new InventoryScreen(mc.player));
        } else if (ticks == 152) {
            grab(mc, "laptop_inventory");
            mc.setScreen(null);
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                // The saved stack goes back into slot 0 and the time is reset to the 5000 set at
                // the start, not to its value before the run.
                sp.getInventory().setItem(0, kept);
                sp.serverLevel().setDayTime(5000);
            });
        } else if (ticks == 160) {
            mc.stop();
        }
    }

    private static void grab(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }
}
