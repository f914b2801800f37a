// Stand-in for NeoForge's ClientPlayerNetworkEvent.
package net.neoforged.neoforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
