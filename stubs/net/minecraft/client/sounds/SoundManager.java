// Stand-in for Minecraft's SoundManager.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Keeps which sounds are playing: a sound asked to play goes through PlaySoundEvent, waits out its
 * delay, a ticking sound is ticked each client tick until it stops, and a one-shot ends after the
 * tick it started in (there is no audio to measure). No sound is heard.
 */
public class SoundManager {
    private final Set<SoundInstance> playing = new LinkedHashSet<>();
    private final List<TickableSoundInstance> ticking = new ArrayList<>();
    private final List<TickableSoundInstance> queuedTicking = new ArrayList<>();
    private final Map<SoundInstance, Integer> delayed = new HashMap<>();
    private final Map<SoundInstance, Integer> queuedPlays = new HashMap<>();
    private int tickCount;

    public void play(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        NeoForge.EVENT_BUS.post(event);
        SoundInstance heard = event.getSound();
        if (heard == null || !heard.canPlaySound()) return;
        if (heard.getDelay() > 0) delayed.put(heard, tickCount + heard.getDelay());
        else start(heard);
    }

    private void start(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance t) {
            if (t.isStopped()) return;
            if (!ticking.contains(t)) ticking.add(t);
        }
        playing.add(sound);
    }

    public void playDelayed(SoundInstance sound, int delay) {
        queuedPlays.put(sound, tickCount + delay);
    }

    public void queueTickingSound(TickableSoundInstance sound) {
        queuedTicking.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) || delayed.containsKey(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
        delayed.remove(sound);
        ticking.remove(sound);
    }

    /** Host-internal: one client tick of the sound engine. */
    public void tick(boolean paused) {
        if (paused) return;
        tickCount++;
        for (TickableSoundInstance t : List.copyOf(ticking)) {
            if (!t.isStopped()) t.tick();
            if (t.isStopped()) stop(t);
        }
        playing.removeIf(s -> !s.isLooping() && !(s instanceof TickableSoundInstance));
        for (SoundInstance due : due(delayed)) start(due);
        for (SoundInstance due : due(queuedPlays)) play(due);
        for (TickableSoundInstance t : List.copyOf(queuedTicking)) {
            queuedTicking.remove(t);
            // A queued ticking sound is only added to the ticked list here, not to playing and not
            // through PlaySoundEvent, so isActive stays false for it; Minecraft plays each queued
            // sound that can play.
            if (!t.isStopped()) ticking.add(t);
        }
    }

    private List<SoundInstance> due(Map<SoundInstance, Integer> waiting) {
        List<SoundInstance> out = new ArrayList<>();
        for (Iterator<Map.Entry<SoundInstance, Integer>> it = waiting.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Integer> e = it.next();
            if (e.getValue() <= tickCount) {
                it.remove();
                out.add(e.getKey());
            }
        }
        return out;
    }
}
