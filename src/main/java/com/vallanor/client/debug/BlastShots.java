/*
 * Runs a scripted blast capture driven by a tick counter the caller passes in, acting only on
 * exact tick values. World changes are posted to the integrated server's thread with
 * server.execute and find the player by UUID, since the client's player object is not the
 * server's. The static start, site and store are set at tick 40 and read by every later step, so
 * that step must run first. Between screenshots the camera is re-posed to the same spot. At the
 * end the pad and container are removed, daytime is restored, the player returns to the start
 * position and the client stops.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.entity.ContainerEntity;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Debug capture of a container blast: an earth pad is laid at night under
 * clear skies, a camouflaged container filled with ammunition crates is set
 * on it and hurt by an explosion, and screenshots are taken as the blast
 * develops. The pad is cleared again and the client stops.
 */
final class BlastShots {

    /**
     * Half-width of the pad: x and z run from -18 to 18, giving 37 by 37 columns.
     */
    private static final int HALF = 18;
    /**
     * Number of block layers from the surface down.
     */
    private static final int DEEP = 8;

    private static Vec3 start;
    private static Vec3 site;
    private static ContainerEntity store;

    private BlastShots() {}

    static void tick(Minecraft mc, int ticks) {
        // Only the integrated single-player server is used, so this needs a local world.
        var server = mc.getSingleplayerServer();
        var uuid = mc.player.getUUID();

        if (ticks == 40) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = true;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var level = sp.serverLevel();
                level.setDayTime(13400);
                level.setWeatherParameters(6000, 0, false, false);
                start = sp.position();
                // Centred on a block, 40 blocks up and 30 blocks toward negative z: a start of
                // (100.3, 64, 200.7) gives a site of (100.5, 104, 170.5).
                site = new Vec3(Mth.floor(start.x) + 0.5, Mth.floor(start.y) + 40, Mth.floor(start.z) - 30 + 0.5);
                earth(level, true);
                store = ModEntities.CONTAINER_CAMO.get().create(level);
                store.moveTo(site.x, site.y, site.z, 0, 0);
                level.addFreshEntity(store);
                // Slots 0 to 4 each get 60 ammunition crates.
                for (int i = 0; i < 5; i++)
                    store.store().setItem(i, new ItemStack(ModItems.AMMO_CRATE.get(), 60));
                // The camera stands 44 blocks toward positive z and 6 up, aimed 12 blocks above
                // the site.
                look(sp, site.add(0, 6, 44), site.add(0, 12, 0));
            });

        } else if (ticks == 70) {
            // The blast is started with explosion damage of 12; the first screenshot follows three
            // ticks later.
            server.execute(() -> store.hurt(server.overworld().damageSources().explosion(null, null), 12));
        } else if (ticks == 73) {
            grab(mc, "blast_0_flash");
            // Re-teleporting to the same pose after every shot undoes any drift of the flying
            // player before the next one.
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid), site.add(0, 6, 44), site.add(0, 12, 0)));

        } else if (ticks == 85) {
            grab(mc, "blast_1_fountain");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid), site.add(0, 6, 44), site.add(0, 12, 0)));

        } else if (ticks == 100) {
            grab(mc, "blast_2_peak");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid), site.add(0, 6, 44), site.add(0, 12, 0)));

        } else if (ticks == 130) {
            grab(mc, "blast_3_cloud");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid), site.add(0, 6, 44), site.add(0, 12, 0)));

        } else if (ticks == 200) {
            grab(mc, "blast_4_burning");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid), site.add(0, 6, 44), site.add(0, 12, 0)));

        } else if (ticks == 300) {
            grab(mc, "blast_5_late");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid), site.add(0, 6, 44), site.add(0, 12, 0)));

        } else if (ticks == 380) {
            // Moves overhead, looking down at the crater, ten ticks before that screenshot so the
            // new view is drawn.
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid), site.add(0, 24, 16), site.add(0, -2, 0)));

        } else if (ticks == 390) {
            grab(mc, "blast_6_crater");
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // The container may already have been removed by the blast, so it is discarded
                // only if still present.
                if (!store.isRemoved())
                    store.discard();
                earth(sp.serverLevel(), false);
                sp.serverLevel().setDayTime(6000);
                sp.teleportTo(sp.serverLevel(), start.x, start.y, start.z, sp.getYRot(), 0);
            });
        } else if (ticks == 400) {
            mc.options.hideGui = false;
            mc.stop();
        }
    }

    private static void earth(ServerLevel level, boolean on) {
        var block = Blocks.GRASS_BLOCK.defaultBlockState();
        var deep = Blocks.DIRT.defaultBlockState();
        // One block below the site, so the grass layer sits at the container's feet.
        var base = BlockPos.containing(site.x, site.y - 1, site.z);
        for (int x = -HALF; x <= HALF; x++) for (int z = -HALF; z <= HALF; z++)
            for (int y = 1 - DEEP; y <= (on ? 0 : 6); y++)
                level.setBlock(base.offset(x, y, z), on && y <= 0 ? (y == 0 ? block : deep) : Blocks.AIR.defaultBlockState(), 2);
    }

    private static void look(ServerPlayer sp, Vec3 feet, Vec3 at) {
        var delta = at.subtract(feet.add(0, sp.getEyeHeight(), 0));
        // Yaw follows the game's convention of 0 facing positive z. Looking from site plus (0, 6,
        // 44) toward site plus (0, 12, 0), dx is 0 and dz is -44, so the yaw is 180.
        float yaw = (float) (Mth.atan2(-delta.x, delta.z) * Mth.RAD_TO_DEG);
        // Pitch is negative when the target is above the eye: with about 4.4 blocks of rise over
        // 44 horizontally it comes to about -5.7 degrees.
        float pitch = (float) (-Mth.atan2(delta.y, delta.horizontalDistance()) * Mth.RAD_TO_DEG);
        sp.teleportTo(sp.serverLevel(), feet.x, feet.y, feet.z, yaw, pitch);
        // Flying keeps the player from falling away between teleports.
        sp.getAbilities().flying = true;
        sp.onUpdateAbilities();
    }

    private static void grab(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }
}
