// Stand-in for NeoForge's PlayerEvent.
package net.neoforged.neoforge.event.entity.player;

public abstract class PlayerEvent extends net.neoforged.neoforge.event.entity.EntityEvent {
    public static class PlayerLoggedInEvent extends PlayerEvent {
    }
}
