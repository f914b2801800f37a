/*
 * Every ten server ticks, gathers for each online player the jammers in their level whose owner is
 * allied with them, and sends them as one payload. The sent set lets a player whose list has just
 * emptied get one empty payload to clear it, after which nothing more goes out until they have
 * jammers again. The set is cleared when the server stops.
 */
package com.vallanor.mission;

import com.vallanor.entity.Jamming;
import com.vallanor.network.JammersPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Every ten ticks, sends each player the jammers their own side operates. */
public final class JamWatch {
    private JamWatch() {}

    private static final int EVERY = 10;

    /** Who was sent a non-empty list last pass; a player whose list empties gets one final empty list. */
    private static final Set<UUID> sent = new HashSet<>();

    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % EVERY != 0) {
            return;
        }

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            UUID me = player.getUUID();
            List<JammersPayload.Site> mine = new ArrayList<>();
            for (Jamming.Jammer j : Jamming.placed(player.level())) {
                // Jammers in the player's own level are kept only when their owner is allied with
                // this player.
                if (Squads.allied(event.getServer(), me, j.jamOwner())) {
                    Vec3 at = j.jamOrigin();
                    mine.add(new JammersPayload.Site(j.jamKind(), (float) at.x, (float) at.z,
                            j.jamYaw(), (float) j.linkReach(), (float) j.gnssReach(), j.jamming()));
                }
            }
            // An empty list is sent only once, to a player who had a non-empty one last pass;
            // players with nothing before and now get no packet.
            if (mine.isEmpty()) {
                if (!sent.remove(me)) {
                    continue;
                }
            } else {
                sent.add(me);
            }
            PacketDistributor.sendToPlayer(player, new JammersPayload(mine));
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        sent.clear();
    }
}
