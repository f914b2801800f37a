package com.vallanor.client;

import com.vallanor.entity.Artillery;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/** The key that opens the fire panel, client-side. */
public final class FirePanelClient {
    public static final KeyMapping KEY = new KeyMapping(
            "key.vallanor.fire_panel",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_V,
            "key.categories.vallanor");

    private FirePanelClient() {
    }

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(KEY));

        // Leaving the server makes the panel screen forget its state.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut ignored) -> FirePanelScreen.forget());

        // Each key press opens the panel if the player is seated at a gun and no screen is open.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            Minecraft mc = Minecraft.getInstance();
            while (KEY.consumeClick()) {
                Entity gun = seat();
                if (gun != null && mc.screen == null) FirePanelScreen.open(gun);
            }
        });
    }

    /** The artillery the local player is riding, if any and not a wreck. */
    @Nullable
    static Entity seat() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getVehicle() instanceof Artillery a && !a.isWreck()
                ? mc.player.getVehicle() : null;
    }
}
