/*
 * Every ten server ticks, sends each player what their side's radar trucks in the same level
 * detect: airborne munitions not owned by an ally and seen by a truck whose radar is up, plus the
 * position and state of every such truck, up or down. The ids sent each pass are kept in seen, so
 * a contact missing from the last pass counts as fresh and can be called out in red chat with a
 * sound, at most once per CALL_GAP. Every five ticks, scopes separately sends a Buk operator their
 * launcher's picture and a radar truck rider that truck's blips. Both maps are cleared when the
 * server stops.
 */
package com.vallanor.mission;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.BukEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.network.RadarContactsPayload;
import com.vallanor.network.RadarScopePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Every ten ticks, tells each player what their side's radar trucks see, and calls fresh contacts out to the chat. */
public final class RadarWatch {
    private RadarWatch() {}

    private static final int EVERY = 10;

    /**
     * Scope pictures go out every five ticks, twice as often as the contact lists.
     */
    private static final int SCOPE_EVERY = 5;

    /** Minimum game ticks between two callouts to the same player. */
    private static final int CALL_GAP = 40;

    /** Contact ids each player was sent at the last pass; only ids not in it are called out. */
    private static final Map<UUID, Set<Integer>> seen = new HashMap<>();

    /** Game time of each player's last callout, against {@link #CALL_GAP}. */
    private static final Map<UUID, Long> called = new HashMap<>();

