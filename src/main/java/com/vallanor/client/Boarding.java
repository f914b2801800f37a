package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.DerivatsiyaEntity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.network.StrelaCommandPayload;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Boarding the mod's vehicles on foot. The board key seats you in the vehicle at hand, or dismounts
 * the one you ride; the HUD hint above the hotbar names the seat it would take, and the camera glides
 * across a mount or dismount instead of cutting.
 */
public final class Boarding {

    /** The board/dismount key, {@code F} by default. */
    public static final KeyMapping KEY = new KeyMapping(
            "key.vallanor.board", InputConstants.Type.KEYSYM, 70, "key.categories.vallanor");

    /** Moves you to another seat of the vehicle you ride, {@code H} by default. */
    public static final KeyMapping SWITCH = new KeyMapping(
            "key.vallanor.switch_seat", InputConstants.Type.KEYSYM, 72,
            "key.categories.vallanor");

    /** How far past the player's box a vehicle's boxes may lie and still count as at hand. */
    private static final double NEAR = 2.0;
    /** How far the eye ray looks for a vehicle. */
    private static final double REACH = 6;
    private static final long GLIDE_MS = 500;

    /** Where the eye was last placed; a glide starts from it. */
    private static @Nullable Vec3 lastCamera;
    /**
     * The eye position a running glide starts from, or {@code null} when none runs. Set on both
     * mounting and dismounting a boardable vehicle.
     */
    private static @Nullable Vec3 glideFrom;
    private static @Nullable Entity lastVehicle;
    private static long glideStart;

    private Boarding() {}

    /**
     * The key mappings and the hint layer register on the mod bus; the tick handler goes on the
     * game bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            event.register(KEY);
            event.register(SWITCH);
        });
        modBus.addListener((RegisterGuiLayersEvent event) -> event.registerAbove(
                VanillaGuiLayers.SELECTED_ITEM_NAME, VallaNor.id("boarding_hint"), Boarding::hint));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            var mc = Minecraft.getInstance();
            while (SWITCH.consumeClick()) {
                if (mc.screen == null && mc.player != null
                        && mc.player.getVehicle() instanceof GroundVehicle v && (!boards(v) || v instanceof HowitzerEntity)) {
                    PacketDistributor.sendToServer(new StrelaCommandPayload(v.getId(), StrelaCommandPayload.SWITCH, (byte) 0));
                }
            }
            while (KEY.consumeClick()) {
                var me = mc.player;
                // The click is still consumed, so presses made while a screen is open are dropped,
                // not kept for later.
                if (me == null || mc.screen != null) continue;
                // A ground vehicle at hand outranks a jet; the jet is only looked for when none is near.
                Su24mEntity jet = me.getVehicle() instanceof Su24mEntity j ? j
                        : me.isPassenger() || near(me) != null ? null : nearJet(me);
                if (jet != null) {
                    // Aboard, the key dismounts. From the ground a full cockpit is a key that does
                    // nothing rather than a packet the server refuses.
                    if (me.isPassenger() || jetSeat(jet) != null) {
                        PacketDistributor.sendToServer(new StrelaCommandPayload(jet.getId(),
                                me.isPassenger() ? StrelaCommandPayload.EXIT : StrelaCommandPayload.SIT,
                                (byte) 0));
                        if (mc.options.keySwapOffhand.same(KEY)) {
                            // Swallow the offhand swap bound to the same key, so the press only boards.
                            while (mc.options.keySwapOffhand.consumeClick()) { }
                        }
                    }
                    continue;
                }
                var ride = me.getVehicle();
                // Pressing while riding a boardable vehicle dismounts from it; from the ground the
                // vehicle under the crosshair, else the nearest one at hand, is boarded.
                var vehicle = ride instanceof GroundVehicle v && boards(v) ? v
                        : me.isPassenger() ? null : near(me);
                // From the ground a full crew is a key that does nothing, as the hint already shows.
                // A dismount (already riding) always answers.
                if (vehicle != null && (me.isPassenger() || seatFor(vehicle) != null)) {
                    PacketDistributor.sendToServer(new StrelaCommandPayload(vehicle.getId(),
                            me.isPassenger() ? StrelaCommandPayload.EXIT : StrelaCommandPayload.SIT, (byte) 0));
                    if (mc.options.keySwapOffhand.same(KEY)) {
                        // F is also the default offhand-swap key: pressing it to board must board,
                        // not also move your offhand item.
                        while (mc.options.keySwapOffhand.consumeClick()) { }
                    }
                }
            }
        });
    }

    /** The vehicles this key boards; the key handler and the HUD hint share it. */
    static boolean boards(Entity vehicle) {
        return vehicle instanceof Su24mEntity || vehicle instanceof GepardEntity
                || vehicle instanceof Strela10Entity || vehicle instanceof DerivatsiyaEntity
                || vehicle instanceof HowitzerEntity;
    }

