/*
 * Photographs a client-side blast at night. At tick 30 it fixes the time at night with the
 * daylight cycle off, clears the weather, and lifts the flying player to height 200 facing yaw 0.
 * At tick 90 the blast is set off 60 blocks along the current look direction. Shots are taken at
 * tick 89 and at 91, 92, 94, 98, 110 and 150, and the client stops at 160.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.client.MunitionEffects;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;

/**
 * Screenshot run for a blast at night, high above the ground: the blast is
 * placed 60 blocks ahead of the camera and photographed just before it and
 * at several ticks after.
 */
final class NightBlastShots {

    private static final int BLAST_AT = 90;
    /**
     * Offsets after BLAST_AT; the last one plus 10 sets the stop tick.
     */
    private static final int[] AFTER = {1, 2, 4, 8, 20, 60};

    private NightBlastShots() {}

    static void tick(Minecraft mc, int ticks) {
        IntegratedServer server = mc.getSingleplayerServer();

        if (ticks == 30) {
            mc.options.hideGui = true;
            UUID uuid = mc.player.getUUID();
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                ServerLevel lvl = sp.serverLevel();
                lvl.setDayTime(18000);
                lvl.setWeatherParameters(6000, 0, false, false);
                lvl.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, server);
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
                sp.teleportTo(lvl, 0.5, 200, 0.5, 0, 0);
            });
            return;
        }
        if (ticks == BLAST_AT) {
            Vec3 eye = mc.player.getEyePosition();
            Vec3 c = eye.add(mc.player.getLookAngle().scale(60));
            VallaNor.LOGGER.info("NIGHTBLAST at {} (eye {})", c, eye);
            MunitionEffects.blast(mc.level, c, 6, null, false);
        } else if (ticks == BLAST_AT - 1) {
            // The tick before the blast gives the baseline frame.
            Screenshot.grab(mc.gameDirectory, "nightblast_0.png", mc.getMainRenderTarget(), m -> {});
        } else if (ticks > BLAST_AT) {
            for (int a : AFTER) {
                if (ticks == BLAST_AT + a) {
                    Screenshot.grab(mc.gameDirectory, "nightblast_" + a + ".png", mc.getMainRenderTarget(), m -> {});
                }
            }
            // With these values the client stops at tick 160.
            if (ticks == BLAST_AT + AFTER[AFTER.length - 1] + 10) mc.stop();
        }
    }
}
