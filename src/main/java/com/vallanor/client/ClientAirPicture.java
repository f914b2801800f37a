package com.vallanor.client;

import com.vallanor.network.AirPicturePayload;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The latest air picture for the tablet screen. Holds the newest snapshot; blip velocities are
 * estimated from how it changed since the previous one, so symbols glide rather than stepping on
 * the server's half-second broadcast.
 */
public final class ClientAirPicture {
    private static final float INTERVAL = 0.5F;
    private static final long STALE_MILLIS = 2500L;
    /** Never coast further than this between snapshots — past it the picture must freeze, not run away. */
    private static final float CARRY = 0.6F;

    private ClientAirPicture() {
    }

    @Nullable
    private static AirPicturePayload picture;
    private static long received;
    private static Map<Integer, float[]> velocity = Map.of();

    public static void accept(AirPicturePayload next) {
        Map<Integer, float[]> nextVelocity = new HashMap<>();
        if (picture != null && picture.post() == next.post()) {
            Map<Integer, AirPicturePayload.Blip> before = new HashMap<>();
            for (AirPicturePayload.Blip b : picture.blips()) {
                before.put(b.id(), b);
            }
            for (AirPicturePayload.Blip b : next.blips()) {
                AirPicturePayload.Blip previous = before.get(b.id());
                if (previous != null) {
                    nextVelocity.put(b.id(), new float[]{
                            (b.x() - previous.x()) / INTERVAL,
                            (b.y() - previous.y()) / INTERVAL,
                            (b.z() - previous.z()) / INTERVAL});
                }
            }
        }
        ConsoleLog.next(picture, next);
        picture = next;
        velocity = nextVelocity;
        received = System.currentTimeMillis();
    }

    @Nullable
    public static AirPicturePayload of(int post) {
        if (picture == null || picture.post() != post || System.currentTimeMillis() - received >= STALE_MILLIS) {
            return null;
        }
        return picture;
    }

    /** A blip's estimated velocity in blocks per second, or null if it has not been seen twice. */
    @Nullable
    public static float[] velocity(AirPicturePayload.Blip b) {
        return velocity.get(b.id());
    }

    /** Where to draw a blip this frame — its last snapshot carried forward by its velocity. */
    public static float[] position(AirPicturePayload.Blip b) {
        float[] vel = velocity.get(b.id());
        float elapsed = Math.min(CARRY, (System.currentTimeMillis() - received) / 1000.0F);
        return vel == null ? new float[]{b.x(), b.y(), b.z()}
                : new float[]{b.x() + vel[0] * elapsed, b.y() + vel[1] * elapsed, b.z() + vel[2] * elapsed};
    }

    public static void clear() {
        picture = null;
        velocity = Map.of();
    }
}
