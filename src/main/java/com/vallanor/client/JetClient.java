package com.vallanor.client;

import com.vallanor.client.map.MapIcons;
import com.vallanor.entity.StrelaMissileEntity;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.network.JetControlPayload;
import com.vallanor.network.JetFirePayload;
import com.vallanor.network.JetsPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** The Su-24M cockpit HUD, the chase camera, the jet's engine smoke, and the pilot's two planned mission targets. */
public final class JetClient {

    // HUD palette: one green, a dimmed green for secondary symbology, and a warning colour.
    private static final int HUD = 0xFF7CFF8A;
    private static final int HUD_DIM = 0xB07CFF8A;
    private static final int WARN = 0xFFFF5A4F;
    private static final int SHADOW = 0x60000000;

    /** Normal chase distance behind the jet; wheel input changes it. */
    private static final float CHASE = 26.0F;
    private static final float CHASE_NEAREST = 12.0F;
    private static final float CHASE_FURTHEST = 60.0F;
    private static float chaseDistance = CHASE;
    /** Extra height of the chase camera above the point it orbits. */
    private static final double CHASE_RISE = 2.5D;
    private static @Nullable Su24mEntity flown;
    private static @Nullable CameraType before;
    private static boolean gearKeyDown;

    /** Number of planned strike targets; the first one is fired at next. */
    public static final int TARGETS = 2;
    private static final BlockPos[] targets = new BlockPos[TARGETS];
    /** Jets to show on the tactical map, as last received in a {@link JetsPayload}. */
    private static List<JetsPayload.Jet> mapJets = List.of();
    private static long mapReceived;
    private static final long STALE_MILLIS = 2_500L;

    private JetClient() {}

