package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.GroundVehicle;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

/** View for the driver of a ground vehicle: tilts the first-person camera with
 *  the hull, hides the crosshair, action-bar message and hand, draws the driver
 *  panel, and keeps the detached camera far enough out to see the hull. */
public final class DriverView {

    private DriverView() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(
                VanillaGuiLayers.CROSSHAIR, VallaNor.id("driver_panel"), DriverView::render));
        // the panel takes the place of the crosshair and the action-bar message
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre event) -> {
            if (driving() != null && (event.getName().equals(VanillaGuiLayers.CROSSHAIR)
                    || event.getName().equals(VanillaGuiLayers.OVERLAY_MESSAGE))) {
                event.setCanceled(true);
            }
        });
        // no hand while driving
        NeoForge.EVENT_BUS.addListener((RenderHandEvent event) -> {
            if (driving() != null) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener(DriverView::tilt);
        // F5 leaves enough distance to see the hull instead of clipping inside it
        NeoForge.EVENT_BUS.addListener((CalculateDetachedCameraDistanceEvent event) -> {
            if (event.getCamera().getEntity().getVehicle() instanceof GroundVehicle v) {
                event.setDistance(Math.max(event.getDistance(),
                        (float) Math.max(11.0, v.body.front() + v.body.rear() + 3.0)));
            }
        });
    }

    @Nullable
    static GroundVehicle driving() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getVehicle() instanceof GroundVehicle v
                && !v.isWreck() && v.driver() == player ? v : null;
    }

    private static void tilt(ViewportEvent.ComputeCameraAngles event) {
        GroundVehicle vehicle = driving();
        if (vehicle == null || !Minecraft.getInstance().options.getCameraType().isFirstPerson()) {
            return;
        }
        float pt = (float) event.getPartialTick();
        float pitch = Mth.lerp(pt, vehicle.pitchO, vehicle.pitch);
        float roll = Mth.lerp(pt, vehicle.rollO, vehicle.roll);
        // split the hull's pitch and roll by where the view looks relative to the hull
        float look = (event.getYaw() - Mth.rotLerp(pt, vehicle.yRotO, vehicle.getYRot())) * Mth.DEG_TO_RAD;
        event.setPitch(event.getPitch() - (pitch * Mth.cos(look) + roll * Mth.sin(look)));
        event.setRoll(event.getRoll() - roll * Mth.cos(look) + pitch * Mth.sin(look));
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        GroundVehicle vehicle = driving();
        if (vehicle == null || mc.options.hideGui) {
            return;
        }
        DriverPanel.draw(graphics, mc, vehicle, delta.getGameTimeDeltaPartialTick(true));
    }
}