    /**
     * The boardable vehicle you mean: the one under the crosshair (see {@link #looked}), else the
     * nearest intact one whose boxes touch the player's reach.
     */
    @Nullable
    static GroundVehicle near(Player player) {
        // The crosshair first, so a second vehicle within reach never outranks the one you look at.
        var looked = looked(player);
        // The crosshair vehicle may be up to REACH away without touching the inflated box.
        // Non-boardable vehicles under the crosshair fall through to the touch search.
        if (looked != null && boards(looked)) return looked;
        var reach = player.getBoundingBox().inflate(NEAR);
        GroundVehicle best = null;
        double nearest = Double.MAX_VALUE;
        // A vehicle whose position lies more than 10 blocks off on any axis is never found, even
        // if one of its parts reaches the player.
        for (var v : player.level().getEntitiesOfClass(GroundVehicle.class,
                player.getBoundingBox().inflate(10))) {
            if (!boards(v) || v.isWreck()) continue; // a wreck can't be boarded
            boolean touching = v.getBoundingBox().intersects(reach);
            for (var part : v.getParts()) touching |= part.getBoundingBox().intersects(reach);
            // Ranked by distance to the vehicle's position, not to whichever box touched.
            double d = player.distanceToSqr(v);
            if (touching && d < nearest) { nearest = d; best = v; }
        }
        return best;
    }

    /**
     * The jet you mean: the one whose boxes the eye ray hits first, else the nearest one whose boxes
     * touch the player's reach. A ray hit always outranks a touch.
     */
    @Nullable
    static Su24mEntity nearJet(Player player) {
        var eye = player.getEyePosition();
        var end = eye.add(player.getViewVector(1.0F).scale(REACH));
        var reach = player.getBoundingBox().inflate(NEAR);
        Su24mEntity best = null;
        double nearest = Double.MAX_VALUE;
        // The same rule with a 22-block search box for jets.
        for (var jet : player.level().getEntitiesOfClass(Su24mEntity.class,
                player.getBoundingBox().inflate(22))) {
            // Wrecked or doomed jets can't be boarded.
            if (jet.isWreck() || jet.doomed()) continue;
            double at = hit(jet.getBoundingBox(), eye, end);
            boolean touching = jet.getBoundingBox().intersects(reach);
            for (var part : jet.getParts()) {
                at = Math.min(at, hit(part.getBoundingBox(), eye, end));
                touching |= part.getBoundingBox().intersects(reach);
            }
            // A ray hit is a squared distance of at most 36 (REACH 6, squared); a touch scores 36
            // plus the squared distance, so it ranks behind any ray hit. A hit 3 blocks out scores
            // 9, a touch 1 block away scores 37.
            double score = at < Double.MAX_VALUE ? at
                    : touching ? 36 + player.distanceToSqr(jet) : Double.MAX_VALUE;
            if (score < nearest) { nearest = score; best = jet; }
        }
        return best;
    }

    /** Which cabin seat is left: the pilot's, else the navigator's, else none. */
    @Nullable
    private static String jetSeat(Su24mEntity jet) {
        // Only players fill cabin seats here; other passengers are not counted.
        long aboard = jet.getPassengers().stream().filter(e -> e instanceof Player).count();
        // Two or more players aboard means no seat is left.
        return aboard == 0 ? "pilot" : aboard == 1 ? "navigator" : null;
    }

