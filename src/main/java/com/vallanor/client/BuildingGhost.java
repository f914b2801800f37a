package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Building;
import com.vallanor.item.BuildingItem;
import com.vallanor.network.BuildingTurnPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.util.Color;

/**
 * The client-side preview for a building held in hand: a tinted copy of the structure at the block
 * face you aim at, facing you and turned by the mouse wheel, the turn being sent to the server through
 * {@link BuildingTurnPayload}. A hint above the hotbar shows the turn and, when placement is refused,
 * why.
 */
public final class BuildingGhost {

    /** Green where the rule passes, red where it would refuse. */
    private static final Color FITS = Color.ofARGB(0x8C, 0xA0, 0xFF, 0xAA);
    private static final Color BLOCKED = Color.ofARGB(0x8C, 0xFF, 0x64, 0x5A);
    /** Degrees one wheel notch turns, and with shift held. */
    private static final int STEP = 5;
    private static final int FINE_STEP = 1;

    /** The turn in degrees, sent to the server on change; reset to {@code 0} on login. */
    private static int turn;
    /** Wheel notches not yet spent: fractional scroll deltas bank up here. */
    private static double scrolled;
    /** One ghost entity per building item, reused across frames. */
    private static final Map<BuildingItem<?>, Entity> ghosts = new HashMap<>();
    private static @Nullable ClientLevel ghostsLevel;
    /** What was drawn, for the hotbar line; {@code null} when nothing is shown. */
    private static @Nullable Entity shown;
    private static boolean fits;
    private static @Nullable String refusal;
    private static @Nullable BuildingItem<?> shownItem;
    /** True exactly while the ghost renders. */
    private static boolean drawing;

    private BuildingGhost() {}

    /** Registers the HUD line, the wheel turn, the ghost drawing and the reset on login. */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(
                VanillaGuiLayers.SELECTED_ITEM_NAME, VallaNor.id("building_hint"), BuildingGhost::hint));
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> {
            if (shown != null && Minecraft.getInstance().screen == null) {
                turn(event.getScrollDeltaY());
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                draw(event.getCamera().getPosition(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingIn event) -> {
            turn = 0;
            ghosts.clear();
        });
    }

    /** Adopt a turn a debug command set, and send it to the server like a scroll would. */
    public static void debugTurn(int degrees) {
        turn = Math.floorMod(degrees, 360);
        PacketDistributor.sendToServer(new BuildingTurnPayload(turn));
    }

    /** True exactly while the ghost renders, so rendering code can tell it apart from a real building. */
    public static boolean drawing() {
        return drawing;
    }

    /** The ghost's tint: {@link #FITS green} where it fits, {@link #BLOCKED red} otherwise. */
    public static Color tint() {
        return fits ? FITS : BLOCKED;
    }

    /** The building held in either hand, or {@code null}. */
    private static @Nullable BuildingItem<?> held(Player player) {
        for (var hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).getItem() instanceof BuildingItem<?> item) return item;
        }
        return null;
    }

    private static void turn(double delta) {
        scrolled += delta;
        int notches = (int) scrolled;
        if (notches == 0) return;
        scrolled -= notches;
        turn = Math.floorMod(turn + notches * (Screen.hasShiftDown() ? FINE_STEP : STEP), 360);
        PacketDistributor.sendToServer(new BuildingTurnPayload(turn));
    }

    /**
     * Draws the ghost at the block you face, placed facing you and turned by {@link #turn}, and
     * remembers whether it fits for the hint. Draws nothing when no building is held or no block is
     * aimed at.
     */
    private static void draw(Vec3 cam, float partialTick) {
        var mc = Minecraft.getInstance();
        shown = null;
        var player = mc.player;
        if (player == null || mc.level == null
                || player.isSpectator()
                || !(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        var item = held(player);
        if (item == null) return;

        // One ghost per item, rebuilt with the level so no stale instance from another world is reused.
        if (ghostsLevel != mc.level) {
            ghosts.clear();
            ghostsLevel = mc.level;
        }
        var ghost = ghosts.computeIfAbsent(item, i -> i.create(mc.level));
        if (ghost == null) return;

        item.place(ghost, hit.getBlockPos().relative(hit.getDirection()), player.getYRot(), turn);
        // Consult the rule for the tint, only now the pose is set, and remember it and which item it
        // was for the keycap hint.
        refusal = ((Building) ghost).refusal();
        fits = refusal == null;
        shown = ghost;
        shownItem = item;

        var buffers = mc.renderBuffers().bufferSource();
        drawing = true;
        try {
            mc.getEntityRenderDispatcher().render(ghost,
                    ghost.getX() - cam.x, ghost.getY() - cam.y, ghost.getZ() - cam.z,
                    ghost.getYRot(), partialTick, new PoseStack(), buffers, LightTexture.FULL_BRIGHT);
            // Flush the ghost's batch now, while drawing is still set.
            buffers.endBatch();
        } finally {
            drawing = false;
        }
    }

    /**
     * The readout above the hotbar, in the boarding hint's style: a keycap for the wheel, the turn,
     * and, only while the rule refuses, why.
     */
    private static void hint(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        if (shown == null || mc.options.hideGui || mc.screen != null) return;
        var name = Component.translatable("hud.vallanor.building.turn", turn);
        // "no room" is shared; any other refusal is explained by the item itself.
        if (!fits && refusal != null && shownItem != null) {
            name = name.copy().append(" · ").append("no_room".equals(refusal)
                    ? Component.translatable("hud.vallanor.building.no_room")
                    : shownItem.refusalMessage(refusal));
        }
        var font = mc.font;
        String key = Component.translatable("hud.vallanor.building.wheel").getString();
        int x = (g.guiWidth() - Boarding.keycapWidth(font, key, name)) / 2;
        Boarding.keycap(g, font, key, name, x, g.guiHeight() - 92, fits);
    }
}
