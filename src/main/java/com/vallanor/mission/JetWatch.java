/*
 * Every ten server ticks, gathers for each online player the jets in their level that are neither
 * removed nor wrecked and are either owned by an ally or flown by that player, and sends them as
 * one payload. The sent set makes a player whose list has just emptied get one empty payload, then
 * none until jets show up again. The set is cleared when the server stops.
 */
package com.vallanor.mission;

import com.vallanor.entity.Su24mEntity;
import com.vallanor.network.JetsPayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Every ten ticks, sends each player the loaded jets their side owns or they pilot. */
public final class JetWatch {
    private JetWatch() {}

    private static final int EVERY = 10;

    /** Who was sent a non-empty list last pass; a player whose list empties gets one final empty list. */
    private static final Set<UUID> sent = new HashSet<>();

    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % EVERY != 0) {
            return;
        }

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            UUID me = player.getUUID();
            List<JetsPayload.Jet> mine = new ArrayList<>();
            // Iterates over a copy of the loaded-jet collection so that changes to it during the
            // pass do not disturb the loop.
            for (Su24mEntity jet : List.copyOf(Su24mEntity.LOADED)) {
                if (!jet.isRemoved() && !jet.isWreck() && jet.level() == player.level()
                        && (Squads.allied(event.getServer(), me, jet.owner()) || jet.pilot() == player)) {
                    mine.add(new JetsPayload.Jet(jet.getId(), (float) jet.getX(), (float) jet.getZ(),
                            jet.getYRot(), (float) jet.heightOverGround(), (float) jet.groundSpeed(),
                            jet.missiles(), jet.flying()));
                }
            }
            // After their last jet vanishes a player gets one empty list to clear it; the next
            // passes send nothing.
            if (mine.isEmpty()) {
                if (!sent.remove(me)) {
                    continue;
                }
            } else {
                sent.add(me);
            }
            PacketDistributor.sendToPlayer(player, new JetsPayload(mine));
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        sent.clear();
    }
}
