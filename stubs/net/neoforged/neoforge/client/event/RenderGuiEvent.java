// Stand-in for NeoForge's RenderGuiEvent.
package net.neoforged.neoforge.client.event;

public abstract class RenderGuiEvent extends net.neoforged.bus.api.Event {
    public static class Post extends RenderGuiEvent {
    }
}
