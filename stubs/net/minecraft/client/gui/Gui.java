// Stand-in for Minecraft's Gui.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

// The in-game HUD: its layers (vanilla ones draw nothing) and the action bar message.
public class Gui {
    private final Minecraft minecraft;
    private final List<RegisterGuiLayersEvent.Entry> layers = new ArrayList<>();
    @Nullable private Component overlayMessage;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    // Host-internal: the layers RegisterGuiLayersEvent ordered.
    public void setLayers(List<RegisterGuiLayersEvent.Entry> layers) {
        this.layers.clear();
        this.layers.addAll(layers);
    }

    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (minecraft.options.hideGui) return;
        if (NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker)).isCanceled()) return;
        for (RegisterGuiLayersEvent.Entry e : layers) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, deltaTracker, e.name(), e.layer())).isCanceled()) {
                continue;
            }
            e.layer().render(graphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, deltaTracker, e.name(), e.layer()));
        }
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }

    /**
     * animateColor is ignored here, while the real Gui keeps it to tint the message as it fades.
     */
    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.overlayMessageTime = 60;
    }

    @Nullable public Component getOverlayMessage() {
        return overlayMessageTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayMessageTime > 0) overlayMessageTime--;
    }
}
