// Stand-in for NeoForge's RenderPlayerEvent.
package net.neoforged.neoforge.client.event;

public abstract class RenderPlayerEvent extends net.neoforged.bus.api.Event {
    public static class Pre extends RenderPlayerEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
    public static class Post extends RenderPlayerEvent {
    }
}
