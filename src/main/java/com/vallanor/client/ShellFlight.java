package com.vallanor.client;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/// Keeps client-side shells moving every client tick: a round whose tick count did not advance
/// since the last client tick is ticked here.
final class ShellFlight {
    /// Each tracked round's tick count at the last client tick; null until a tick has seen it.
    private static final Map<Entity, Integer> FLYING = new WeakHashMap<>();

    private ShellFlight() { }

    static void add(Entity round) {
        // No tick count seen yet.
        FLYING.put(round, null);
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> { // after the client tick
            if (FLYING.isEmpty()) return;
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;
            if (level == null) { FLYING.clear(); return; }
            // Not while paused or while the tick rate is frozen.
            if (mc.isPaused() || !level.tickRateManager().runsNormally()) return;
            // Fresh list: removing mid-iteration off the live key set throws.
            for (Entity s : List.copyOf(FLYING.keySet())) {
                if (s.isRemoved() || s.level() != level) { FLYING.remove(s); continue; }
                Integer seen = FLYING.get(s);
                // Not ticked since the last client tick: tick it here.
                if (seen != null && seen == s.tickCount) level.tickNonPassenger(s);
                FLYING.put(s, s.tickCount);
            }
        });
    }
}
