package com.vallanor.client;

import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.network.RadarContactsPayload;
import com.vallanor.network.RadarScopePayload;
import com.vallanor.network.StrelaCommandPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client-side radar state: the last received contact and scope frames, kept only while fresh. */
public final class RadarClient {
    /**
     * Frames older than 2.5 s are reported as empty.
     */
    private static final long STALE_MILLIS = 2500;

    private static List<RadarContactsPayload.Contact> contacts = List.of();
    private static List<RadarContactsPayload.Radar> radars = List.of();
    /**
     * Starts at 0, so fresh() is false until the first payload arrives.
     */
    private static long received;

    private RadarClient() {
    }

    public static void register() {
        // Pressing use while riding a working radar truck opens the radar screen.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            var mc = Minecraft.getInstance();
            // Leaves use clicks alone while any screen is open.
            if (mc.player == null || mc.screen != null) return;
            if (!(mc.player.getVehicle() instanceof RadarTruckEntity r)
                    || r.isWreck() || !r.isRadar()) return;
            boolean open = false;
            while (mc.options.keyUse.consumeClick()) open = true;
            if (open) mc.setScreen(new RadarScreen(r));
        });
    }

    private static RadarScopePayload scope;
    private static long scopeReceived;

    /** Stores the latest scope frame. */
    public static void scope(RadarScopePayload payload) {
        scope = payload;
        scopeReceived = System.currentTimeMillis();
    }

    /** Scope blips for {@code radar} while fresh, empty otherwise. */
    static List<RadarScopePayload.Blip> scopeOf(int radar) {
        // Only one scope frame is kept, so a frame from another radar yields no blips.
        return scope != null && scope.radar() == radar
                && System.currentTimeMillis() - scopeReceived < STALE_MILLIS
                ? scope.blips() : List.of();
    }

    public static void accept(RadarContactsPayload payload) {
        // Contacts and radars are replaced together and share one timestamp.
        contacts = payload.contacts();
        radars = payload.radars();
        received = System.currentTimeMillis();
    }

    public static List<RadarContactsPayload.Contact> contacts() {
        return fresh() ? contacts : List.of();
    }

    public static List<RadarContactsPayload.Radar> radars() {
        return fresh() ? radars : List.of();
    }

    private static boolean fresh() {
        return System.currentTimeMillis() - received < STALE_MILLIS;
    }

    /** Asks the server to raise a stowed radar or lower a raised one, based on the status the
     *  client last saw. Other statuses send nothing. */
    static void toggle(RadarTruckEntity r) {
        var s = r.stance();
        // Anything above 0.01 in either direction counts as moving.
        if (s == RadarTruckEntity.Stance.STOWED && Math.abs(r.groundSpeed()) > 0.01) {
            // The truck has to stand still to raise the radar; tell the driver why nothing happens.
            ClientHooks.hint(
                    Component.translatable("message.vallanor.radar.stop_first"));
            return;
        }
        if (s == RadarTruckEntity.Stance.STOWED || s == RadarTruckEntity.Stance.UP) {
            // The flag is 1 to raise a stowed radar and 0 to lower a raised one.
            PacketDistributor.sendToServer(
                    new StrelaCommandPayload(r.getId(), StrelaCommandPayload.DEPLOY,
                    (byte) (s == RadarTruckEntity.Stance.STOWED ? 1 : 0)));
        }
    }
}
