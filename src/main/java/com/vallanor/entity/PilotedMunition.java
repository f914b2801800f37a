package com.vallanor.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Shared airframe for the manually-flown loitering munitions.
 *
 * Two ways to guide: a pilot steers it directly ({@link #pilot}), or a target is locked
 * ({@link #lockOn}) and it homes on that target by itself. Without either, it searches
 * around its aimed point for a hostile vehicle.
 */
public abstract class PilotedMunition extends Geran2Entity {

	/** Ticks a single stick input stays in effect. */
	private static final int PILOT_HOLD = 10;

	private static final EntityDataAccessor<Integer> DATA_LOCK =
			SynchedEntityData.defineId(PilotedMunition.class, EntityDataSerializers.INT);

	private static final double LOCK_RANGE = 600.0;
	/** No autonomous search while the aimed point is farther than this horizontally. */
	private static final double SEARCH_FROM = 160.0;
	private static final double SEARCH_RADIUS = 64.0;
	private static final double LOITER_RADIUS = 36.0;
	private static final int LOITER_TICKS = 1200;

	/** Ticks between autonomous searches. */
	private static final int SEARCH_EVERY = 10;

	/** Scale of the lead taken on the locked target's motion, and its upper bound in ticks. */
	private static final double LEAD = 0.8;
	private static final double LEAD_MOST = 40.0;

	private static final float SMALL_TARGET = 0.35f;

	/** Distance bands for being noticed, farthest first, with the chance of being seen inside each. */
	private static final double[] NOTICE_BAND = {450, 220, 90};
	private static final float[] NOTICE_ODDS = {0.35f, 0.50f, 0.60f};
	/** Per observer id: 1 once seen; otherwise minus the band in which it last failed to see us. */
	private final Map<Integer, Integer> spotted = new HashMap<>();

	/** Stick-flown direction from the last pilot input. */
	@Nullable
	private Vec3 pilot;

	/** Where the last pilot input came from. */
	@Nullable
	private Vec3 pilotAt;

	private long pilotUntil;

	/** Consecutive ticks the link has been jammed. */
	private int linkLost;

	/** Ticks of jammed link tolerated before the link is considered lost. */
	private static final int LINK_FAIL = 30;

	protected PilotedMunition(EntityType<? extends PilotedMunition> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// -1 means no lock; locked() treats any negative id as none.
		builder.define(DATA_LOCK, -1);
	}

	/** Pilot input: steer along this view direction, sent from the given position. */
	public void pilot(float yaw, float pitch, Vec3 from) {
		pilotAt = from;
		// The position is recorded before the jam check, so the control station follows the pilot
		// even while input is ignored.
		if (linkJam() >= Jamming.LOST) {
			return; // jammed: stick input is ignored
		}
		// Minecraft pitch: negative = nose up. Clamped so it never flies straight up or down.
		pilot = Vec3.directionFromRotation(Mth.clamp(pitch, -70f, 80f), yaw);
		pilotUntil = level().getGameTime() + PILOT_HOLD;
	}

	/** While recently piloted, the pilot's position serves as the control station. */
	@Override
	@Nullable
	protected Vec3 controlStation() {
		// Uses the same LINK_FAIL grace past the hold as pilotDirection, so the station and the
		// stick lapse together.
		return pilotAt != null && level().getGameTime() <= pilotUntil + LINK_FAIL ? pilotAt : super.controlStation();
	}

	public int lockedId() {
		return entityData.get(DATA_LOCK);
	}

	/** Lock onto the given entity if the link is clear, it is lockable and within lock range. */
	public void lockOn(int id) {
		Entity e = level().getEntity(id);
		if (linkJam() >= Jamming.LOST || !lockable(e)
				|| e.distanceToSqr(this) >= LOCK_RANGE * LOCK_RANGE) {
			return;
		}
		entityData.set(DATA_LOCK, id);
	}

	public void unlock() {
		entityData.set(DATA_LOCK, -1);
	}

	/** Lockable: an intact ground vehicle, a launch ramp, a container, a foreign vehicle or a living non-spectator player. */
	public static boolean lockable(@Nullable Entity e) {
		if (e == null || e.isRemoved()) {
			return false;
		}
		return e instanceof GroundVehicle v ? !v.isWreck()
			: e instanceof LaunchRampEntity || e instanceof ContainerEntity || ForeignVehicles.is(e)
				|| e instanceof Player p && p.isAlive() && !p.isSpectator();
	}

	@Override
	@Nullable
	protected Vec3 pilotDirection() {
		boolean lost = linkJam() >= Jamming.LOST;
		// Counts consecutive jammed calls; any clear call resets it to zero.
		linkLost = lost ? linkLost + 1 : 0;
		// Jammed past the hold: a non-autonomous airframe is crippled.
		if (linkLost > LINK_FAIL && !autonomous()) {
			cripple();
			return null;
		}

		// A lock wins over the stick. A jam breaks it unless the airframe is autonomous.
		Entity locked = locked();
		if (locked != null) {
			if (lost && !autonomous()) {
				unlock();
			} else {
				return homeOn(locked);
			}
		}

		// During a jam the stick stays valid for LINK_FAIL ticks past the hold.
		boolean flown = pilot != null && level().getGameTime() <= pilotUntil + LINK_FAIL;
		if (flown && lost) {
			if (linkLost > LINK_FAIL) { // the hold ran out: steering is lost
				pilot = null;
				return null;
			}
			return pilot; // short jams keep the last stick direction
		}
		// With a clear link, stick input lasts only PILOT_HOLD ticks.
		if (pilot != null && level().getGameTime() <= pilotUntil) {
			return pilot;
		}

		// Not being flown: search periodically and home on whatever is found.
		if (!lost && tickCount % SEARCH_EVERY == 0 && (locked = search()) != null) {
			entityData.set(DATA_LOCK, locked.getId());
			return homeOn(locked);
		}
		return null;
	}

	/** Whether the munition keeps homing on a lock and is spared crippling when the link is lost. */
	protected boolean autonomous() {
		return true;
	}

	/** Current mark if it's still lockable and in range; drops the lock otherwise. */
	@Nullable
	private Entity locked() {
		int id = lockedId();
		if (id < 0) {
			return null;
		}
		Entity e = level().getEntity(id);
		// Range is rechecked every call, so a target that moves beyond LOCK_RANGE drops the lock.
		if (!lockable(e) || e.distanceToSqr(this) > LOCK_RANGE * LOCK_RANGE) {
			unlock();
			return null;
		}
		return e;
	}

	/** Direction toward the target with a horizontal lead on its motion, climbing if terrain ahead is too high. */
	private Vec3 homeOn(Entity e) {
		Vec3 from = position().add(0, spec().centerY(), 0);
		Vec3 aim = e.position().add(0, e.getBbHeight() * 0.5, 0);
		Vec3 moved = e.position().subtract(e.xo, e.yo, e.zo);
		// Lead in ticks: estimated time to reach the target, scaled and capped.
		double leadTicks = Math.min(aim.distanceTo(from) / Math.max(0.5, getDeltaMovement().length()) * LEAD, LEAD_MOST);
		// Lead is horizontal only, using the target's movement over its last tick.
		Vec3 to = aim.add(moved.x * leadTicks, 0, moved.z * leadTicks).subtract(from);
		// Still far off: if the ground 8 blocks ahead reaches our height, pull up.
		double flat = Math.sqrt(to.x * to.x + to.z * to.z);
		// Within 24 blocks horizontally there is no terrain check, so the final dive is not pulled
		// up.
		if (flat > 24) {
			int aheadX = Mth.floor(getX() + to.x / flat * 8), aheadZ = Mth.floor(getZ() + to.z / flat * 8);
			// Only loaded chunks are sampled; an unloaded chunk ahead never triggers a climb.
			if (level().hasChunkAt(new BlockPos(aheadX, 0, aheadZ))
					&& level().getHeight(Heightmap.Types.MOTION_BLOCKING, aheadX, aheadZ) + 2 > getY()) {
				// Climbs at least 0.3 blocks per horizontal block, about 17 degrees.
				to = new Vec3(to.x, Math.max(to.y, flat * 0.3), to.z);
			}
		}
		return to.normalize();
	}

	/** Nearest non-friendly vehicle around the aimed point; none if that point is too far away. */
	@Nullable
	private Entity search() {
		Vec3 point = aimed();
		double dx = point.x - getX();
		double dz = point.z - getZ();
		if (dx * dx + dz * dz > SEARCH_FROM * SEARCH_FROM) {
			return null;
		}
		Entity best = null;
		// Starting at the radius squared limits results to a horizontal circle of SEARCH_RADIUS,
		// excluding the box corners. Ties keep the first found.
		double nearest = SEARCH_RADIUS * SEARCH_RADIUS;
		for (Entity e : level().getEntities(this,
				new AABB(point, point).inflate(SEARCH_RADIUS, 32, SEARCH_RADIUS),
				candidate -> (candidate instanceof GroundVehicle || candidate instanceof LaunchRampEntity
					|| candidate instanceof ContainerEntity || ForeignVehicles.is(candidate))
					&& lockable(candidate) && !friendly(candidate))) {
			// Horizontal distance only; height differences within the box are ignored.
			double d = Mth.square(e.getX() - point.x) + Mth.square(e.getZ() - point.z);
			if (d < nearest) {
				nearest = d;
				best = e;
			}
		}
		return best;
	}

	/** Owned by our owner, or carrying our owner as a passenger. */
	private boolean friendly(Entity e) {
		UUID by = ownerId();
		if (by == null) {
			return false;
		}
		UUID theirs = e instanceof AirDefence d ? d.owner()
			: e instanceof ArmyTruckEntity t ? t.owner() : e instanceof ContainerEntity c ? c.owner() : null;
		// If the vehicle has no known owner, only a passenger matching our owner makes it
		// friendly.
		return by.equals(theirs) || e.getPassengers().stream().anyMatch(p -> by.equals(p.getUUID()));
	}

	@Override
	public float hitOdds() {
		return SMALL_TARGET;
	}

	@Override
	protected double loiterRadius() {
		return LOITER_RADIUS;
	}

	@Override
	protected int loiterTicks() {
		return LOITER_TICKS;
	}

	/**
	 * Beyond the farthest band it is never noticed. Each observer rolls once per band it enters;
	 * once seen, it stays seen.
	 */
	@Override
	public boolean noticedBy(Entity site) {
		double d = site.distanceTo(this);
		int band = 0;
		// Counts how many bands contain the distance, so a closer observer gets a higher band: 200
		// gives band 2, 80 gives band 3, beyond 450 gives 0.
		while (band < NOTICE_BAND.length && d <= NOTICE_BAND[band]) {
			band++;
		}
		if (band == 0) {
			return false;
		}
		Integer state = spotted.get(site.getId());
		// Re-roll only for a new observer or one that failed in a farther band. E.g. failing at
		// 200 stores -2; at 80 (band 3) it rolls again at 0.60, while back at 300 (band 1) it
		// stays unseen without a roll.
		if (state == null || state <= 0 && -state < band) {
			boolean seen = random.nextFloat() < NOTICE_ODDS[band - 1];
			spotted.put(site.getId(), seen ? 1 : -band);
			return seen;
		}
		return state > 0;
	}

	@Override
	public boolean rocketLaunch() {
		return false;
	}

	@Override
	public void launch(List<Vec3> route, Vec3 target, double altitude, @Nullable UUID launcher) {
		// Read before super.launch so the check reflects where it sat when launched.
		boolean onRail = getVehicle() instanceof LaunchRail;
		super.launch(route, target, altitude, launcher);
		// A rail launch plays the catapult sound when it leaves the rail instead.
		if (!onRail && getState() == GuidedMunition.State.LAUNCH) {
			catapult();
		}
	}

	@Override
	public void leaveRail(Vec3 at, Vec3 dir, Entity launcher) {
		super.leaveRail(at, dir, launcher);
		catapult();
	}

	private void catapult() {
		level().playSound(null, getX(), getY(), getZ(),
			SoundEvents.WIND_CHARGE_BURST, SoundSource.NEUTRAL, 2f, 0.7f);
		level().playSound(null, getX(), getY(), getZ(),
			SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1.5f, 0.6f);
	}
}
