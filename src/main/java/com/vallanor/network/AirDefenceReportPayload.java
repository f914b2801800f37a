/*
 * Carries one post's kill counts, as three rows (today, before, total), from the server to the
 * client, and keeps the newest one in a static slot that client code reads. The server builds a
 * payload with of() from an AirDefenceKills.Report, converting each int array into a list. On the
 * client, handle stores the payload on the game thread. preview writes the same slot directly,
 * without going through the network.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.mission.AirDefenceKills;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * The server's kill counts for one air-defence post. {@link #latest()} keeps the
 * newest report on the client side.
 */
public record AirDefenceReportPayload(int post, long day, List<Integer> today,
                                      List<Integer> before, List<Integer> total) implements CustomPacketPayload {
    public static final Type<AirDefenceReportPayload> TYPE =
            new Type<>(VallaNor.id("air_defence_report"));

    // at most 16 counts per row
    private static final StreamCodec<ByteBuf, List<Integer>> COUNTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(16));

    public static final StreamCodec<ByteBuf, AirDefenceReportPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AirDefenceReportPayload::post,
            ByteBufCodecs.VAR_LONG, AirDefenceReportPayload::day,
            COUNTS, AirDefenceReportPayload::today,
            COUNTS, AirDefenceReportPayload::before,
            COUNTS, AirDefenceReportPayload::total,
            AirDefenceReportPayload::new);

    @Nullable
    private static AirDefenceReportPayload latest;

    @Nullable
    public static AirDefenceReportPayload latest() {
        return latest;
    }

    /** Sets the report shown without it coming from the server. */
    public static void preview(AirDefenceReportPayload report) {
        latest = report;
    }

    public static AirDefenceReportPayload of(int post, AirDefenceKills.Report report) {
        return new AirDefenceReportPayload(post, report.day(),
                list(report.today()), list(report.before()), list(report.total()));
    }

    private static List<Integer> list(int[] counts) {
        // Stream.toList gives an unmodifiable list, so a payload's rows cannot be changed after it
        // is built.
        return Arrays.stream(counts).boxed().toList();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AirDefenceReportPayload payload, IPayloadContext ctx) {
        // Deferred to the main thread so renders and screens never see the slot change mid-frame.
        ctx.enqueueWork(() -> latest = payload);
    }
}
