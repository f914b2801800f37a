/*
 * Draws an ammunition panel on the HUD for the player operating an air-defence weapon, as a GUI
 * layer placed above the seat-keys layer. Each frame, render gets the weapon from weapon() and
 * stops early when there is none, the GUI is hidden, a screen is open or the Orion camera view is
 * active. It then reads the magazine, reserve and reload seconds, and keeps two static fields
 * across frames so a reload bar has something to fill against.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.CannonAirDefence;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.Strela10Entity;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** The ammunition strip for the operator of an air-defence weapon: the magazine, the reserve,
 * and for the Pantsir its missiles. */
final class AmmoCounter {
	private static final int W = 124, H = 50;

	/** The longest reload seen in the current cycle, so the bar fills against it. */
	private static int reloadFull = 1;
	/**
	 * Reload value from the previous frame; a zero here marks a new cycle, so reloadFull is reset
	 * to the next nonzero value instead of only ever growing.
	 */
	private static int reloadWas;

	private AmmoCounter() {
	}

	static void register(IEventBus modBus) {
		modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
				VallaNor.id("seat_keys"), VallaNor.id("ammo_counter"), AmmoCounter::render));
	}

	/** The weapon whose numbers the strip should show, or null. */
	private static AirDefence weapon(Minecraft mc) {
		if (mc.player == null || !(mc.player.getVehicle() instanceof AirDefence d)
				|| d.operator() != mc.player
				|| (d.entity() instanceof GroundVehicle g && g.isWreck()))
			return null;
		// A Skynex operator at the monitor gets no strip.
		if (d instanceof SkynexEntity && !(d instanceof PantsirEntity) && SkynexPc.atMonitor())
			return null;
		return d;
	}

	private static void render(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		AirDefence d = weapon(mc);
		if (d == null || mc.options.hideGui || mc.screen != null || OrionCameraView.active())
			return;

		Font font = mc.font;
		// max and rigged are floored at 1 so the ammo / max and reserve / rigged ratios below
		// never divide by zero.
		int ammo = d.ammo(), max = Math.max(1, d.maxAmmo());
		int reserve = d.reserve(), rigged = Math.max(1, d.maxReserve());
		int reload = d instanceof Strela10Entity s ? s.reloadSeconds()
				: d instanceof CannonAirDefence c ? c.reloadSeconds() : 0;
		// Example: a reload of 8 after a frame of 0 sets reloadFull to 8, and the bar then fills
		// as 1 - reload / 8 while it counts down; a rise to 10 mid-cycle raises reloadFull to 10.
		if (reload > 0 && (reloadWas == 0 || reload > reloadFull))
			reloadFull = reload;
		reloadWas = reload;
		// Reloading with an empty magazine; topping up while rounds remain.
		boolean reloading = reload > 0 && ammo <= 0;
		boolean topping = reload > 0 && ammo > 0;

		// Reloading and low ammo share amber, empty is red, otherwise pale; low means at most a
		// quarter of max but at least 1, so a max of 20 turns amber at 5 rounds.
		int accent = reloading ? 0xFFFFB347 : ammo <= 0 ? 0xFFFF5A4F
				: ammo <= Math.max(1, max / 4) ? 0xFFFFB347 : 0xFFE8F0F6;
		int x = SeatKeys.right() - W;
		int y = SeatKeys.top() - H - 4;
		// When the panel's left edge lies less than 95 pixels right of screen centre, it is lifted
		// so its bottom stays at least 50 pixels above the screen bottom.
		if (x < g.guiWidth() / 2 + 91 + 4)
			y = Math.min(y, g.guiHeight() - H - 50);
		g.fill(x, y, x + W, y + H, 0xB0080C10);
		g.fill(x, y, x + W, y + 1, 0x60FFFFFF);
		g.fill(x, y, x + 2, y + H, accent);

		// Weapon name and state.
		Component state = Component.translatable(
				reloading ? "hud.vallanor.ammo.reloading" : topping ? "hud.vallanor.ammo.topping"
						: ammo <= 0 ? "hud.vallanor.ammo.empty" : "hud.vallanor.ammo.ready", reload);
		int sw = font.width(state);
		String name = font.plainSubstrByWidth(
				d.entity().getType().getDescription().getString(), W - 18 - sw);
		g.drawString(font, name, x + 7, y + 4, 0xFF7F8C9A, false);
		g.drawString(font, state, x + W - 6 - sw, y + 4,
				topping ? 0xFFFFB347 : reloading || ammo <= 0 ? accent : 0xFF3BD16F, false);

		// The loaded rounds, at double size.
		String figures = Integer.toString(ammo);
		g.pose().pushPose();
		g.pose().translate(x + 7, y + 15, 0);
		g.pose().scale(2, 2, 1);
		g.drawString(font, figures, 0, 0, accent, true);
		g.pose().popPose();
		g.drawString(font, "/" + max, x + 9 + font.width(figures) * 2, y + 22, 0xFF7F8C9A, false);

		// One cell per round, at most thirty.
		int cells = Math.min(max, 30);
		// Cell width is 110 divided by the cell count, each cell drawn one pixel narrower as a
		// gap: 30 cells give 3 pixels, 4 cells give 27.
		int bx = x + 7, by = y + 33, cw = 110 / cells;
		// Rounded up by the ceil below, so one round still lights a cell: 1 of 60 rounds over 30
		// cells gives 0.5, which rounds up to 1.
		float fill = reloading ? 1 - (float) reload / reloadFull : (float) ammo / max;
		int lit = Mth.ceil(cells * Mth.clamp(fill, 0, 1));
		for (int i = 0; i < cells; i++)
			g.fill(bx + i * cw, by, bx + i * cw + cw - 1, by + 5,
					i < lit ? (reloading ? 0xFFFFB347 : accent) : 0x40FFFFFF);

		// The reserve count and its bar.
		Component left = Component.translatable("hud.vallanor.ammo.reserve", reserve);
		g.drawString(font, left, x + 7, y + 41,
				reserve > 0 ? 0xFFB8C4D0 : 0xFFFF5A4F, false);
		int rx = x + 10 + font.width(left);
		int rw = x + W - 7 - rx;
		// The reserve bar is drawn only when more than 8 pixels remain after the label.
		if (rw > 8) {
			g.fill(rx, y + 44, rx + rw, y + 46, 0x40FFFFFF);
			g.fill(rx, y + 44, rx + Math.round(rw * Mth.clamp((float) reserve / rigged, 0, 1)),
					y + 46, 0xFF8FA3B5);
		}

		// Pantsir: the missile count.
		if (d instanceof PantsirEntity p) {
			int missiles = p.missiles();
			// The missile row, 12 tall, sits 14 pixels above the panel, leaving a 2-pixel gap.
			int my = y - 14;
			g.fill(x, my, x + W, my + 12, 0xB0080C10);
			g.fill(x, my, x + 2, my + 12, missiles > 0 ? 0xFFE8F0F6 : 0xFFFF5A4F);
			g.drawString(font, Component.translatable("hud.vallanor.ammo.missiles",
					missiles, PantsirEntity.MISSILES), x + 7, my + 2,
					missiles > 0 ? 0xFFE8F0F6 : 0xFFFF5A4F, false);
		}
	}
}
