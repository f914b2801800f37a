package com.vallanor.client;

import com.vallanor.entity.GroundVehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** The driver's panel in the screen's bottom right corner: the speed, the way the hull is going,
 *  how hard the engine works, and the lamps that are lit. The seat keys stand above it. */
final class DriverPanel {
	private static final int W = 112, H = 40, MARGIN = 6;
	private static final int TEXT = 0xFFE8F0F6, SOFT = 0xFF7F8C9A, AMBER = 0xFFFFB347, RED = 0xFFFF5A4F,
			GREEN = 0xFF3BD16F, OFF = 0xFF2A2C30;

	/** The speed shown, eased so the figures don't flicker. */
	private static float shown;

	private DriverPanel() {
	}

	/** Right edge of the panel. */
	static int right(GuiGraphics g) {
		return g.guiWidth() - MARGIN;
	}

	/** Top of the panel: lifted above the hotbar when the screen is too narrow for both side by side. */
	static int top(GuiGraphics g) {
		int top = g.guiHeight() - MARGIN - H;
		// 91 is half the vanilla hotbar's 182-pixel width, so this asks whether the panel's left
		// edge comes within 4 pixels of the centred hotbar. On a 400-wide screen the left edge is
		// 282 against 295, so the panel lifts until its bottom is 50 above the screen's.
		return right(g) - W < g.guiWidth() / 2 + 91 + 4 ? Math.min(top, g.guiHeight() - H - 50) : top;
	}

	static void draw(GuiGraphics g, Minecraft mc, GroundVehicle vehicle, float partialTick) {
		Font font = mc.font;
		int x = right(g) - W, y = top(g);

		// Blocks per tick to km/h.
		float kmh = (float) Math.abs(vehicle.groundSpeed()) * 72.0F;
		// The factor runs from 0.25 at partial tick 0 to 0.75 at 1 and applies every frame. The
		// field is static, so the eased figure carries over from one vehicle to the next.
		shown += (kmh - shown) * Mth.clamp(0.25F + 0.5F * partialTick, 0, 1);
		// A reversing flag shows R and amber even at zero speed, ahead of the still check.
		boolean back = vehicle.reversing() || vehicle.groundSpeed() < -0.01;
		boolean still = Math.abs(vehicle.groundSpeed()) < 0.01;
		int accent = back ? AMBER : still ? SOFT : GREEN;

		g.fill(x, y, x + W, y + H, 0xB0080C10);
		g.fill(x, y, x + W, y + 1, 0x60FFFFFF);
		g.fill(x, y, x + 2, y + H, accent);

		// The hull's name, and the gear letter at the right.
		String gear = back ? "R" : still ? "N" : "D";
		int gw = font.width(gear);
		// The name gets the width left after the margins and the gear letter, so the two never
		// overlap.
		String name = font.plainSubstrByWidth(vehicle.getDisplayName().getString(), W - 20 - gw);
		g.drawString(font, name, x + 7, y + 4, SOFT, false);
		g.drawString(font, gear, x + W - 6 - gw, y + 4, accent, false);

		// The speed at double size.
		String figures = Integer.toString(Math.round(shown));
		// Scaled inside a push and pop so the text after it draws at normal size.
		g.pose().pushPose();
		g.pose().translate(x + 7, y + 15, 0);
		g.pose().scale(2, 2, 1);
		g.drawString(font, figures, 0, 0, TEXT, true);
		g.pose().popPose();
		// The unit label starts after the figures, whose width doubled with the scale.
		g.drawString(font, Component.translatable("hud.vallanor.jet.kmh"),
				x + 9 + font.width(figures) * 2, y + 22, SOFT, false);

		// How hard the engine works, against the hull's top speed.
		float pace = (float) Mth.clamp(Math.abs(vehicle.speed()) / vehicle.body.maxForward(), 0, 1);
		// 58 pixels wide, leaving 40 at the right for the lamps.
		int bx = x + 7, by = y + 33, bw = W - 14 - 40;
		g.fill(bx, by, bx + bw, by + 3, 0x40FFFFFF);
		g.fill(bx, by, bx + Math.round(bw * pace), by + 3, pace > 0.9F ? AMBER : 0xFF8FA3B5);

		// The lamps, as status lights from the right.
		int lx = x + W - 6;
		// Lamps go right to left, each ending where the last one's label began.
		lx = lamp(g, lx, by - 1, "BRK", vehicle.braking(), RED);
		lamp(g, lx, by - 1, "LT", vehicle.lightsOn(), GREEN);
	}

	/** A status light with its label to the left; returns the right edge for the next one. */
	private static int lamp(GuiGraphics g, int right, int y, String name, boolean on, int colour) {
		int lx = right - 4;
		g.fill(lx, y, lx + 4, y + 4, 0xFF0E0F0C);
		g.fill(lx + 1, y + 1, lx + 3, y + 3, on ? colour : OFF);
		int nx = lx - 2 - PixelFont.width(name);
		PixelFont.draw(g, name, nx, y - 1, on ? TEXT : SOFT);
		return nx - 4;
	}
}
