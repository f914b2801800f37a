package com.vallanor.mission;

import com.vallanor.entity.GuidedMunition;
import com.vallanor.network.SitesPayload;
import com.vallanor.network.TrackPayload;

import java.util.ArrayList;
import java.util.List;

/** Client-side mirror of the server's missile tracks and sites, plus a short-lived list of recent impacts. */
public final class ClientTracks {
    private ClientTracks() {}

    private static final long HIT_MILLIS = 8000;

    private static final byte DETONATED = (byte) GuidedMunition.State.DETONATED.ordinal();

    /** A remembered impact point and when it was first seen. */
    public record Hit(float x, float z, String type, long time) {}

    private static List<TrackPayload.Track> tracks = List.of();
    private static List<SitesPayload.Site> sites = List.of();
    private static final List<Hit> hits = new ArrayList<>();

    /** Receive the server's current track list, noting any new impacts. */
    public static void accept(List<TrackPayload.Track> next) {
        long now = System.currentTimeMillis();
        for (TrackPayload.Track t : next) {
            if (t.state() == DETONATED
                    && hits.stream().noneMatch(h -> Math.abs(h.x() - t.x()) < 1 && Math.abs(h.z() - t.z()) < 1)) {
                hits.add(new Hit(t.x(), t.z(), t.type(), now));
            }
        }
        tracks = List.copyOf(next);
    }

    public static List<TrackPayload.Track> tracks() {
        return tracks;
    }

    /** Recent impacts, dropping those older than {@link #HIT_MILLIS}. */
    public static List<Hit> hits() {
        long now = System.currentTimeMillis();
        hits.removeIf(h -> now - h.time() > HIT_MILLIS);
        return hits;
    }

    /** Receive the server's current site list. */
    public static void acceptSites(List<SitesPayload.Site> next) {
        sites = List.copyOf(next);
    }

    public static List<SitesPayload.Site> sites() {
        return sites;
    }

    /** Forget every track, site and impact. */
    public static void clear() {
        tracks = List.of();
        sites = List.of();
        hits.clear();
    }
}