    public static void register(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        // While piloting, attack fires at the planned target and use opens the strike screen.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            Su24mEntity jet = piloted();
            // Passengers who are not the pilot keep the vanilla attack and use.
            if (jet == null) return;
            // Suppress the vanilla attack/use and the arm swing.
            event.setCanceled(true);
            event.setSwingHand(false);
            if (event.isAttack()) {
                fire(jet);
            } else if (event.isUseItem() && Minecraft.getInstance().screen == null) {
                Minecraft.getInstance().setScreen(new JetStrikeScreen(jet));
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) ->
                hud(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(true)));
        // The mouse wheel zooms the chase camera in third person.
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseScrollingEvent event) -> {
            // Scrolling while a screen is open, or in first person, keeps its vanilla meaning.
            if (aboard() == null || Minecraft.getInstance().screen != null
                    || Minecraft.getInstance().options.getCameraType().isFirstPerson()) return;
            // A scroll delta of +1 brings the camera 3 blocks closer, within 12 to 60 blocks.
            chaseDistance = Mth.clamp(chaseDistance - (float) event.getScrollDeltaY() * 3.0F,
                    CHASE_NEAREST, CHASE_FURTHEST);
            // Cancelling stops the same scroll from also changing the hotbar slot.
            event.setCanceled(true);
        });
        // No first-person hand while aboard.
        NeoForge.EVENT_BUS.addListener(RenderHandEvent.class, event -> {
            if (aboard() != null) event.setCanceled(true);
        });
        // Keep vanilla's detached camera at least the chase distance away from the jet.
        NeoForge.EVENT_BUS.addListener((CalculateDetachedCameraDistanceEvent event) -> {
            if (event.getCamera().getEntity().getVehicle() instanceof Su24mEntity) {
                // This only ever lengthens vanilla's distance, never shortens it.
                event.setDistance(Math.max(event.getDistance(), CHASE));
            }
        });
    }

    // ---- The tablet's jet layer ---------------------------------------------------------

    /** Stores the latest jet list for the map. */
    public static void accept(JetsPayload payload) {
        mapJets = payload.jets();
        mapReceived = System.currentTimeMillis();
    }

    /** The planes to draw — none, once the stream has been silent for a beat. */
    public static List<JetsPayload.Jet> mapJets() {
        // Before any payload mapReceived is 0, so the elapsed time is huge and the list is empty.
        // After 2.5 s with no new payload the map shows no jets.
        return System.currentTimeMillis() - mapReceived < STALE_MILLIS ? mapJets : List.of();
    }

    /**
     * Draws every known jet on the tactical map.
     *
     * @param toScreen the map's projection from world x/z to screen
     * @param tag      draws the name and status label beside an icon
     */
    public static void drawOnMap(GuiGraphics g, float partialTick, float size,
                                 BiFunction<Double, Double, float[]> toScreen, TagDrawer tag) {
        Minecraft mc = Minecraft.getInstance();
        for (JetsPayload.Jet j : mapJets()) {
            Entity live = mc.level == null ? null : mc.level.getEntity(j.id());
            // A jet the client has loaded is drawn at its interpolated live position. Otherwise
            // the last position from the payload is used.
            double x = live != null ? Mth.lerp(partialTick, live.xo, live.getX()) : j.x();
            double z = live != null ? Mth.lerp(partialTick, live.zo, live.getZ()) : j.z();
            // The icon turns with the jet's heading.
            float yaw = live != null ? live.getViewYRot(partialTick) : j.yaw();

            float[] s = toScreen.apply(x, z);
            int colour = j.flying() ? 0xFF8FD3FF : 0xFF9AA6B2;
            // A tinted glow under the plain icon, brighter while flying.
            MapIcons.draw(g, MapIcons.Icon.SU24M_TOP_GLOW, s[0], s[1], size, yaw + 180.0F,
                    MapIcons.alpha(colour, j.flying() ? 0.9F : 0.5F));
            MapIcons.draw(g, MapIcons.Icon.SU24M_TOP, s[0], s[1], size, yaw + 180.0F, 0xFFFFFFFF);

            Component info = j.flying()
                    ? Component.translatable("gui.vallanor.map.jet.flying",
                    Math.round(j.height()), Math.round(j.speed() * 72.0F))
                    : Component.translatable("gui.vallanor.map.jet.ground");
            Component name = j.missiles() > 0
                    ? Component.translatable("gui.vallanor.map.jet.name_armed", j.missiles())
                    : Component.translatable("entity.vallanor.su24m");
            tag.draw(s, size / 2.0F, name, info, colour);
        }
    }

    /** Places a tag's two lines beside the drawn icon. */
    @FunctionalInterface
    public interface TagDrawer {
        void draw(float[] screen, float size, Component name, Component info, int colour);
    }

    /** The chase camera position while aboard in third person, otherwise {@code placed}. */
    public static Vec3 chase(Vec3 placed, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Su24mEntity jet = aboard();
        // Front view and first person keep vanilla's camera placement.
        if (jet == null || mc.player == null || mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            return placed;
        }
        // Orbit a point above and behind the jet's centre, following its yaw.
        float yaw = Mth.rotLerp(partialTick, jet.yRotO, jet.getYRot());
        // directionFromRotation with pitch 0 is a horizontal unit vector, so the orbit centre sits
        // CENTER_Y up and 2 blocks behind along the interpolated heading.
        Vec3 middle = jet.getPosition(partialTick).add(0.0D, Su24mEntity.CENTER_Y, 0.0D)
                .add(Vec3.directionFromRotation(0.0F, yaw).scale(-2.0D));
        Vec3 look = mc.player.getViewVector(partialTick);
        // The camera sits opposite the player's look direction, so turning the view swings it
        // around the jet.
        Vec3 at = middle.subtract(look.scale(chaseDistance)).add(0.0D, CHASE_RISE, 0.0D);
        // Keep the camera above the ground where the chunk is loaded.
        BlockPos column = BlockPos.containing(at);
        // In an unloaded chunk the heightmap is not read and the camera may go below ground.
        if (mc.level != null && mc.level.hasChunkAt(column)) {
            double ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    column.getX(), column.getZ()) + 1.5D;
            if (at.y < ground) at = new Vec3(at.x, ground, at.z);
        }
        return at;
    }

    /** Key that releases chaff. */
    public static final KeyMapping CHAFF = new KeyMapping("key.vallanor.chaff",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.vallanor");

    /** Missile homing on this jet: 0 = none, 1 = heat-seeking, 2 = radar. */
    private static int incoming;

    /**
     * The first missile found decides the kind, so with both kinds chasing, iteration order picks
     * one. This needs mc.level, which tick() has already checked.
     */
    private static int incoming(Minecraft mc, Su24mEntity jet) {
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof StrelaMissileEntity m && m.targetId() == jet.getId()) {
                return m.heatSeeking() ? 1 : 2;
            }
        }
        return 0;
    }

    /** The jet you are riding, if any. */
    static @Nullable Su24mEntity aboard() {
        Player player = Minecraft.getInstance().player;
        // A wrecked jet counts as not aboard, so the HUD, hand hiding and chase camera stop at
        // once.
        return player != null && player.getVehicle() instanceof Su24mEntity jet && !jet.isWreck()
                ? jet : null;
    }

    /** The jet whose stick is yours. */
    static @Nullable Su24mEntity piloted() {
        Su24mEntity jet = aboard();
        return jet != null && jet.pilot() == Minecraft.getInstance().player ? jet : null;
    }

    // ---- Chase camera -------------------------------------------------------------------

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Clearing flown means boarding after rejoining a world counts as a fresh boarding.
        if (mc.level == null || mc.player == null) {
            flown = null;
            return;
        }
        // Switch to third person on boarding and restore the previous view on leaving.
        Su24mEntity jet = aboard();
        if (jet != flown) {
            // The previous view is saved only on a first boarding. Moving straight from one jet to
            // another takes neither branch and keeps the original view.
            if (jet != null && flown == null) {
                before = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            } else if (jet == null && before != null) {
                mc.options.setCameraType(before);
                before = null;
            }
            flown = jet;
        }
        // Missile warning only while aboard.
        incoming = jet == null ? 0 : incoming(mc, jet);
        // Warning tone every 5 ticks.
        if (incoming > 0 && mc.level.getGameTime() % 5L == 0L) {
            mc.player.playSound(SoundEvents.NOTE_BLOCK_BIT.value(),
                    0.8F, incoming == 1 ? 1.9F : 1.3F); // heat: higher pitch; radar: lower
        }
        Su24mEntity piloted = piloted();
        // Landing gear toggle on the PC's key: lowering always works, raising only while airborne.
        boolean gearKey = com.vallanor.client.SkynexPc.KEY.isDown();
        // While a screen is open no controls are sent and the gear key is ignored.
        if (piloted != null && mc.screen == null) {
            // The previous tick's key state makes a held key toggle only once. It is updated even
            // when not piloting, so a key held while boarding does not toggle at once.
            if (gearKey && !gearKeyDown) {
                // The changed gearCommand goes out in the control payload sent later in this same
                // tick.
                if (!piloted.gearCommand) piloted.gearCommand = true; // command it down
                else if (piloted.airborne) piloted.gearCommand = false; // raise it
                else mc.player.displayClientMessage(
                        Component.translatable("message.vallanor.jet.gear_ground"), true);
            }
            PacketDistributor.sendToServer(JetControlPayload.of(piloted));
        }
        gearKeyDown = gearKey;
    }

    // ---- Particles -----------------------------------------------------------------------

    /** Keeps the engine sound going and feeds exhaust trails while burning or with the afterburner lit. */
    public static void jetTick(Su24mEntity jet) {
        JetSound.keepPlaying(jet);
        // A wreck makes no trail here.
        if (jet.isWreck()) return;
        double back = Su24mEntity.EXHAUST_BACK; // behind the nozzles
        double lift = Su24mEntity.CENTER_Y;
        double size;
        // A burning jet trails smoke even with the engine off and the afterburner out, and its
        // trail is thicker than the afterburner's.
        if (jet.doomed()) {
            size = 2.0D;
        } else if (!jet.afterburner() || !jet.engineRunning()) {
            return;
        } else {
            size = 1.6D;
        }
        // One trail per nozzle, with mirrored side offsets; i keeps the two trails apart.
        for (int i = 0; i < 2; i++) {
            SmokeTrails.feed(jet, SmokeTrails.Style.JET, i,
                    lift, back, i == 0 ? -Su24mEntity.EXHAUST_SIDE : Su24mEntity.EXHAUST_SIDE, size, 1.0D, 0.0D);
        }
    }

    // ---- Commands ------------------------------------------------------------------------

    /** Fires at the first planned target and moves the next one up. */
    private static void fire(Su24mEntity jet) {
        Player player = Minecraft.getInstance().player;
        // With no missiles, or on the ground, attack does nothing and shows no message.
        if (player == null || jet.missiles() == 0 || !jet.flying()) return;
        BlockPos t = targets[0];
        if (t == null) {
            // The hint names the key currently bound to use, which opens the strike screen.
            player.displayClientMessage(Component.translatable("message.vallanor.jet.no_target",
                    com.vallanor.client.SeatKeys.row(Minecraft.getInstance().options.keyUse,
                            Component.empty()).key()), true);
            return;
        }
        // Only horizontal distance from the block centre counts. Too close a target is refused and
        // stays in slot 0.
        if (Math.hypot(t.getX() + 0.5 - jet.getX(), t.getZ() + 0.5 - jet.getZ())
                < Su24mEntity.MIN_LAUNCH) {
            player.displayClientMessage(Component.translatable(
                    "message.vallanor.jet.too_close", 150), true);
            return;
        }
        // The client knows only the target's column, so the height is sent as NaN and the aim
        // point is the block centre in x and z.
        PacketDistributor.sendToServer(new JetFirePayload(jet.getId(), t.getX() + 0.5D, Double.NaN, t.getZ() + 0.5D));
        // The used target is dropped; the next one moves up.
        System.arraycopy(targets, 1, targets, 0, TARGETS - 1);
        targets[TARGETS - 1] = null;
    }

    // ---- Targets -------------------------------------------------------------------------

    /** The planned target at {@code i}; index 0 is fired at next. */
    public static @Nullable BlockPos target(int i) {
        // i must be from 0 to TARGETS - 1, or the array access throws.
        return targets[i];
    }

    public static void setTarget(int i, @Nullable BlockPos pos) {
        // immutable() keeps a mutable position handed in from changing the stored target later.
        targets[i] = pos == null ? null : pos.immutable();
    }

    public static void clearTargets() {
        Arrays.fill(targets, null);
    }

    // ---- HUD -----------------------------------------------------------------------------

    private static void hud(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        Su24mEntity jet = aboard();
        if (jet == null || mc.options.hideGui || mc.player == null || mc.level == null) return;
        Font font = mc.font;
        boolean pilot = jet.pilot() == mc.player;
        int w = g.guiWidth();
        int h = g.guiHeight();
        int cx = w / 2;
        int cy = h / 2;
        // Blocks per tick × 20 × 3.6 gives km/h, so 5 blocks per tick reads 360.
        double speed = jet.seenSpeed * 20.0D * 3.6D;
        double height = jet.heightOverGround();
        // Climb is blocks per second from the change in y over the last tick.
        double climb = (jet.getY() - jet.yo) * 20.0D;
        float throttle = jet.throttleShown();
        // Blinking is on for 6 ticks and off for 6.
        boolean blink = mc.level.getGameTime() / 6L % 2L == 0L;
        // Pixels per degree of view, so markers sit on their true bearing.
        float fov = mc.options.fov().get();
        // Half the screen height spans half the vertical field of view. At fov 70 and a height of
        // 240 that is 120 / 35 ≈ 3.4 px per degree, and the same scale is used sideways.
        float perDegree = h / 2.0F / (fov / 2.0F);
        float dYaw = Mth.wrapDegrees(Mth.rotLerp(partialTick, jet.yRotO, jet.getYRot())
                - mc.player.getViewYRot(partialTick));
        float dPitch = Mth.lerp(partialTick, jet.xRotO, jet.getXRot()) - mc.player.getViewXRot(partialTick);
        // Markers more than 80° off the view are not drawn.
        if (Math.abs(dYaw) < 80.0F && Math.abs(dPitch) < 80.0F) {
            int nx = Math.round(cx + dYaw * perDegree);
            int ny = Math.round(cy + dPitch * perDegree);
            g.fill(nx - 9, ny, nx - 3, ny + 1, HUD);
            g.fill(nx + 4, ny, nx + 10, ny + 1, HUD);
            g.fill(nx, ny - 6, nx + 1, ny - 2, HUD);
            g.fill(nx - 3, ny, nx - 2, ny + 3, HUD);
            g.fill(nx + 3, ny, nx + 4, ny + 3, HUD);
        }
        // Flight path marker.
        Vec3 path = jet.flightPath();
        // A near-zero path has no usable direction.
        if (jet.flying() && path.lengthSqr() > 1.0E-4D) {
            Vec3 pd = path.normalize();
            // atan2(-x, z) follows Minecraft's yaw, where 0 faces +Z. Pitch is the negated asin
            // because positive pitch looks down. The clamp keeps asin defined when rounding pushes
            // y past ±1.
            float py = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-pd.x, pd.z))
                    - mc.player.getViewYRot(partialTick));
            float pp = (float) -Math.toDegrees(Math.asin(Mth.clamp(pd.y, -1.0D, 1.0D)))
                    - mc.player.getViewXRot(partialTick);
            if (Math.abs(py) < 80.0F && Math.abs(pp) < 80.0F) {
                int px = Math.round(cx + py * perDegree);
                int pz = Math.round(cy + pp * perDegree);
                g.fill(px - 2, pz - 3, px + 3, pz - 2, HUD);
                g.fill(px - 2, pz + 2, px + 3, pz + 3, HUD);
                g.fill(px - 3, pz - 2, px - 2, pz + 2, HUD);
                g.fill(px + 2, pz - 2, px + 3, pz + 2, HUD);
                g.fill(px - 9, pz, px - 3, pz + 1, HUD);
                g.fill(px + 3, pz, px + 9, pz + 1, HUD);
                g.fill(px, pz - 7, px + 1, pz - 3, HUD);
            }
        }
        heading(g, font, cx, 6, Mth.rotLerp(partialTick, jet.yRotO, jet.getYRot()));
        // Speed readout and throttle bar on the left, altitude and climb on the right.
        int bw = 62;
        int lx = cx - 96 - bw;
        int rx = cx + 96;
        // Under 2 blocks per tick (144 km/h) while flying, the speed box blinks and the stall
        // warning can show.
        boolean slow = jet.flying() && jet.seenSpeed < 2.0;
        readout(g, font, lx, cy - 13, bw, Long.toString(Math.round(speed)),
                Component.translatable("hud.vallanor.jet.kmh"), slow && blink ? WARN : HUD);
        int ty = cy + 15;
        g.fill(lx, ty, lx + bw, ty + 5, SHADOW);
        // The bar fills in green up to 90 %, and anything above is drawn in the warning colour.
        // With bw = 62 the inner bar is 60 px and the 90 % mark sits 54 px in.
        g.fill(lx + 1, ty + 1, lx + 1 + Math.round((bw - 2) * Math.min(throttle, 0.9F)), ty + 4, HUD);
        if (throttle > 0.9F) // afterburner range above 90 %
            g.fill(lx + 1 + Math.round((bw - 2) * 0.9F), ty + 1,
                    lx + 1 + Math.round((bw - 2) * throttle), ty + 4, WARN);
        g.fill(lx + 1 + Math.round((bw - 2) * 0.9F), ty - 1, lx + 2 + Math.round((bw - 2) * 0.9F), ty + 6, HUD_DIM);
        Component thr = Component.translatable(jet.afterburner()
                ? "hud.vallanor.jet.afterburner" : "hud.vallanor.jet.throttle", Math.round(throttle * 100.0F));
        text(g, font, thr, lx + (bw - font.width(thr)) / 2, ty + 8, jet.afterburner() ? WARN : HUD_DIM);
        // Low means under 40 m over ground while sinking faster than 8 blocks per second.
        boolean low = jet.flying() && height < 40.0 && climb < -8.0;
        // Height above ground.
        readout(g, font, rx, cy - 13, bw, Long.toString(Math.round(height)),
                Component.translatable("hud.vallanor.jet.m"), low && blink ? WARN : HUD);
        Component vs = Component.translatable("hud.vallanor.jet.climb", String.format("%+.0f", climb));
        text(g, font, vs, rx + (bw - font.width(vs)) / 2, ty + 2, climb < -15.0 ? WARN : HUD_DIM);
        BlockPos next = targets[0];
        // Only the pilot sees the aim tile, and only while missiles remain.
        if (jet.missiles() > 0 && pilot) {
            Component aim = Component.translatable("hud.vallanor.jet.no_target");
            int aimColour = HUD_DIM;
            if (next != null) {
                long range = Math.round(Math.hypot(next.getX() + 0.5 - jet.getX(),
                        next.getZ() + 0.5 - jet.getZ()));
                aim = Component.translatable("hud.vallanor.jet.target_planned", 1, range);
                // The range is horizontal like fire()'s check, so a warning-coloured range means
                // attack will be refused.
                aimColour = range < Su24mEntity.MIN_LAUNCH ? WARN : HUD;
                targetMarker(g, font, mc, jet, next, perDegree, cx, cy, partialTick);
            }
            int aimW = 5 + font.width(aim) + 5;
            int tx = cx - aimW / 2;
            int tt = h - 64;
            tile(g, tx, tt, aimW, aimColour);
            text(g, font, aim, tx + 5, tt + 3, aimColour);
        }
        // Only one warning shows, in this priority: fire, heat-seeking missile, radar missile,
        // pull up, stall.
        Component warning = jet.doomed()
                ? Component.translatable("hud.vallanor.jet.fire")
                : incoming == 1 ? Component.translatable("hud.vallanor.jet.missile")
                : incoming == 2 ? Component.translatable("hud.vallanor.jet.missile_radar")
                : low ? Component.translatable("hud.vallanor.jet.pull_up")
                : slow ? Component.translatable("hud.vallanor.jet.stall") : null;
        if (warning != null && blink) {
            int ww = font.width(warning);
            g.fill(cx - ww / 2 - 5, cy - 46, cx + ww / 2 + 5, cy - 32, 0xA0300000);
            text(g, font, warning, cx - ww / 2, cy - 43, WARN);
        }
        keys(g, font, jet, pilot);
    }

    /** The compass: heading tape and a numeric readout. */
    private static void heading(GuiGraphics g, Font font, int cx, int top, float yaw) {
        int half = 90; // degrees visible either side of the heading
        // Yaw 0 faces +Z, so it reads 180 (S); yaw 180 reads 0 (N) and yaw -90 reads 90 (E).
        float compass = Mth.positiveModulo(yaw + 180.0F, 360.0F); // -Z (north) is heading 0
        g.fill(cx - half - 4, top, cx + half + 4, top + 24, SHADOW);
        // One pixel per degree, so the tape spans ±90 px.
        for (int d = -half; d <= half; d++) {
            float deg = compass + d;
            int mark = Math.round(deg);
            if (Math.abs(deg - mark) > 0.5F || Math.floorMod(mark, 5) != 0) continue;
            int x = cx + d;
            int at = Math.floorMod(mark, 360);
            // A tick every 5°, a taller one every 10°, and a label every 30°. Labels between the
            // compass points show tens, so 30 reads "3".
            boolean ten = at % 10 == 0;
            g.fill(x, top + 13 - (ten ? 5 : 2), x + 1, top + 13, ten ? HUD : HUD_DIM);
            // Labels keep 8 px clear of the tape ends.
            if (at % 30 == 0 && Math.abs(d) < half - 8) {
                String label = switch (at) {
                    case 0 -> "N";
                    case 90 -> "E";
                    case 180 -> "S";
                    case 270 -> "W";
                    default -> Integer.toString(at / 10);
                };
                g.drawString(font, label, x - font.width(label) / 2 + 1, top + 15, HUD_DIM, false);
            }
        }
        // A heading of 359.6 rounds to 360 and the modulo shows it as 000.
        String now = String.format("%03d", Math.round(compass) % 360);
        int nw = font.width(now);
        g.fill(cx - nw / 2 - 3, top + 1, cx + nw / 2 + 4, top + 11, 0xE0000000);
        g.drawString(font, now, cx - nw / 2 + 1, top + 2, HUD, false);
    }

    /** Big figure over a caption inside a bordered box. */
    private static void readout(GuiGraphics g, Font font, int x, int y, int width,
                                String figure, Component unit, int colour) {
        g.fill(x, y, x + width, y + 24, SHADOW);
        g.fill(x, y, x + width, y + 1, colour);
        g.fill(x, y + 23, x + width, y + 24, colour);
        g.fill(x, y, x + 1, y + 24, colour);
        g.fill(x + width - 1, y, x + width, y + 24, colour);
        g.pose().pushPose();
        // At 1.5× scale the figure's drawn width is 1.5 × its width, so shifting left by 0.75 ×
        // width centres it.
        g.pose().translate(x + width / 2.0F - font.width(figure) * 0.75F, y + 3, 0.0F);
        g.pose().scale(1.5F, 1.5F, 1.0F);
        g.drawString(font, figure, 0, 0, colour, true);
        g.pose().popPose();
        g.drawString(font, unit, x + width - font.width(unit) - 3, y + 14, HUD_DIM, false);
    }

    /**
     * The controls legend. Launch is listed only when there is a missile and a planned
     * target to fire at.
     */
    private static void keys(GuiGraphics g, Font font, Su24mEntity jet, boolean pilot) {
        Minecraft mc = Minecraft.getInstance();
        // Keys are read from the live bindings; the mouse and the wheel are fixed labels.
        List<SeatKeys.Row> rows = new ArrayList<>();
        if (pilot) {
            rows.add(new SeatKeys.Row(key("mouse").getString(), key("jet_aim")));
            rows.add(new SeatKeys.Row(Boarding.keyName(mc.options.keyUp).getString()
                    + "/" + Boarding.keyName(mc.options.keyDown).getString(), key("jet_throttle")));
            if (jet.flying()) {
                rows.add(new SeatKeys.Row(Boarding.keyName(mc.options.keyLeft).getString()
                        + "/" + Boarding.keyName(mc.options.keyRight).getString(), key("jet_roll")));
                rows.add(SeatKeys.row(com.vallanor.client.SkynexPc.KEY, key(
                        jet.gearDown() ? "jet_gear_up" : "jet_gear_down"))); // landing-gear toggle
                rows.add(SeatKeys.row(mc.options.keyJump, Component.translatable(
                        "hud.vallanor.keys.jet_flares", jet.flares())));
                rows.add(SeatKeys.row(CHAFF, Component.translatable(
                        "hud.vallanor.keys.jet_chaff", jet.chaff())));
                // This row matches fire()'s conditions: flying, at least one missile and a planned
                // target.
                if (jet.missiles() > 0 && targets[0] != null) {
                    rows.add(SeatKeys.row(mc.options.keyAttack, key("jet_launch")));
                }
            } else {
                rows.add(SeatKeys.row(mc.options.keyJump, key("jet_brakes")));
            }
        }
        // Use opens the strike map.
        if (pilot) rows.add(SeatKeys.row(mc.options.keyUse, key("jet_map")));
        if (!mc.options.getCameraType().isFirstPerson()) {
            rows.add(new SeatKeys.Row(key("wheel_key").getString(), key("jet_camera")));
        }
        // While flying, the leave key is labelled as a jump out rather than an exit.
        rows.add(SeatKeys.row(Boarding.KEY, key(jet.flying() ? "jet_jump" : "exit")));

        rows = SeatKeys.fold(rows);
        int width = 0;
        for (SeatKeys.Row r : rows) width = Math.max(width, Boarding.keycapWidth(font, r.key(), r.action()));
        int w = g.guiWidth();
        int h = g.guiHeight();
        // The legend moves up when it would reach into the central HUD.
        int right = w - 6;
        // If the scaled legend's left edge would come within 95 px of the centre, it is raised 44
        // px to clear the central HUD.
        int bottom = right - Math.round(width * SeatKeys.scale()) < w / 2 + 95 ? h - 50 : h - 6;
        SeatKeys.columnAsIs(g, font, rows, right, bottom);
    }

    /** A diamond on the planned target when it is within view. */
    private static void targetMarker(GuiGraphics g, Font font, Minecraft mc, Su24mEntity jet,
                                     BlockPos t, float perDegree, int cx, int cy, float partialTick) {
        // An unloaded target column falls back to the ground height under the jet.
        double ground = mc.level.hasChunkAt(t)
                ? (double) mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, t.getX(), t.getZ())
                : jet.getY() - jet.heightOverGround();
        Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        // The bearing is measured from the camera, not the jet, because the marker is placed
        // relative to the player's view.
        Vec3 to = new Vec3(t.getX() + 0.5, ground, t.getZ() + 0.5).subtract(eye).normalize();
        float dy = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(-to.x, to.z))
                - mc.player.getViewYRot(partialTick));
        float dp = (float) -Math.toDegrees(Math.asin(Mth.clamp(to.y, -1.0, 1.0)))
                - mc.player.getViewXRot(partialTick);
        if (Math.abs(dy) > 80.0F || Math.abs(dp) > 80.0F) return;
        int x = Math.round(cx + dy * perDegree);
        int y = Math.round(cy + dp * perDegree);
        // Diamond outline.
        for (int i = 0; i <= 5; i++) {
            g.fill(x - 5 + i, y - i, x - 4 + i, y - i + 1, WARN);
            g.fill(x + 5 - i, y - i, x + 6 - i, y - i + 1, WARN);
            g.fill(x - 5 + i, y + i, x - 4 + i, y + i + 1, WARN);
            g.fill(x + 5 - i, y + i, x + 6 - i, y + i + 1, WARN);
        }
        g.drawString(font, "1", x + 8, y - 4, WARN, true);
    }

    private static Component key(String name) {
        return Component.translatable("hud.vallanor.keys." + name);
    }

    /** A dark tile with a border in the given colour. */
    private static void tile(GuiGraphics g, int x, int y, int width, int colour) {
        // The border keeps the colour's RGB but uses the tile's 0x90 alpha.
        int edge = (colour & 0x00FFFFFF) | 0x90000000;
        g.fill(x, y, x + width, y + 14, 0x90000000);
        g.fill(x, y, x + width, y + 1, edge);
        g.fill(x, y + 13, x + width, y + 14, edge);
        g.fill(x, y + 1, x + 1, y + 13, edge);
        g.fill(x + width - 1, y + 1, x + width, y + 13, edge);
    }

    private static void text(GuiGraphics g, Font font, Component text, int x, int y, int colour) {
        g.drawString(font, text, x, y, colour, true);
    }
    /** Whether {@code e} is riding a jet. */
    static boolean crew(Entity e) { return e.getVehicle() instanceof Su24mEntity; }
}
