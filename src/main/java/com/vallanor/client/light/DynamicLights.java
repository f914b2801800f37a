package com.vallanor.client.light;

import com.vallanor.entity.LightSource;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side dynamic light from {@link LightSource} entities, fading flashes and steady glows.
 * All of them share one {@linkplain #MAX_LIGHTS cap}, nearest to the camera first.
 */
public final class DynamicLights {

	private record Light(double x, double y, double z, int level) {
		long key() {
			return BlockPos.asLong(Mth.floor(x), Mth.floor(y), Mth.floor(z)) * 31 + level;
		}
	}

	private static final class Flash {
		final Vec3 at;
		final int level;
		final int ticks;
		int age;

		Flash(Vec3 at, int level, int ticks) {
			this.at = at;
			this.level = level;
			this.ticks = ticks;
		}
	}

	private static final int MAX_LIGHTS = 40;
	private static final double RANGE = 320.0;
	/** Short flashes are only kept this close to the camera. */
	private static final double FLASH_RANGE = 48.0;
	/** How many short flashes are accepted per tick; the rest are dropped. */
	private static final int FLASHES_PER_TICK = 4;
	private static int flashesThisTick;

	/** Snapshot read by {@link #level}; replaced whole each tick. */
	private static volatile Light[] lights = new Light[0];
	private static Map<Long, Light> shown = new HashMap<>();
	private static final List<Flash> flashes = new ArrayList<>();
	/** Steady sources reported since the last tick. */
	private static final List<Light> glows = new ArrayList<>();

	private DynamicLights() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
	}

	/** One shot of fire at the muzzle: {@code level} at the gun, cooling linearly over {@code ticks}. */
	public static void flash(Vec3 at, int level, int ticks) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.gameRenderer == null)
			return;
		double reach = ticks <= 2 ? FLASH_RANGE : RANGE;
		if (at.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) > reach * reach)
			return;
		// Only short flashes count against the per-tick budget.
		if (ticks <= 2 && flashesThisTick >= FLASHES_PER_TICK)
			return;
		if (ticks <= 2)
			flashesThisTick++;
		flashes.add(new Flash(at, Mth.clamp(level, 0, 15), Math.max(1, ticks)));
	}

	/** A steady light that lasts until the next tick; callers re-state it to keep it on. */
	public static void glow(Vec3 at, int level) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.gameRenderer == null || at.distanceToSqr(mc.gameRenderer.getMainCamera().getPosition()) >= RANGE * RANGE)
			return;
		glows.add(new Light(at.x, at.y, at.z, Mth.clamp(level, 0, 15)));
	}

	private static void tick() {
		flashesThisTick = 0;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.levelRenderer == null) {
			if (lights.length > 0 || !flashes.isEmpty()) {
				lights = new Light[0];
				shown = new HashMap<>();
				flashes.clear();
			}
			glows.clear();
			return;
		}
		Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
		List<Light> next = new ArrayList<>(glows);
		glows.clear();
		for (Iterator<Flash> it = flashes.iterator(); it.hasNext(); ) {
			Flash f = it.next();
			// Fade linearly with age.
			int level = Math.round(f.level * (1F - (float) f.age / f.ticks));
			if (level > 0)
				next.add(new Light(f.at.x, f.at.y, f.at.z, level));
			if (++f.age >= f.ticks)
				it.remove();
		}
		LightSource.Sink sink = (at, level) -> {
			if (level > 0)
				next.add(new Light(at.x, at.y, at.z, Math.min(15, level)));
		};
		for (Entity e : mc.level.entitiesForRendering())
			if (e instanceof LightSource source && e.distanceToSqr(eye) < RANGE * RANGE)
				source.lights(sink);
		if (next.size() > MAX_LIGHTS) {
			next.sort(Comparator.comparingDouble(l -> eye.distanceToSqr(l.x, l.y, l.z)));
			next.subList(MAX_LIGHTS, next.size()).clear();
		}
		Map<Long, Light> now = new HashMap<>();
		for (Light l : next)
			now.merge(l.key(), l, (a, b) -> a.level >= b.level ? a : b);
		LongOpenHashSet dirty = new LongOpenHashSet();
		for (var e : now.entrySet()) // appeared
			if (!shown.containsKey(e.getKey()))
				around(e.getValue(), dirty);
		for (var e : shown.entrySet()) // faded
			if (!now.containsKey(e.getKey()))
				around(e.getValue(), dirty);
		shown = now;
		lights = now.values().toArray(Light[]::new);
		dirty.forEach(s -> mc.levelRenderer.setSectionDirty(SectionPos.x(s), SectionPos.y(s), SectionPos.z(s)));
	}

	private static void around(Light l, LongOpenHashSet into) {
		int r = l.level; // linear attenuation: nothing lies beyond the level's own radius
		for (int sx = SectionPos.blockToSectionCoord(l.x - r); sx <= SectionPos.blockToSectionCoord(l.x + r); sx++)
			for (int sy = SectionPos.blockToSectionCoord(l.y - r); sy <= SectionPos.blockToSectionCoord(l.y + r); sy++)
				for (int sz = SectionPos.blockToSectionCoord(l.z - r); sz <= SectionPos.blockToSectionCoord(l.z + r); sz++)
					into.add(SectionPos.asLong(sx, sy, sz));
	}

	/** Light level [0,15] at {@code pos} from the current lights. */
	public static int level(BlockPos pos) {
		Light[] all = lights;
		if (all.length == 0)
			return 0;
		double px = pos.getX() + 0.5;
		double py = pos.getY() + 0.5;
		double pz = pos.getZ() + 0.5;
		int best = 0;
		for (Light l : all) {
			double dx = px - l.x, dy = py - l.y, dz = pz - l.z;
			if (Math.abs(dx) > l.level || Math.abs(dy) > l.level || Math.abs(dz) > l.level)
				continue;
			int v = (int) (l.level - Math.sqrt(dx * dx + dy * dy + dz * dz));
			if (v > best) {
				best = v;
				if (best >= 15)
					return 15;
			}
		}
		return best;
	}
}
