package com.vallanor.entity;

import com.vallanor.network.ConcussionPayload;
import com.vallanor.sound.Acoustics;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The shock of a blast on the players near it: each one in reach is sent how much it suppresses
 * them and, close in, how hard it stuns them. Walls between soften both.
 */
public final class BlastConcussion {

    /** Blocks of reach per point of explosion power for the suppression. */
    private static final double FELT_PER_POWER = 8.0;

    /** Blocks of reach per point of explosion power for the stun. */
    private static final double STUN_PER_POWER = 2.5;

    /** Least power that shakes anyone at all. */
    private static final float LEAST_POWER = 1.0F;

    /** How much each block of cover in between takes off. */
    private static final float COVER = 0.25F;

    private BlastConcussion() {
    }

    /** Sends the shock of a blast to every player within its reach. */
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        float power = event.getExplosion().radius();
        if (power < LEAST_POWER) return;

        Vec3 at = event.getExplosion().center();
        double felt = power * FELT_PER_POWER;
        double stuns = power * STUN_PER_POWER;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            Vec3 eye = player.getEyePosition();
            double d = eye.distanceTo(at);
            if (d >= felt) continue;

            // Cover in between takes the edge off, down to a quarter.
            float shelter = Math.max(0.25F, 1.0F - COVER * Acoustics.occlusion(level, at, eye));
            float suppressed = (float) Mth.clamp(1.0 - d / felt, 0.0, 1.0);
            suppressed = Math.min(1.0F, suppressed * suppressed * 1.5F) * shelter;
            float stunned = d < stuns ? (float) (1.0 - d / stuns) * shelter : 0.0F;
            if (suppressed < 0.01F && stunned <= 0.0F) continue;
            PacketDistributor.sendToPlayer(player, new ConcussionPayload(suppressed, stunned));
        }
    }
}
