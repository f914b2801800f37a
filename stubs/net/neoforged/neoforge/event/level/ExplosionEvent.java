// Stand-in for NeoForge's ExplosionEvent.
package net.neoforged.neoforge.event.level;

public abstract class ExplosionEvent extends net.neoforged.bus.api.Event {
    public static class Detonate extends ExplosionEvent {
    }
}
