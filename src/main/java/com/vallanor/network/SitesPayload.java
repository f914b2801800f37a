/*
 * Sends the map's site list to the client and hands the decoded sites to the client track store on
 * the main thread. Each site is written field by field. The seen value is shifted up by one, and
 * the reader undoes the shift at the same point in its field order.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.mission.ClientTracks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The map's sites, sent to the client.
 */
public record SitesPayload(List<Site> sites) implements CustomPacketPayload {

    /** One site as the map renders it. */
    public record Site(int id, byte kind, float x, float z, float bearing, short ammo, byte mode,
                       boolean manned, boolean mine, int seen, float heading) {

        /**
         * This shorter constructor fills seen with -1 and sets heading equal to bearing, so sites
         * built without those values still encode in full.
         */
        public Site(int id, byte kind, float x, float z, float bearing, short ammo, byte mode,
                    boolean manned, boolean mine) {
            this(id, kind, x, z, bearing, ammo, mode, manned, mine, -1, bearing);
        }
    }

    public static final Type<SitesPayload> TYPE = new Type<>(VallaNor.id("sites"));
    public static final StreamCodec<FriendlyByteBuf, SitesPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // Unlike the radar payloads, the site list is written in full, with no cap on its
                // count.
                buf.writeVarInt(payload.sites().size());
                for (Site s : payload.sites()) {
                    buf.writeVarInt(s.id());
                    buf.writeByte(s.kind());
                    buf.writeFloat(s.x());
                    buf.writeFloat(s.z());
                    buf.writeFloat(s.bearing());
                    buf.writeShort(s.ammo());
                    buf.writeByte(s.mode());
                    buf.writeBoolean(s.manned());
                    buf.writeBoolean(s.mine());
                    // Shifted by one so the default of -1 is sent as 0.
                    buf.writeVarInt(s.seen() + 1);
                    buf.writeFloat(s.heading());
                }
            },
            buf -> {
                int n = buf.readVarInt();
                // The initial capacity is capped at 256, but the loop still reads all n sites and
                // the list grows past that if needed.
                List<Site> sites = new java.util.ArrayList<>(Math.min(n, 256));
                for (int i = 0; i < n; i++) {
                    sites.add(new Site(buf.readVarInt(), buf.readByte(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readShort(), buf.readByte(), buf.readBoolean(),
                            buf.readBoolean(), buf.readVarInt() - 1, buf.readFloat()));
                }
                return new SitesPayload(sites);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SitesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientTracks.acceptSites(payload.sites()));
    }
}
