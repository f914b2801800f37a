package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.LancetEntity;
import com.vallanor.entity.PilotedMunition;
import com.vallanor.mission.ClientTracks;
import com.vallanor.network.HornetControlPayload;
import com.vallanor.network.TrackPayload;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * First-person flight view for a piloted munition (Hornet or Lancet): the camera is the
 * munition, with a horizon line and roll that follows the bank. Vanilla HUD layers other
 * than chat are hidden, and use/attack are consumed in flight. The seat is a spectator, so
 * the client just streams its control state up each tick.
 */
public final class HornetFpvView {
	/** Wide-angle drone feed. */
	private static final float FOV = 90f;
	/** Narrower field of view for the Lancet feed. */
	private static final float LANCET_FOV = 55f;
	private static final int WHITE = 0xf0ffffff, FAINT_SHADOW = 0x50000000;
	private static final int GREEN = 0xd82be07a, SHADOW = 0x60000000, TEXT = 0xffe8f0f6;
	private static final int TAG = 0xe0d9dbde, TAG_TEXT = 0xff1e2024, PICKED = 0xe87b3fe4;
	private static final int PICKED_TEXT = 0xffb98bff;
	/** Contacts closer than this get a tag. */
	private static final double TAG_RANGE = 400.0;
	/** Most contacts tagged at once, besides the locked one. */
	private static final int TAGS_MOST = 8;
	/** Reticle pixels a tag may sit from screen centre and still be lockable. */
	private static final int PICK_RADIUS = 40;

	/** Current captive munition; re-seed local yaw on change. */
	private static int entered = -1;
	/** One-shot detonate flag forwarded on the next tick. */
	private static boolean detonate;
	/** Target nearest the reticle this frame, or -1. */
	private static int picked = -1;
	/** Chosen lock this tick: KEEP none, UNLOCK release, else entity id. */
	private static int lockRequest = HornetControlPayload.KEEP;

	private HornetFpvView() {
	}

	public static boolean active() {
		Minecraft mc = Minecraft.getInstance();
		return mc.player != null && mc.player.isSpectator() && mc.getCameraEntity() instanceof PilotedMunition;
	}

	private static float fov() {
		return Minecraft.getInstance().getCameraEntity() instanceof LancetEntity ? LANCET_FOV : FOV;
	}

