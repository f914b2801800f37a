/*
 * Scripted screenshot sequence for a camo container, driven once per tick by the caller's tick
 * count. Client-side shots alternate with server-side changes posted through server.execute. Each
 * shot therefore shows the state set at an earlier tick, and the static site, start and container
 * fields carry that state between calls.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.entity.ContainerEntity;
import com.vallanor.registry.ModEntities;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Screenshot run for the camo container: bare, under its net, and with the net coming off. */
final class ContainerShots {
    /**
     * Half-width of the floor square, giving 17 by 17 blocks.
     */
    private static final int HALF = 8;
    private static ContainerEntity container;
    private static Vec3 site;
    private static Vec3 start;

    private ContainerShots() {}

    static void tick(Minecraft mc, int ticks) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();

        if (ticks == 40) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                ServerLevel level = sp.serverLevel();
                level.setDayTime(6000);
                level.setWeatherParameters(6000, 0, false, false);
                start = sp.position();
                // The site is 30 blocks above the start and 8 north of it, centred on a block; a
                // start of (10.2, 70, 5.9) gives (10.5, 100, -2.5).
                site = new Vec3(Mth.floor(start.x) + 0.5, Mth.floor(start.y) + 30,
                        Mth.floor(start.z) - 8 + 0.5);
                floor(level, true);
                container = ModEntities.CONTAINER_CAMO.get().create(level);
                container.moveTo(site.x, site.y, site.z, 180, 0);
                level.addFreshEntity(container);
                look(sp, site.add(5, 0.5, 6), site.add(0, 1.2, 0));
            });
        } else if (ticks == 70) {
            grab(mc, "container_bare");
            // The net goes on only after the bare shot is taken, and it has 35 ticks to show
            // before the next grab.
            server.execute(() -> container.setNetted(true));
        } else if (ticks == 105) {
            grab(mc, "container_netted");
            server.execute(() -> container.setNetted(false));
        } else if (ticks == 113) {
            // This shot comes just 8 ticks after setNetted(false) was posted. The cleanup that
            // follows removes the container and the floor and returns the player to where the run
            // began.
            grab(mc, "container_net_coming_off");
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                container.discard();
                floor(sp.serverLevel(), false);
                sp.teleportTo(sp.serverLevel(), start.x, start.y, start.z, sp.getYRot(), 0);
            });
        } else if (ticks == 123) {
            // The stop waits 10 ticks so the posted cleanup can run first.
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

    private static void look(ServerPlayer sp, Vec3 feet, Vec3 at) {
        // Aim is from the eye height above the given feet position; yaw 0 faces +z and pitch is
        // negative upward.
        Vec3 d = at.subtract(feet.add(0, sp.getEyeHeight(), 0));
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        sp.teleportTo(sp.serverLevel(), feet.x, feet.y, feet.z, yaw, pitch);
    }

    private static void grab(Minecraft mc, String name) {
        // Saves name.png under the game directory and logs the result message.
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }
}
