package com.vallanor.client;

import com.vallanor.entity.AirDefence;
import com.vallanor.network.AirPicturePayload;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * A short per-post log of what the air picture has been doing: a planned course, a spotted blip,
 * a hit, a downed blip, a lost or empty unit. Built by diffing successive {@link AirPicturePayload}
 * snapshots.
 *
 * <p>Also tracks freshly spotted blips, so they can blink for {@value #BLINK_MILLIS} ms.
 */
public final class ConsoleLog {

    private static final int KEEP = 6;
    private static final long BLINK_MILLIS = 5_000;
    private static final long ALARM_GAP_MILLIS = 1_500;

    public record Entry(String time, Component text, int color) {
    }

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");
    /** Newest last, per post. */
    private static final Map<Integer, Deque<Entry>> LOGS = new HashMap<>();
    /** A freshly spotted blip and when it was spotted. */
    private static final Map<Integer, Long> SPOTTED = new HashMap<>();
    private static long lastAlarm;

    // ARGB log line colours.
    static final int NEW = 0xFFFF5A4F;
    static final int DOWN = 0xFF5BD68A;
    static final int HIT = 0xFFFFB347;
    static final int INFO = 0xFF9AA7B4;

    private ConsoleLog() {
    }

    public static List<Entry> of(int post) {
        Deque<Entry> log = LOGS.get(post);
        // A copy, so later additions don't show through to the caller.
        return log == null ? List.of() : List.copyOf(log);
    }

    /**
     * 0 → 1 over {@value #BLINK_MILLIS} ms while the blip is fresh, -1 once it is settled.
     */
    public static float blink(int id) {
        Long at = SPOTTED.get(id);
        if (at == null) {
            return -1;
        }
        long age = System.currentTimeMillis() - at;
        // Expired entries are removed on read, so a blip blinks only once.
        if (age > BLINK_MILLIS) {
            SPOTTED.remove(id);
            return -1;
        }
        return age / (float) BLINK_MILLIS;
    }

    /**
     * Diffs an air-picture snapshot against the previous one and logs what changed, plus a sound
     * alert when new non-own blips appear.
     */
    static void next(@Nullable AirPicturePayload before, AirPicturePayload now) {
        // Without a previous snapshot of the same post there is nothing to diff, so switching
        // posts never logs every blip as new.
        if (before == null || before.post() != now.post()) {
            return;
        }
        // The post entity gives the origin for range and bearing; nothing is logged while the
        // level or the entity is absent.
        net.minecraft.world.entity.Entity post = Minecraft.getInstance().level == null
                ? null : Minecraft.getInstance().level.getEntity(now.post());
        if (post == null) {
            return;
        }
        Set<Integer> was = new HashSet<>();
        Set<Integer> is = new HashSet<>();
        before.blips().forEach(b -> was.add(b.id()));
        now.blips().forEach(b -> is.add(b.id()));
        boolean alarm = false;
        for (AirPicturePayload.Blip b : now.blips()) {
            if (!was.contains(b.id()) && !b.own()) {
                // Own blips never blink and never sound the alarm.
                SPOTTED.put(b.id(), System.currentTimeMillis());
                double dx = b.x() - post.getX();
                double dz = b.z() - post.getZ();
                // Bearing in whole degrees, clockwise from north (-z): dx=10, dz=0 gives 90;
                // dx=-10, dz=0 gives -90, which floorMod turns into 270. A rounded 360 also wraps
                // to 0.
                int azimuth = Math.floorMod(Math.round((float) Math.toDegrees(Math.atan2(dx, -dz))), 360);
                add(now.post(), tr("new", name(b),
                        Math.round(Math.sqrt(dx * dx + dz * dz)), "%03d".formatted(azimuth)), NEW);
                alarm = true;
            }
        }
        for (AirPicturePayload.Blip b : before.blips()) {
            if (is.contains(b.id())) {
                continue;
            }
            // Dropped here so a vanished blip stops blinking, and a reused id blinks afresh.
            SPOTTED.remove(b.id());
            // A blip that vanishes while diving is logged as a hit, otherwise as downed.
            if (b.diving()) {
                add(now.post(), tr("hit", name(b)), HIT);
            } else {
                // The unit that had this blip as its target or designation, if any, gets named.
                AirPicturePayload.Unit by = before.units().stream()
                        .filter(u -> u.target() == b.id() || u.designated() == b.id()).findFirst()
                        .orElse(null);
                // Only the first matching unit in list order is named.
                add(now.post(), by == null ? tr("down", name(b)) : tr("down_by", unitName(before, by), name(b)), DOWN);
            }
        }
        Map<Integer, AirPicturePayload.Unit> units = new HashMap<>();
        before.units().forEach(u -> units.put(u.id(), u));
        for (AirPicturePayload.Unit u : now.units()) {
            AirPicturePayload.Unit w = units.get(u.id());
            if (w == null) {
                continue;
            }
            // Units absent from the previous snapshot are skipped. Becoming a wreck outranks
            // running out of ammo in the same step, so at most one line is logged per unit.
            if (w.status() != AirPicturePayload.WRECK && u.status() == AirPicturePayload.WRECK) {
                add(now.post(), tr("lost", unitName(now, u)), NEW);
            } else if (w.ammo() > 0 && u.ammo() == 0) {
                add(now.post(), tr("empty", unitName(now, u)), HIT);
            }
        }

        long t = System.currentTimeMillis();
        // One alarm per 1500 ms at most, shared across all posts, however many blips appear.
        if (alarm && t - lastAlarm > ALARM_GAP_MILLIS) {
            lastAlarm = t;
            // Two pips, the second four ticks after the first.
            SoundManager sounds = Minecraft.getInstance().getSoundManager();
            sounds.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), 1.5f, 0.8f));
            sounds.playDelayed(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT.value(), 1.5f, 0.8f), 4);
        }
    }

    /** Logs a planned course for the blip. */
    static void course(int post, AirPicturePayload.Blip b) {
        add(post, tr("course", name(b)), INFO);
    }

    private static void add(int post, Component text, int color) {
        Deque<Entry> log = LOGS.computeIfAbsent(post, p -> new ArrayDeque<>());
        log.addLast(new Entry(LocalTime.now().format(CLOCK), text, color));
        // Only the newest 6 entries per post are kept; older ones are dropped first.
        while (log.size() > KEEP) {
            log.removeFirst();
        }
    }

    private static Component name(AirPicturePayload.Blip b) {
        Component kind = Component.translatable("screen.vallanor.tablet.short." + b.type());
        return b.own() ? Component.translatable("screen.vallanor.console.log.own", kind) : kind;
    }

    /**
     * The unit's kind name and its 1-based position in the payload's unit list.
     */
    private static Component unitName(AirPicturePayload p, AirPicturePayload.Unit u) {
        // The position is looked up in the given payload, so pass the payload the unit came from.
        return Component.translatable("screen.vallanor.console.unit.name",
                Component.translatable(AirDefence.nameKey(u.kind())), p.units().indexOf(u) + 1);
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.vallanor.console.log." + key, args);
    }
}