	public static void register(IEventBus modBus) {
		// Registered above the crosshair layer, which itself is then hidden by the cancel below.
		modBus.addListener(
				(RegisterGuiLayersEvent e) -> e.registerAbove(VanillaGuiLayers.CROSSHAIR, VallaNor.id("hornet_fpv"), HornetFpvView::render));
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov e) -> {
			if (active()) e.setFOV(fov());
		});
		NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles e) -> {
			if (active() && Minecraft.getInstance().getCameraEntity() instanceof PilotedMunition hornet)
				e.setRoll(hornet.getRoll((float) e.getPartialTick()));
		});
		// Hide the vanilla HUD layers while flying; chat stays visible.
		NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
			// Only minecraft-namespace layers are cancelled. Mod layers, including this one, still
			// draw, as does chat.
			if (active() && e.getName().getNamespace().equals("minecraft") && !e.getName().equals(VanillaGuiLayers.CHAT))
				e.setCanceled(true);
		});
		NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered e) -> {
			if (!active()) return;
			if (!(Minecraft.getInstance().getCameraEntity() instanceof PilotedMunition hornet)) return;
			// Consumes the click so the spectator neither swings nor uses anything.
			e.setCanceled(true);
			e.setSwingHand(false);
			if (e.isAttack()) detonate = true;
			else if (e.isUseItem()) {
				// Toggle: locked -> unlock; free -> lock onto what the reticle rests on.
				if (hornet.lockedId() >= 0) {
					lockRequest = HornetControlPayload.UNLOCK;
					beep(0.7f);
				} else if (picked >= 0) {
					lockRequest = picked;
					beep(1.8f);
				}
			}
		});
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
	}

	private static void tick() {
		Minecraft mc = Minecraft.getInstance();
		// Leaving flight clears every pending flag so a stale detonate or lock cannot reach the
		// next munition. entered = -1 forces a re-seed on the next entry.
		if (!active() || !(mc.getCameraEntity() instanceof PilotedMunition hornet)) {
			entered = -1;
			detonate = false;
			picked = -1;
			lockRequest = HornetControlPayload.KEEP;
			return;
		}
		// On a new munition the player's rotation, which the mouse drives and which is sent as
		// steering, starts from the munition's own heading.
		if (entered != hornet.getId()) {
			entered = hornet.getId();
			mc.player.setYRot(hornet.getYRot());
			mc.player.setXRot(hornet.getXRot());
		}
		// Keeps the view first-person even if the perspective key is pressed.
		if (!mc.options.getCameraType().isFirstPerson()) mc.options.setCameraType(CameraType.FIRST_PERSON);
		// Keeps the spectator seat on the munition every tick.
		mc.player.moveTo(hornet.getX(), hornet.getY(), hornet.getZ());
		PacketDistributor.sendToServer(new HornetControlPayload(hornet.getId(), mc.player.getYRot(), mc
				.player.getXRot(), detonate, lockRequest));
		// Detonate and lock are one-shot. They are cleared after the packet so one click is sent
		// once.
		detonate = false;
		lockRequest = HornetControlPayload.KEEP;
	}

	private static void beep(float pitch) {
		Minecraft.getInstance()
				.getSoundManager()
				.play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT, pitch));
	}

	private static void render(GuiGraphics g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		// Nothing is drawn while the GUI is hidden.
		if (!active() || mc.options.hideGui) return;
		if (!(mc.getCameraEntity() instanceof PilotedMunition hornet)) return;
		float pt = delta.getGameTimeDeltaPartialTick(true);
		Font font = mc.font;
		int w = g.guiWidth(), h = g.guiHeight();
		float cx = w / 2f, cy = h / 2f;
		float roll = hornet.getRoll(pt);
		JamNoise.draw(g, font, hornet.linkJam());
		// Focal length in GUI pixels for the current field of view, shared by the projections.
		double focal = (h / 2.0) / Math.tan(Math.toRadians(fov() / 2.0));
		if (hornet instanceof LancetEntity) {
			lancetFeed(g, mc, hornet, pt, cx, cy, focal, roll);
			return;
		}
		float pitch = hornet.getViewXRot(pt);
		// Pitch is clamped to ±80° so tan stays finite; at 80° and focal 120 it is about 680 px.
		// Looking down 10° puts the horizon about 21 px above centre.
		float y = (float) (-Math.tan(Math.toRadians(Mth.clamp(pitch, -80f, 80f))) * focal);
		// Horizon line, drawn shadowed in two passes and rolled with the bank so it sits
		// level with the world
		int len = Math.round(w * 0.42f), gap = 26;
		g.pose().pushPose();
		g.pose().translate(cx, cy, 0);
		// Rotates against the camera roll so the line stays parallel to the world horizon.
		g.pose().mulPose(Axis.ZP.rotationDegrees(-roll));
		for (int pass = 0; pass < 2; pass++) {
			// Shadow pass first, 1 px down-right, then the colour on top of it.
			int o = pass == 0 ? 1 : 0;
			int c = pass == 0 ? SHADOW : GREEN;
			int yy = Math.round(y) + o;
			g.fill(-len, yy, -gap, yy + 1, c);
			g.fill(gap, yy, len, yy + 1, c);
			g.fill(-gap, yy, -gap + 1, yy + 4, c);
			g.fill(gap - 1, yy, gap, yy + 4, c);
		}
		g.pose().popPose();
		// Nose reticle: a shadowed chevron
		for (int pass = 0; pass < 2; pass++) {
			int o = pass == 0 ? 1 : 0;
			int c = pass == 0 ? SHADOW : GREEN;
			int x0 = Math.round(cx) + o, y0 = Math.round(cy) + o;
			g.fill(x0 - 12, y0, x0 - 6, y0 + 1, c);
			g.fill(x0 + 6, y0, x0 + 12, y0 + 1, c);
			for (int i = 0; i < 4; i++) {
				g.fill(x0 - 6 + i, y0 + i, x0 - 5 + i, y0 + i + 1, c);
				g.fill(x0 + 5 - i, y0 + i, x0 + 6 - i, y0 + i + 1, c);
			}
			g.fill(x0 - 2, y0 + 3, x0 + 3, y0 + 4, c);
		}
		Entity locked = locked(mc, hornet);
		tags(g, mc, font, hornet, locked, pt, cx, cy, focal, roll);
		if (locked != null) {
			Component homing = Component.translatable("hud.vallanor.fpv.homing");
			g.drawString(font, homing, Math.round(cx - font.width(homing) / 2f), 10, PICKED_TEXT, true);
		}
		// Ground is the top motion-blocking block of the column. Under a roof the difference goes
		// negative, so altitude is clamped at 0.
		int ground = hornet.level()
				.getHeight(Heightmap.Types.MOTION_BLOCKING, hornet.getBlockX(), hornet.getBlockZ());
		// Motion is in blocks per tick; ×20 gives m/s and ×3.6 gives km/h. So 0.5 per tick is 36
		// km/h.
		int kmh = (int) Math.round(hornet.getDeltaMovement().length() * 20.0 * 3.6);
		g.drawString(
				font,
				Component.translatable(
						"hud.vallanor.fpv.flight",
						Math.max(0, (int) (hornet.getY() - ground)),
						kmh),
				8, h - 16, TEXT, true);
		keys(g, mc, font, locked != null);
	}

	/** The locked entity, or null when there is none or it is no longer lockable. */
	@Nullable private static Entity locked(Minecraft mc, PilotedMunition hornet) {
		int id = hornet.lockedId();
		// A negative id means no lock.
		Entity e = id >= 0 ? mc.level.getEntity(id) : null;
		return PilotedMunition.lockable(e) ? e : null;
	}

	/** Contacts that get a tag, nearest first; their screen positions go into {@code at}. */
	private static List<Entity> inView(
			Minecraft mc,
			Camera camera,
			float pt,
			float cx,
			float cy,
			double focal,
			float roll,
			int most,
			@Nullable Entity locked,
			List<float[]> at) {
		Vec3 eye = camera.getPosition();
		// Candidates: lockable entities currently rendered within tag range.
		List<Entity> seen = new ArrayList<>();
		for (Entity e : mc.level.entitiesForRendering())
			if (e != mc.player && PilotedMunition.lockable(e) && e.position().distanceTo(eye) < TAG_RANGE)
				seen.add(e);
		// Nearest first, so the cap keeps the closest contacts and tag numbers grow with range.
		seen.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(eye)));
		List<Entity> shown = new ArrayList<>();
		for (Entity e : seen) {
			// Once the cap is full, only the locked contact is still admitted. That lets it keep a
			// tag even when it is not among the nearest, so the list can hold most + 1.
			if (shown.size() >= most && e != locked) continue;
			float[] p = project(
					camera,
					e.getPosition(pt)
							.add(0, e.getBbHeight() / 2, 0)
							.subtract(eye),
					cx,
					cy,
					focal,
					roll);
			// Points off screen are dropped, and `at` and `shown` stay index-aligned; cx * 2 is
			// the GUI width.
			if (p == null || p[0] <= 0 || p[0] >= cx * 2 || p[1] <= 0 || p[1] >= cy * 2) continue;
			at.add(p);
			shown.add(e);
		}
		return shown;
	}

	/** Index of the projected point nearest the reticle within {@code radius}, or -1. */
	private static int nearestMiddle(List<float[]> at, float cx, float cy, double radius) {
		int best = -1;
		// Starts from radius squared, so only points strictly inside the radius can win. On a tie
		// the earlier, nearer contact is kept.
		double d0 = radius * radius;
		for (int i = 0; i < at.size(); i++) {
			double d = Mth.square(at.get(i)[0] - cx) + Mth.square(at.get(i)[1] - cy);
			if (d < d0) {
				d0 = d;
				best = i;
			}
		}
		return best;
	}

	/**
	 * Shadowed bracket corners around a point: {@code r} is the half-size, {@code arm} the
	 * length of each corner leg.
	 */
	private static void corners(GuiGraphics g, int x, int y, int r, int arm, int color, int shadow) {
		for (int pass = 0; pass < 2; pass++) {
			int o = pass == 0 ? 1 : 0;
			int c = pass == 0 ? shadow : color;
			for (int sx = -1; sx <= 1; sx += 2)
				for (int sy = -1; sy <= 1; sy += 2) {
					int px = x + sx * r + o, py = y + sy * r + o;
					// min/max order the corners for fill whatever the sign, and +1 includes the
					// end pixel. px - sx * arm runs the leg back toward the centre.
					g.fill(Math.min(px, px - sx * arm), py, Math.max(px, px - sx * arm) + 1, py + 1, c);
					g.fill(px, Math.min(py, py - sy * arm), px + 1, Math.max(py, py - sy * arm) + 1, c);
				}
		}
	}

	/** Hints for the keys still active in flight. */
	private static void keys(GuiGraphics g, Minecraft mc, Font font, boolean locked) {
		List<SeatKeys.Row> rows = new ArrayList<>();
		// Steering hint only while no lock is held
		if (!locked) rows.add(new SeatKeys.Row(
				Component.translatable("hud.vallanor.keys.mouse_key").getString(),
				Component.translatable("hud.vallanor.keys.fpv_steer")));
		rows.add(SeatKeys.row(mc.options.keyUse, Component.translatable(locked
				? "hud.vallanor.keys.fpv_unlock"
				: "hud.vallanor.keys.fpv_lock")));
		rows.add(SeatKeys.row(mc.options.keyAttack, Component.translatable("hud.vallanor.keys.fpv_detonate")));
		rows.add(SeatKeys.row(mc.options.keyShift, Component.translatable("hud.vallanor.keys.exit")));
		SeatKeys.column(g, font, rows, g.guiWidth() - 6, g.guiHeight() - 6);
	}

	/** The Lancet's feed: sight bracket, lock cue, and the marker of its own track target. */
	private static void lancetFeed(
			GuiGraphics g,
			Minecraft mc,
			PilotedMunition lancet,
			float pt,
			float cx,
			float cy,
			double focal,
			float roll) {
		int x0 = Math.round(cx), y0 = Math.round(cy);
		// Sight: corner bracket and centre cross, shadowed for the noisy feed
		int half = Math.round(g.guiHeight() * 0.13f), arm = Math.round(half * 0.46f);
		for (int pass = 0; pass < 2; pass++) {
			int o = pass == 0 ? 1 : 0;
			int c = pass == 0 ? FAINT_SHADOW : WHITE;
			for (int sx = -1; sx <= 1; sx += 2)
				for (int sy = -1; sy <= 1; sy += 2) {
					int x = x0 + sx * half + o, y = y0 + sy * half + o;
					g.fill(Math.min(x, x - sx * arm), y, Math.max(x, x - sx * arm) + 1, y + 1, c);
					g.fill(x, Math.min(y, y - sy * arm), x + 1, Math.max(y, y - sy * arm) + 1, c);
				}
			g.fill(x0 - 4 + o, y0 + o, x0 + 5 + o, y0 + 1 + o, c);
			g.fill(x0 + o, y0 - 4 + o, x0 + 1 + o, y0 + 5 + o, c);
		}
		Entity locked = locked(mc, lancet);
		// Only the picked or locked contact is marked; the pick must lie inside the bracket
		List<float[]> seenAt = new ArrayList<>();
		List<Entity> shown = inView(
				mc,
				mc.gameRenderer.getMainCamera(),
				pt,
				cx,
				cy,
				focal,
				roll,
				TAGS_MOST,
				locked,
				seenAt);
		// While locked, pick is the locked contact's index, or -1 if it is off screen. Otherwise
		// it is the nearest contact inside the bracket half-size rather than PICK_RADIUS.
		int pick = locked != null ? shown.indexOf(locked) : nearestMiddle(seenAt, cx, cy, half);
		// A pick is published only while unlocked, since use-item then means unlock.
		picked = locked == null && pick >= 0 ? shown.get(pick).getId() : -1;
		if (pick >= 0) {
			int x = Math.round(seenAt.get(pick)[0]), y = Math.round(seenAt.get(pick)[1]);
			if (locked != null) {
				corners(g, x, y, 11, 11, WHITE, FAINT_SHADOW);
				Component label = Component.translatable(
						"hud.vallanor.fpv.locked",
						Math.round((float) locked.position()
								.distanceTo(mc.gameRenderer.getMainCamera().getPosition())));
				g.drawString(mc.font, label, x - mc.font.width(label) / 2, y + 15, WHITE, true);
			} else corners(g, x, y, 7, 3, WHITE, FAINT_SHADOW);
		}
		keys(g, mc, mc.font, locked != null);
		// Mark this munition's own track target on the ground as a hollow triangle.
		for (TrackPayload.Track t : ClientTracks.tracks()) {
			// Only the track whose id is this munition's own is marked.
			if (t.id() != lancet.getId()) continue;
			int ground = mc.level.getHeight(
					Heightmap.Types.MOTION_BLOCKING,
					net.minecraft.util.Mth.floor(t.targetX()),
					net.minecraft.util.Mth.floor(t.targetZ()));
			// Project the track point, shadowed-double-pass for the noisy feed
			Camera camera = mc.gameRenderer.getMainCamera();
			// The target sits on top of its ground column, so the triangle rests on the surface.
			Vec3 target = new Vec3(t.targetX(), ground, t.targetZ());
			float[] at = project(camera, target.subtract(camera.getPosition()), cx, cy, focal, roll);
			if (at == null || at[0] <= 0 || at[0] >= cx * 2 || at[1] <= 0 || at[1] >= cy * 2) continue;
			float x = at[0], y = at[1];
			for (int pass = 0; pass < 2; pass++) {
				float o = pass == 0 ? 1 : 0;
				int c = pass == 0 ? FAINT_SHADOW : WHITE;
				Geom.line(g, x + o, y - 6 + o, x - 6 + o, y + 5 + o, 1.2f, c, c);
				Geom.line(g, x - 6 + o, y + 5 + o, x + 6 + o, y + 5 + o, 1.2f, c, c);
				Geom.line(g, x + 6 + o, y + 5 + o, x + o, y - 6 + o, 1.2f, c, c);
			}
		}
	}

	/** Contact markers with range tags; the tag nearest screen centre is the lockable pick. */
	private static void tags(
			GuiGraphics g,
			Minecraft mc,
			Font font,
			PilotedMunition hornet,
			@Nullable Entity locked,
			float pt,
			float cx,
			float cy,
			double focal,
			float roll) {
		Camera camera = mc.gameRenderer.getMainCamera();
		Vec3 eye = camera.getPosition();
		List<float[]> at = new ArrayList<>();
		List<Entity> shown = inView(mc, camera, pt, cx, cy, focal, roll, TAGS_MOST, locked, at);
		int pick = locked != null ? shown.indexOf(locked) : nearestMiddle(at, cx, cy, PICK_RADIUS);
		picked = locked == null && pick >= 0 ? shown.get(pick).getId() : -1;
		for (int i = 0; i < shown.size(); i++) {
			int x = Math.round(at.get(i)[0]), y = Math.round(at.get(i)[1]);
			boolean on = i == pick;
			g.fill(x - 3, y, x + 4, y + 1, on ? PICKED : TAG);
			g.fill(x, y - 3, x + 1, y + 4, on ? PICKED : TAG);
			int range = Math.round((float) shown.get(i).position().distanceTo(eye));
			Component label = shown.get(i) == locked
					? Component.translatable("hud.vallanor.fpv.locked", range)
					: Component.translatable("hud.vallanor.fpv.tag", i + 1, range);
			int lw = font.width(label);
			int lx = x - lw / 2, ly = y - 17;
			if (shown.get(i) == locked) {
				// The locked contact gets brackets and a raised label
				corners(g, x, y, 10, 4, PICKED, SHADOW);
				// Lifts the label clear of the brackets.
				ly -= 6;
			}
			g.fill(lx - 3, ly - 2, lx + lw + 3, ly + 10, on ? PICKED : TAG);
			g.drawString(font, label, lx, ly, on ? 0xffffffff : TAG_TEXT, false);
		}
	}

	/**
	 * Projects a camera-relative point to screen coordinates, rotated by the camera roll;
	 * null when the point is behind the camera.
	 */
	private static float[] project(Camera camera, Vec3 relative, float cx, float cy, double focal, float roll) {
		// Turns the point into camera space, undoing yaw and then pitch, so +z points out of the
		// lens. Points with z under 0.05 count as behind the camera and return null; this also
		// keeps the divide below away from zero.
		Vec3 local = relative.yRot(camera.getYRot() * Mth.DEG_TO_RAD).xRot(camera.getXRot() * Mth.DEG_TO_RAD);
		if (local.z < 0.05) return null;
		// Perspective divide. With focal 120, a point 10 ahead and 2 up gives dy = -24, so it
		// lands 24 px above centre before roll.
		double dx = -local.x / local.z * focal, dy = -local.y / local.z * focal;
		// Turned by -roll, the same way as the horizon, so tags stay on their contacts while the
		// feed banks.
		double a = Math.toRadians(-roll), cos = Math.cos(a), sin = Math.sin(a);
		return new float[]{(float) (cx + dx * cos - dy * sin), (float) (cy + dx * sin + dy * cos)};
	}
}
