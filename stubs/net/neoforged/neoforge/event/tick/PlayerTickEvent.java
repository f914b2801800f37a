// Stand-in for NeoForge's PlayerTickEvent.
package net.neoforged.neoforge.event.tick;

public abstract class PlayerTickEvent extends net.neoforged.neoforge.event.entity.player.PlayerEvent {
    public static class Pre extends PlayerTickEvent {
    }
    public static class Post extends PlayerTickEvent {
    }
}