    public static void onServerTick(ServerTickEvent.Post event) {
        int tick = event.getServer().getTickCount();
        // Scopes run before the ten-tick check, so ticks divisible by five but not by ten still
        // update them.
        if (tick % SCOPE_EVERY == 0) {
            scopes(event);
        }
        if (tick % EVERY != 0) {
            return;
        }

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            UUID me = player.getUUID();
            List<RadarTruckEntity> mine = RadarTruckEntity.LOADED.stream()
                    .filter(r -> !r.isRemoved() && !r.isWreck()
                            && r.level() == player.level()
                            && Squads.allied(event.getServer(), me, r.owner()))
                    .toList();
            if (mine.isEmpty()) {
                // A player who lost their last truck gets one empty payload to clear the display;
                // later passes send nothing.
                if (seen.remove(me) != null) {
                    PacketDistributor.sendToPlayer(player,
                            new RadarContactsPayload(List.of(), List.of()));
                }
                continue;
            }

            // Down radars still appear on the map through mine, but only raised ones can produce
            // contacts.
            List<RadarTruckEntity> up = mine.stream().filter(RadarTruckEntity::radarUp).toList();
            List<RadarContactsPayload.Contact> contacts = new ArrayList<>();
            Set<Integer> ids = new HashSet<>();
            List<GuidedMunition> fresh = new ArrayList<>();
            Set<Integer> before = seen.getOrDefault(me, Set.of());
            for (GuidedMunition m : GuidedMunition.airborne(player.level())) {
                // Munitions fired by an ally are never shown as contacts, even when a raised radar
                // sees them.
                if (Squads.allied(event.getServer(), me, m.ownerId()) || !RadarTruckEntity.seen(up, m)) {
                    continue;
                }
                contacts.add(new RadarContactsPayload.Contact(m.getId(), MunitionTypes.of(m).id,
                        (float) m.getX(), (float) m.getY(), (float) m.getZ(), m.getYRot()));
                ids.add(m.getId());
                if (!before.contains(m.getId())) {
                    fresh.add(m);
                }
            }

            List<RadarContactsPayload.Radar> radars = mine.stream().map(r -> new RadarContactsPayload.Radar(
                    r.kind == ArmyTruckEntity.Kind.KAMAZ_KASTA, (float) r.getX(), (float) r.getZ(),
                    r.getYRot(), (float) r.range(), r.radarUp())).toList();
            PacketDistributor.sendToPlayer(player, new RadarContactsPayload(contacts, radars));
            // seen is replaced, not merged, so a contact that drops out for one pass is fresh
            // again when it returns.
            seen.put(me, ids);

            /* Call out the nearest fresh contact, at most once per CALL_GAP; the default lies far enough back without overflowing. */
            long now = player.level().getGameTime();
            // Fresh contacts during the gap are still stored in seen, so they are never called out
            // later; for example, after a callout at game time 100 the next can come at 140.
            if (!fresh.isEmpty() && now - called.getOrDefault(me, Long.MIN_VALUE / 2) >= CALL_GAP) {
                called.put(me, now);
                callOut(player, up, fresh);
            }
        }
    }

    /** Sends the scope picture to a Buk operator or to a player riding a radar truck. */
    private static void scopes(ServerTickEvent.Post event) {
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (player.getVehicle() instanceof BukEntity buk) {
                // A Buk operator gets the launcher's own picture; any other Buk rider falls
                // through to the radar truck check.
                if (!buk.isWreck() && buk.operator() == player) {
                    PacketDistributor.sendToPlayer(player, buk.picture(player));
                    continue;
                }
            }
            if (player.getVehicle() instanceof RadarTruckEntity radar) {
                // Only a working radar truck sends a scope; with its radar down the payload goes
                // out with no blips.
                if (radar.isWreck() || !radar.isRadar()) {
                    continue;
                }
                List<RadarScopePayload.Blip> blips = new ArrayList<>();
                if (radar.radarUp()) {
                    for (GuidedMunition m : GuidedMunition.airborne(player.level())) {
                        if (radar.sees(m)) {
                            UUID by = m.ownerId();
                            // A blip is own when fired by the rider or by the truck's owner; a
                            // munition with no owner is never own.
                            boolean own = by != null
                                    && (by.equals(player.getUUID()) || by.equals(radar.owner()));
                            blips.add(new RadarScopePayload.Blip(m.getId(), MunitionTypes.of(m).id,
                                    (float) m.getX(), (float) m.getY(), (float) m.getZ(), own));
                        }
                    }
                }
                PacketDistributor.sendToPlayer(player,
                        new RadarScopePayload(radar.getId(), blips));
            }
        }
    }

    private static void callOut(ServerPlayer player, List<RadarTruckEntity> up,
                                List<GuidedMunition> fresh) {
        // Searches every fresh contact against every raised radar for the pair closest on the
        // horizontal plane.
        GuidedMunition nearest = null;
        RadarTruckEntity by = null;
        double best = Double.MAX_VALUE;
        for (GuidedMunition m : fresh) {
            for (RadarTruckEntity r : up) {
                double d = Mth.square(m.getX() - r.getX()) + Mth.square(m.getZ() - r.getZ());
                // The sees test is needed because one raised radar seeing a munition does not mean
                // every raised radar does.
                if (r.sees(m) && d < best) {
                    best = d;
                    nearest = m;
                    by = r;
                }
            }
        }
        if (nearest == null) {
            return;
        }

        double dx = nearest.getX() - by.getX();
        double dz = nearest.getZ() - by.getZ();
        // Bearing from the truck with 0 toward negative z and 90 toward positive x; dx=100, dz=0
        // gives 90, printed as 090, and floorMod turns −90 into 270.
        int azimuth = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(dx, -dz))), 360);
        Component what = Component.translatable("screen.vallanor.tablet.short."
                + MunitionTypes.of(nearest).id);
        // With one fresh contact the message names it; with several it also gives their count but
        // still describes the nearest.
        Component where = fresh.size() == 1
                ? Component.translatable("message.vallanor.radar.contact",
                        by.getDisplayName(), what,
                        Math.round(Math.sqrt(dx * dx + dz * dz)),
                        String.format("%03d", azimuth))
                : Component.translatable("message.vallanor.radar.contacts",
                        by.getDisplayName(), fresh.size(), what,
                        Math.round(Math.sqrt(dx * dx + dz * dz)),
                        String.format("%03d", azimuth));
        player.displayClientMessage(where.copy().withStyle(ChatFormatting.RED), false);
        player.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 1, 1.5f);
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        seen.clear();
        called.clear();
    }
}