    /**
     * The HUD hint above the hotbar: the board key as a keycap, what it boards and which seat, greyed
     * when the crew is full; above it, what the bot key of a nearby air-defence site switches to.
     */
    private static void hint(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        var me = mc.player;
        // The hint shows only on foot with no screen open and the GUI shown.
        if (me == null || mc.options.hideGui || mc.screen != null || me.isPassenger()) return;
        var font = mc.font;
        // Each further line stacks one row higher.
        int y = g.guiHeight() - 92;
        var v = near(me);
        // A jet is hinted only when no ground vehicle is at hand, the same priority the key
        // handler uses.
        var jet = v == null ? nearJet(me) : null;
        if (jet != null) {
            String seat = jetSeat(jet);
            var text = tr("in").copy().append(" — ").append(jet.getDisplayName())
                    .append(" · ").append(tr(seat == null ? "full" : seat));
            String key = keyName(KEY).getString();
            keycap(g, font, key, text, (g.guiWidth() - keycapWidth(font, key, text)) / 2, y, seat != null);
            y -= 16;
        }
        if (v != null) {
            // "full" when the crew is complete, greyed. The gunner's seat, the one taken first,
            // goes unnamed.
            String seat = seatFor(v);
            var text = tr("in").copy().append(" — ").append(v.getDisplayName());
            if (!"gunner".equals(seat)) {
                text = text.copy().append(" · ").append(tr(seat == null ? "full" : seat));
            }
            String key = keyName(KEY).getString();
            keycap(g, font, key, text, (g.guiWidth() - keycapWidth(font, key, text)) / 2, y, seat != null);
            y -= 16;
        }
        var site = botSite(me);
        if (site != null) {
            // Names the mode the press would switch to.
            var next = SeatKeys.next(site.mode());
            var text = next == Strela10Entity.Mode.OFF ? Component.translatable("hint.vallanor.bot.off")
                    : next == Strela10Entity.Mode.ALL ? Component.translatable("hint.vallanor.bot.all")
                    : Component.translatable("hint.vallanor.bot.on");
            String key = keyName(SeatKeys.BOT).getString();
            keycap(g, font, key, text, (g.guiWidth() - keycapWidth(font, key, text)) / 2, y, true);
        }
    }

    /**
     * The intact air-defence site a player on foot is at, or else looks at; {@code null} when riding
     * or when there is none.
     */
    @Nullable
    static AirDefence botSite(Player me) {
        if (me.isPassenger()) return null;
        GroundVehicle site = near(me);
        // A boardable vehicle at hand that is not an air-defence site gives way to whatever is
        // under the crosshair, which may be a vehicle this key does not board.
        if (!(site instanceof AirDefence)) site = looked(me);
        return site instanceof AirDefence d && !site.isWreck() ? d : null;
    }

    /**
     * This must match the layout in keycap: the cap width, a 4-pixel gap, then the text.
     */
    static int keycapWidth(Font font, String key, Component text) {
        return Math.max(11, font.width(key) + 6) + 4 + font.width(text);
    }

