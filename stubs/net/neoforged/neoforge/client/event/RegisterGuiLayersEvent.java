// Stand-in for NeoForge's RegisterGuiLayersEvent.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

// Mods place their HUD layers among the vanilla ones (which draw nothing here).
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record Entry(ResourceLocation name, LayeredDraw.Layer layer) {}

    private final List<Entry> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation id : VanillaGuiLayers.ORDER) layers.add(new Entry(id, (g, d) -> {}));
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(id)) return i;
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    private void add(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        for (Entry e : layers) if (e.name().equals(id)) throw new IllegalStateException("GUI layer " + id + " already registered");
        layers.add(index, new Entry(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(indexOf(other) + 1, id, layer);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        add(indexOf(other), id, layer);
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(layers.size(), id, layer);
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        add(0, id, layer);
    }

    // Host-internal: every layer, bottom first.
    public List<Entry> layers() { return layers; }
}
