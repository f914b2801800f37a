package com.vallanor.client;

import com.vallanor.network.JammersPayload;

import java.util.List;

/** Client-side copy of the latest jammer sites sent by the server; empty once stale. */
public final class JamClient {
    private static final long STALE_MILLIS = 2_500L;

    private static List<JammersPayload.Site> jammers = List.of();
    private static long received;

    private JamClient() {
    }

    public static void accept(JammersPayload payload) {
        jammers = payload.jammers();
        received = System.currentTimeMillis();
    }

    public static List<JammersPayload.Site> jammers() {
        return System.currentTimeMillis() - received < STALE_MILLIS ? jammers : List.of();
    }
}
