/*
 * Scripted screenshot sequence for the placement ghost, driven once per tick by the caller's tick
 * count. It builds a floor, puts containers in the player's hand and sets ghost turns on the
 * client with BuildingGhost.debugTurn. Walls and items are changed through server.execute, and a
 * real placement is made with a simulated use-key click. The last steps remove what was placed,
 * restore the held item and position, and stop the client.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.client.BuildingGhost;
import com.vallanor.entity.Building;
import com.vallanor.registry.ModItems;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Screenshot run for the placement ghost of the camo container: turned, blocked by a wall,
 *  and set up. */
final class GhostShots {
    /**
     * Half-width of the floor, a 27 by 27 square; cleanup searches HALF + 8 blocks around the site
     * so it covers the whole floor.
     */
    private static final int HALF = 13;
    private static Vec3 start;
    private static Vec3 site;
    /**
     * Copy of the main-hand item from before the run, put back during cleanup.
     */
    private static ItemStack held = ItemStack.EMPTY;

    private GhostShots() {}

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
                site = new Vec3(Mth.floor(start.x) + 0.5, Mth.floor(start.y) + 30,
                        Mth.floor(start.z) - 12 + 0.5);
                floor(level, true);
                // The item is copied before the hand is replaced, so the later restore does not
                // depend on the stack that is swapped out.
                held = sp.getMainHandItem().copy();
                sp.setItemInHand(InteractionHand.MAIN_HAND,
                        new ItemStack(ModItems.CONTAINER_CAMO.get()));
                // Facing the site, tilted down so the ghost has a surface to land on.
                sp.teleportTo(level, site.x, site.y, site.z + 9, 180, 42);
            });
        } else if (ticks == 75) {
            grab(mc, "ghost_container");
            // debugTurn runs on the client at once with no server task, and the grab comes before
            // it, so the turned ghost shows in the next shot, 10 ticks later.
            BuildingGhost.debugTurn(67);
        } else if (ticks == 85) {
            grab(mc, "ghost_container_67");
            // The wall is built after the turned shot; the next grab, 10 ticks on, shows the ghost
            // with the wall in place.
            server.execute(() -> wall(server.getPlayerList().getPlayer(uuid).serverLevel(), true));
        } else if (ticks == 95) {
            grab(mc, "ghost_blocked");
            // Clear the wall and hand over two containers for the placement below.
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                wall(sp.serverLevel(), false);
                // A fresh stack of two replaces the hand item, so one container remains after the
                // click at tick 105.
                sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONTAINER_CAMO.get(), 2));
            });
            BuildingGhost.debugTurn(30);
        } else if (ticks == 105) {
            grab(mc, "ghost_container_30");
            // Place one, turned 30°.
            KeyMapping.click(mc.options.keyUse.getKey());
        } else if (ticks == 115) {
            // By this tick the click has had 10 ticks to place the container; the hand is emptied
            // and the camera moved above and to the side.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // View the placed container from above.
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                sp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                sp.teleportTo(sp.serverLevel(), site.x + 6, site.y + 6, site.z + 10,
                        155, 35);
            });
        } else if (ticks == 125) {
            grab(mc, "ghost_container_set_up");
            // Log and remove what was set up, then restore the player.
            BuildingGhost.debugTurn(0);
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                ServerLevel level = sp.serverLevel();
                // Every Building entity within 21 blocks of the site is logged with its type and
                // yaw, then discarded, so the turn that was actually applied can be checked.
                level.getEntitiesOfClass(Entity.class,
                        new AABB(site, site).inflate(HALF + 8),
                        e -> e instanceof Building)
                        .forEach(e -> {
                            VallaNor.LOGGER.info(
                                    "UI screenshot: set up {} turned {}",
                                    e.getType().toShortString(), e.getYRot());
                            e.discard();
                        });
                floor(level, false);
                // The saved copy goes back into the main hand and the player returns to the start.
                sp.setItemInHand(InteractionHand.MAIN_HAND, held);
                sp.teleportTo(level, start.x, start.y, start.z, sp.getYRot(), 0);
            });
        } else if (ticks == 135) {
            // Ten ticks leave time for the cleanup task to run before the client stops.
            mc.stop();
        }
    }

    private static void floor(ServerLevel level, boolean on) {
        BlockPos c = BlockPos.containing(site.x, site.y - 1, site.z);
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                level.setBlock(c.offset(x, 0, z),
                        on ? Blocks.SMOOTH_STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    private static void wall(ServerLevel level, boolean on) {
        // The wall runs along the site's block row, 13 blocks wide (x -6..6) and 2 high, 26 blocks
        // in all.
        BlockPos c = BlockPos.containing(site.x, site.y, site.z);
        for (int x = -6; x <= 6; x++) {
            for (int y = 0; y < 2; y++) {
                level.setBlock(c.offset(x, y, 0),
                        on ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    private static void grab(Minecraft mc, String name) {
        // Saves name.png under the game directory and logs the result message.
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }
}
