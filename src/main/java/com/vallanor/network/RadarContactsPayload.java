/*
 * Serialises the radar picture by hand into a FriendlyByteBuf and passes the decoded payload to
 * the client's radar code on the main thread. Each list is preceded by its count, and writer and
 * reader keep the same field order for every entry. Both sides cap the lists, contacts at 512 and
 * radars at 64. Because of this, the count the writer sends matches the number of entries it
 * writes and the reader consumes.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.RadarClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Radar contacts and radars sent to the client.
 *
 * @param contacts the tracked contacts, at most 512 read
 * @param radars   the radars, at most 64 read
 */
public record RadarContactsPayload(List<Contact> contacts, List<Radar> radars) implements CustomPacketPayload {

    /** One track, as the screen needs it: kind, place and heading. */
    public record Contact(int id, String type, float x, float y, float z, float yaw) { }

    /** One radar: its kind flag, position, heading, range and whether it is up. */
    public record Radar(boolean kasta, float x, float z, float yaw, float range, boolean up) { }

    public static final Type<RadarContactsPayload> TYPE = new Type<>(VallaNor.id("radar_contacts"));
    public static final StreamCodec<FriendlyByteBuf, RadarContactsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Only the first 512 contacts are sent, and the count written next comes from this
                // truncated view. With 600 contacts, the count is 512 and entries 512 to 599 are
                // left out.
                List<Contact> sentContacts = p.contacts().subList(0, Math.min(p.contacts().size(), 512));
                buf.writeVarInt(sentContacts.size());
                for (Contact c : sentContacts) {
                    buf.writeVarInt(c.id());
                    // Type strings are written with a limit of 32, the same limit the reader
                    // passes to readUtf.
                    buf.writeUtf(c.type(), 32);
                    buf.writeFloat(c.x());
                    buf.writeFloat(c.y());
                    buf.writeFloat(c.z());
                    buf.writeFloat(c.yaw());
                }
                List<Radar> sentRadars = p.radars().subList(0, Math.min(p.radars().size(), 64));
                buf.writeVarInt(sentRadars.size());
                for (Radar r : sentRadars) {
                    buf.writeBoolean(r.kasta());
                    buf.writeFloat(r.x());
                    buf.writeFloat(r.z());
                    buf.writeFloat(r.yaw());
                    buf.writeFloat(r.range());
                    buf.writeBoolean(r.up());
                }
            },
            buf -> {
            // The count is clamped again here, so the list capacity and the loop stay at or below
            // 512.
            int n = Math.min(buf.readVarInt(), 512);
            List<Contact> contacts = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                contacts.add(new Contact(buf.readVarInt(), buf.readUtf(32),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
            }
            // Radar entries begin right after the last contact. The contact loop must consume
            // exactly the fields written for each contact for this count to be read from the right
            // place.
            int m = Math.min(buf.readVarInt(), 64);
            List<Radar> radars = new java.util.ArrayList<>(m);
            for (int i = 0; i < m; i++) {
                radars.add(new Radar(buf.readBoolean(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readBoolean()));
            }
            return new RadarContactsPayload(contacts, radars);
        });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RadarContactsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> RadarClient.accept(payload));
    }
}
