// Stand-in for NeoForge's ViewportEvent.
package net.neoforged.neoforge.client.event;

public abstract class ViewportEvent extends net.neoforged.bus.api.Event {
    public static class ComputeCameraAngles extends ViewportEvent {
    }
    public static class ComputeFogColor extends ViewportEvent {
    }
    public static class ComputeFov extends ViewportEvent {
    }
    public static class RenderFog extends ViewportEvent implements net.neoforged.bus.api.ICancellableEvent {
    }
}
