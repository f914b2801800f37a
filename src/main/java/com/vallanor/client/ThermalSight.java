package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.CannonAirDefence;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.StrelaMissileEntity;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/**
 * Thermal sight post effect, toggled by a key while riding a cannon air defence or looking
 * through Orion's camera view, in first person only.
 */
public final class ThermalSight {

    private static final ResourceLocation SHADER = VallaNor.id("shaders/post/thermal.json");

    /** Colour of thermal signatures. */
    public static final int SIGNATURE = 0xFFFF00FF;

    /** Blank texture for entities drawn during the thermal pass. */
    public static final ResourceLocation BLANK = VallaNor.id("textures/entity/thermal_blank.png");

    /** Full-bright lightmap value. */
    public static final int FULL_BRIGHT = 0xF000F0;

    public static final KeyMapping KEY = new KeyMapping("key.vallanor.thermal", InputConstants.Type.KEYSYM,
            InputConstants.KEY_N, "key.categories.vallanor");

    /** Toggled by the key while at a sight; cleared when the player leaves it.
     *  {@link #active()} gates on whether there is anything to see through. */
    private static boolean wanted;

    /** The chain we loaded, null while the shader is off - lets {@link #tick} tell our effect
     *  from another one and know what is ours to shut down. */
    @Nullable
    private static PostChain loaded;

    private ThermalSight() {}

    public static void register(IEventBus modBus) {
        modBus.addListener(RegisterKeyMappingsEvent.class, event -> event.register(KEY));
        modBus.addListener(RegisterGuiLayersEvent.class,
                event -> event.registerBelow(VanillaGuiLayers.CROSSHAIR, VallaNor.id("thermal"),
                        ThermalSight::render));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> tick());
    }

    /** The player is at an optic: riding a cannon air defence or in Orion's camera view. */
    static boolean atSight() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return false;
        Entity v = player.getVehicle();
        return v instanceof CannonAirDefence || OrionCameraView.active();
    }

    /** Thermal is switched on and the player is at a sight. */
    public static boolean active() {
        return wanted && atSight();
    }

    /** Whether {@code entity} shows as a signature while the thermal effect is on: guided
     *  munitions that have not detonated, and Strela missiles. */
    public static boolean signature(Entity entity) {
        return on() && (entity instanceof GuidedMunition m && m.getState() != GuidedMunition.State.DETONATED
                || entity instanceof StrelaMissileEntity);
    }

    /** Our chain is the current effect, the sight is active and the camera is first person. */
    public static boolean on() {
        Minecraft mc = Minecraft.getInstance();
        return loaded != null && mc.gameRenderer.currentEffect() == loaded && active()
                && mc.options.getCameraType().isFirstPerson();
    }

    /** Signature ARGB for a 0..1 heat intensity: full red, with blue rising from 40% to full. */
    public static int marker(float heat) {
        int blue = Math.round(255f * (0.4f + 0.6f * Math.max(0f, Math.min(1f, heat))));
        return 0xFFFF0000 | blue;
    }

    /** A vehicle is running when anyone is driving it or it is moving. */
    public static boolean vehicleRunning(GroundVehicle v) {
        return v.controller() != null || Math.abs(v.groundSpeed()) > 0.02;
    }

    /** How much heat a vehicle shows, 0..1: higher while running, low while parked. */
    public static float vehicleHeat(GroundVehicle v) {
        return vehicleRunning(v) ? 0.5f : 0.12f;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        while (KEY.consumeClick()) if (atSight()) wanted = !wanted;
        boolean on = active() && mc.options.getCameraType().isFirstPerson();
        PostChain current = mc.gameRenderer.currentEffect();
        if (on && (current == null || current != loaded)) {
            // Only load while our chain isn't already current; otherwise every tick would
            // reload a fresh instance.
            mc.gameRenderer.loadEffect(SHADER);
            loaded = mc.gameRenderer.currentEffect();
        } else if (!on && loaded != null) {
            // Only tear down our own chain, never another effect.
            if (current == loaded) mc.gameRenderer.shutdownEffect();
            loaded = null;
        }
        if (!atSight()) wanted = false;
    }

    /** HUD caption while the thermal effect is loaded. */
    private static void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (loaded == null || mc.options.hideGui) return;
        g.drawString(mc.font, Component.translatable("hud.vallanor.thermal"),
                g.guiWidth() / 2 - 8, 8, 0xFFE8F0F6, true);
    }
}