    /**
     * Draws a keycap with the key's name and the text beside it, the text greyed unless {@code eager}.
     * Returns the x after it.
     */
    static int keycap(GuiGraphics g, Font font, String key, Component text, int x, int y, boolean eager) {
        // The cap is 13 pixels tall and at least 11 wide, so a single letter never gives a cap
        // narrower than that.
        int kw = Math.max(11, font.width(key) + 6);
        // The two black fills, each inset by one pixel on one axis, leave the corners of the
        // outline open. The light fills mark the top and left edges, the dark fills the bottom and
        // right.
        g.fill(x + 1, y, x + kw - 1, y + 13, 0xFF000000);
        g.fill(x, y + 1, x + kw, y + 12, 0xFF000000);
        g.fill(x + 1, y + 1, x + kw - 1, y + 12, 0xFFC6C6C6);
        g.fill(x + 1, y + 1, x + kw - 2, y + 2, 0xFFFFFFFF);
        g.fill(x + 1, y + 1, x + 2, y + 11, 0xFFFFFFFF);
        g.fill(x + 2, y + 10, x + kw - 1, y + 12, 0xFF555555);
        g.fill(x + kw - 2, y + 2, x + kw - 1, y + 12, 0xFF555555);
        g.drawString(font, key, x + (kw - font.width(key)) / 2 + 1, y + 2, 0xFF404040, false);
        int tx = x + kw + 4, ty = y + 3;
        g.drawString(font, text, tx, ty, eager ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        // Callers can place further text at the returned x.
        return tx + font.width(text);
    }

    /**
     * The intact vehicle whose boxes (hull and parts) the eye ray hits first within reach, or
     * {@code null}.
     */
    @Nullable
    private static GroundVehicle looked(Player player) {
        var eye = player.getEyePosition();
        var end = eye.add(player.getViewVector(1.0F).scale(REACH));
        GroundVehicle best = null;
        double nearest = Double.MAX_VALUE;
        for (var v : player.level().getEntitiesOfClass(GroundVehicle.class,
                player.getBoundingBox().inflate(14))) {
            if (v.isWreck()) continue;
            double at = hit(v.getBoundingBox(), eye, end);
            for (var part : v.getParts()) at = Math.min(at, hit(part.getBoundingBox(), eye, end));
            if (at < nearest) { nearest = at; best = v; }
        }
        return best;
    }

    /**
     * Squared distance from the eye to where the ray enters the box. An eye inside the box counts
     * as a hit at distance 0. A miss gives Double.MAX_VALUE, which callers treat as no hit.
     */
    private static double hit(AABB box, Vec3 from, Vec3 to) {
        if (box.contains(from)) return 0.0;
        return box.clip(from, to).map(p -> p.distanceToSqr(from)).orElse(Double.MAX_VALUE);
    }

    /** The crew seat left to name on a boardable vehicle: the gunner's, else a free driver's, else none. */
    @Nullable
    private static String seatFor(GroundVehicle v) {
        // For the howitzer the commander's seat is the one named as the gunner's.
        var gun = v instanceof GepardEntity g ? g.operator()
                : v instanceof Strela10Entity s ? s.operator()
                : v instanceof DerivatsiyaEntity d ? d.operator()
                : v instanceof HowitzerEntity h ? h.commander() : null;
        // The gunner's seat is filled first, then the driver's. Null means the crew is full.
        return gun == null ? "gunner" : v.driver() == null ? "driver" : null;
    }

    private static Component tr(String key) {
        return Component.translatable("hint.vallanor.board." + key);
    }

    /**
     * The key's name for a keycap: a single letter key upper-cased, anything else as the key's
     * translated name.
     */
    static Component keyName(KeyMapping key) {
        String name = key.getKey().getName();
        // "key.keyboard.f" gives "F". Names with a longer suffix, or without this prefix, use the
        // translated name.
        String letter = name.startsWith("key.keyboard.") ? name.substring("key.keyboard.".length()) : "";
        return letter.length() == 1 ? Component.literal(letter.toUpperCase(Locale.ROOT))
                : key.getTranslatedKeyMessage();
    }

    /**
     * The eye's place this frame: the placed position, eased over {@link #GLIDE_MS} from the last eye
     * position whenever you mount or dismount a boardable vehicle. Mounting one also clears the action
     * bar message.
     */
    public static Vec3 camera(Vec3 placed) {
        var me = Minecraft.getInstance().player;
        var vehicle = me == null ? null : me.getVehicle();
        // Compared by reference: a change of vehicle, a mount or a dismount.
        if (vehicle != lastVehicle) {
            var prior = lastVehicle;
            // No glide on the first frame, before any eye position is recorded. Changes between
            // two vehicles that are not boardable never glide.
            if (lastCamera != null && (vehicle != null && boards(vehicle)
                    || prior != null && boards(prior))) {
                glideFrom = lastCamera;
                glideStart = Util.getMillis();
            }
            if (vehicle != null && boards(vehicle)) {
                // Cleared only on mounting a boardable vehicle, never on dismounting.
                Minecraft.getInstance().gui.setOverlayMessage(Component.empty(), false);
            }
            lastVehicle = vehicle;
        }
        var at = placed;
        if (glideFrom != null) {
            // Elapsed time as a fraction of the glide: 250 ms gives t = 0.5, which smoothsteps to
            // 0.5; 125 ms gives t = 0.25, which smoothsteps to 0.15625.
            float t = (Util.getMillis() - glideStart) / (float) GLIDE_MS;
            // From here on the placed position is returned unchanged until the next mount or
            // dismount.
            if (t >= 1) {
                glideFrom = null;
            } else {
                // Smoothstep, not linear: the glide eases in and out.
                at = glideFrom.lerp(placed, t * t * (3 - 2 * t));
            }
        }
        // Records the eased position, not the placed one, so a mount or dismount during a glide
        // starts the new glide from where the eye really is, with no jump.
        lastCamera = at;
        return at;
    }
}
