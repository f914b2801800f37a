package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A surface-to-air missile. It leaves the rail at launch speed, lights its motor after a few ticks,
 * boosts up to its top speed and steers onto its designated target, then coasts once the motor is
 * spent. Swap the {@link Flight} constant to change the rocket; swap the model and texture to change
 * the look.
 */
public class StrelaMissileEntity extends Entity implements GeoEntity, LightSource {
	private final MunitionChunkLoader chunks = new MunitionChunkLoader(this);
	/**
	 * What a missile's flight is made of. Swap this record to change the rocket.
	 *
	 * @param launchSpeed the speed it leaves its rail at
	 * @param maxSpeed    the speed the motor carries it to at most
	 * @param coastSpeed  the speed its engine drops it to once its motor is spent
	 * @param boost       the thrust added each tick while the motor burns
	 * @param drag        per-tick drag once burned out
	 * @param burnTicks   how long the motor burns
	 * @param lifeTicks   how long it flies before it bursts on its own
	 * @param turnRate    the fastest it can turn, in radians per tick
	 * @param fuseRange   blocks from the target at which it bursts
	 * @param killProbability the chance a near pass kills the target
	 * @param nozzle      blocks behind its centre the motor's exhaust opens
	 * @param missChance  the chance the seeker carries a wide aim error off the target
	 */
	public record Flight(
			double launchSpeed,
			double maxSpeed,
			double coastSpeed,
			double boost,
			double drag,
			int burnTicks,
			int lifeTicks,
			double turnRate,
			double fuseRange,
			float killProbability,
			double nozzle,
			float missChance) {
	}

	public static final Flight STRELA = new Flight(
			1.5, 26.0, 24.0, 0.9, 0.030, 45, 80, Math.toRadians(10.0), 3.0, 0.40f, 1.05625, 0.65f);

	/** Entity event telling clients the missile burst. */
	private static final byte EVENT_BURST = 80;

	/** Closest approach under which drawing away from the target counts as a pass. */
	private static final double PASSED = 40.0;

	/** Blocks of drawn target by, after the closest approach, that calls it gone. */
	private static final double DRAWING_AWAY = 3.0;

	/** Ticks a missed missile flies on blind before it bursts. */
	private static final int FLIES_ON = 20;

	/** How fast a lost missile tumbles off its heading, in radians per tick. */
	private static final double DRIFT_TURN = Math.toRadians(1.2);

	/** Ticks after firing before terminal steering and the pass check apply. */
	private static final int BOOSTED = 8;

	/** Within this many blocks of the target the steering tightens. */
	private static final double TERMINAL = 40.0;

	/** Terminal-guidance turn-rate multiplier. */
	private static final double TERMINAL_TURN = 2.5;

	private static final double NEAR_PASS = 3.0;

	/** The guidance-error offset a seeker carries until closing speed defeats it, in blocks. */
	private static final double WIDE_MIN = 11.0;
	private static final double WIDE_MAX = 20.0;

	/** Ticks spent on the rail before the motor lights and the missile steers. */
	public static final int EJECT_TICKS = 3;

	/** Per-tick drag once the motor burns out (an unpowered missile bleeds speed). */
	private static final double COAST_DRAG = 0.012;

	/** Slowest the spent airframe slows to, as a fraction of coast speed. */
	private static final double SLOWEST = 0.6;

	/** Per-tick drop once the motor has spent its fuel. */
	private static final double SAG = 0.030;

	private static final EntityDataAccessor<Integer> DATA_TARGET =
			SynchedEntityData.defineId(StrelaMissileEntity.class, EntityDataSerializers.INT);

	/** Range within which it looks for decoys ahead, and the cone over which it sees one. */
	private static final double DECOY_RANGE = 160.0;

	private static final double DECOY_CONE = Math.toRadians(30.0);

	/** The chance the seeker takes a decoy rather than holding on. */
	private static final float DECOY_ODDS = 0.10f;

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
	/** The contact the missile is steering onto. */
	private int targetId = -1;

	/** Decoys already judged, so each one gets a single roll. */
	private final Set<Integer> judged = new HashSet<>();
	@Nullable
	private Entity shooter;
	/** Every missile still in the air on the server. */
	public static final Set<StrelaMissileEntity> FLYING = Collections.newSetFromMap(new WeakHashMap<>());
	private double speed;
	/** Set once it passes its target without bursting: it flies on blind, then bursts. */
	private boolean missed;
	/** Ticks flown blind since the miss. -1 while it still has a lock. */
	private int unguided = -1;
	/** Set when the target drops away after tracking began; the missile then drifts off its heading. */
	private boolean lost;
	/** The tumbling heading a lost missile flies, with nothing left to steer onto. */
	private Vec3 drift = Vec3.ZERO;

	/** The shortest distance yet between this missile and its target. Missing is declared on the way out. */
	private double closest = Double.MAX_VALUE;

	/** How far its seeker's line to the target is off line of sight, in blocks. -1 until a lock first forms. */
	private double aimError = -1.0;

	/** Which way that line is off line of sight, fixed at first lock. */
	private Vec3 errorAxis = Vec3.ZERO;

	private int lerpSteps;
	private double lerpX;
	private double lerpY;
	private double lerpZ;
	private double lerpYRot;
	private double lerpXRot;

	/** Client-side handle of its motor sound. */
	@Nullable
	public Object clientMotorSound;

	/** Where the warhead last burst. */
	@Nullable
	private static Vec3 lastWarhead;

	public StrelaMissileEntity(EntityType<? extends StrelaMissileEntity> type, Level level) {
		super(type, level);
		this.noCulling = true;
	}

	/** Ticks of flight to close a distance. */
	public static double flightTicks(double distance) {
		return flightTicks(STRELA, distance);
	}

	public static double flightTicks(Flight f, double distance) {
		double speed = f.launchSpeed();
		double flown = 0;
		for (int t = 0; t < f.lifeTicks(); t++) {
			speed = nextSpeed(f, t, speed);
			if (flown + speed >= distance)
				return t + (distance - flown) / speed;
			flown += speed;
		}
		return f.lifeTicks();
	}

	private static double nextSpeed(Flight f, int t, double speed) {
		if (t < EJECT_TICKS)
			return f.launchSpeed();
		if (t < EJECT_TICKS + f.burnTicks())
			return Math.min(f.maxSpeed(), speed + f.boost());
		return Math.max(f.coastSpeed() * SLOWEST, speed * (1.0 - COAST_DRAG) - f.drag());
	}

	/** The flight this missile flies. Override to change the rocket. */
	protected Flight flight() {
		return STRELA;
	}

	/** Scale of the exhaust, so a bigger motor smokes bigger without re-authoring every particle. */
	protected float motorSize() {
		return 1.0f;
	}

	/** The GeckoLib loop it spins on. Override to give another missile another airframe. */
	protected RawAnimation flightAnimation() {
		return FLIGHT;
	}

	@Nullable
	public UUID ownerId() {
		if (shooter instanceof AirDefence site)
			return site.owner();
		return shooter instanceof Player p ? p.getUUID() : null;
	}

	public void setShooter(@Nullable Entity shooter) {
		this.shooter = shooter;
	}

	public void fire(Vec3 pos, Vec3 dir, @Nullable Entity target) {
		moveTo(pos.x, pos.y, pos.z, 0, 0);
		aimAt(target == null ? -1 : target.getId());
		speed = flight().launchSpeed();
		setDeltaMovement(dir.normalize().scale(speed));
		faceVelocity();
		yRotO = getYRot();
		xRotO = getXRot();
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_TARGET, -1);
	}

	@Override
	public void tick() {
		super.tick();

		if (!level().isClientSide && !isRemoved())
			FLYING.add(this);

		if (level().isClientSide) {
			if (lerpSteps > 0) {
				lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
				lerpSteps--;
			}

			trail();

			ClientHooks.strelaMissileTick(this);
			return;
		}

		chunks.update((ServerLevel) level());

		Flight f = flight();
		if (tickCount > f.lifeTicks()) {
			burst(false);
			return;
		}

		speed = nextSpeed(f, tickCount, speed);

		Vec3 dir = getDeltaMovement().lengthSqr() > 1.0e-6
				? getDeltaMovement().normalize()
				: Vec3.directionFromRotation(getXRot(), getYRot());

		Entity target = (missed || lost) ? null : target();
		/** A target gone after tracking began: drop it and drift. */
		if (target == null && !missed && !lost && closest < Double.MAX_VALUE) {
			lost = true;
			entityData.set(DATA_TARGET, -1);
			drift = new Vec3(random.nextGaussian(), random.nextGaussian() * 0.5, random.nextGaussian());
		}
		if (target != null) {
			Vec3 aim = aimPoint(target);
			double distance = aim.distanceTo(position());
			/** Past its closest approach and drawing away: a near pass still bursts, otherwise it's a miss. */
			if (tickCount > BOOSTED && closest < PASSED && distance > closest + DRAWING_AWAY) {
				if (closest < f.fuseRange() * 3) {
					strike(target, aim, random.nextFloat() < killProbability(f));
					return;
				}
				else {
					missed = true;
					entityData.set(DATA_TARGET, -1);
					target = null;
				}
			}
		}
		/** A missed missile flies on blind a beat, then bursts. */
		if (target == null && missed && ++unguided > FLIES_ON) {
			burst(false);
			return;
		}
		/** A missile that only lost its contact tumbles off its heading. */
		if (lost && drift.lengthSqr() > 1.0e-6)
			dir = turnToward(dir, dir.add(drift.normalize().scale(0.3)).normalize(), DRIFT_TURN);
		/** Against a jet, a flare or chaff cloud ahead may pull the seeker away. */
		if (target instanceof Su24mEntity jet)
			target = decoyed(jet, dir);
		if (target != null) {
			Vec3 aim = aimPoint(target);
			double distance = aim.distanceTo(position());
			closest = Math.min(closest, distance);
			/** On first lock, roll whether the seeker carries a wide error off the true line. */
			if (aimError < 0) {
				aimError = random.nextFloat() >= (1 - missChance(f)) * odds(target) ?
						WIDE_MIN + random.nextDouble() * (WIDE_MAX - WIDE_MIN) : 0;
				errorAxis = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian());
			}
			/* The point the seeker believes the target is at, offset sideways by the lock's error. */
			Vec3 seen = aim;
			if (aimError > 0) {
				Vec3 los = aim.subtract(position()).normalize();
				Vec3 side = errorAxis.subtract(los.scale(errorAxis.dot(los)));
				side = side.lengthSqr() > 1.0e-4 ? side : los.cross(new Vec3(0, 1, 0)).add(1.0e-3, 0, 0);
				seen = aim.add(side.normalize().scale(aimError));
			}
			/** Lead it: aim where the target will be when it arrives, not where it sits. */
			Vec3 lead = seen.add(motionOf(target).scale(distance / Math.max(speed, f.coastSpeed())));
			double turn = tickCount > BOOSTED && distance < TERMINAL ? f.turnRate() * TERMINAL_TURN : f.turnRate();
			/** No steering while still on the rail. */
			if (tickCount >= EJECT_TICKS)
				dir = turnToward(dir, lead.subtract(position()).normalize(), turn);

			/** Proximity fuse: closest approach along its current heading against the true aim point. */
			Vec3 rel = aim.subtract(position());
			Vec3 closing = motionOf(target).subtract(dir.scale(speed));
			double t = closing.lengthSqr() < 1.0e-9 ? 0 : Mth.clamp(-rel.dot(closing) / closing.lengthSqr(), 0, 1);
			double miss = rel.add(closing.scale(t)).length();
			if (miss < f.fuseRange()) {
				strike(target, aim.add(motionOf(target).scale(t)), true);
				return;
			}
		}

		setDeltaMovement(dir.scale(speed).add(0, motorBurning() ? 0 : -SAG, 0));
		faceVelocity();
		move(MoverType.SELF, getDeltaMovement());

		if (horizontalCollision || verticalCollision)
			burst(true);
	}

	/** Moves to the intercept point and bursts, downing or crippling the target. */
	private void strike(Entity target, Vec3 on, boolean down) {
		setPos(on.x, on.y, on.z);
		/* Sync both positions to clients before the burst. */
		ServerLevel server = (ServerLevel) level();
		if (target instanceof GuidedMunition m)
			server.getChunkSource().broadcast(m, new ClientboundTeleportEntityPacket(m));
		server.getChunkSource().broadcast(this, new ClientboundTeleportEntityPacket(this));
		if (target instanceof GuidedMunition m) {
			if (down)
				m.intercept(shooter);
			else
				m.cripple();
		}
		else if (target instanceof Su24mEntity jet)
			jet.struck(shooter, down);
		burst(true);
	}

	private void aimAt(int id) {
		targetId = id;
		entityData.set(DATA_TARGET, id);
	}

	public int targetId() {
		return entityData.get(DATA_TARGET);
	}

	/**
	 * Whether the seeker homes on heat rather than radar. Flares decoy a heat seeker, chaff a radar one.
	 */
	public boolean heatSeeking() {
		return !(this instanceof ManpadsMissileEntity m) || m.kind == ManpadsMissileEntity.Kind.IGLA
				|| m.kind == ManpadsMissileEntity.Kind.STINGER || m.kind == ManpadsMissileEntity.Kind.AVENGER;
	}

	/** Looks for a burning flare or dense chaff cloud within the cone ahead; each one seen gets a single
	 * roll to take the seeker, which then retargets onto it. */
	private Entity decoyed(Su24mEntity jet, Vec3 dir) {
		Vec3 here = position();
		double cone = Math.cos(DECOY_CONE);
		List<? extends Entity> decoys = heatSeeking()
				? level().getEntitiesOfClass(FlareEntity.class, getBoundingBox().inflate(DECOY_RANGE), FlareEntity::burning)
				: level().getEntitiesOfClass(ChaffEntity.class, getBoundingBox().inflate(DECOY_RANGE), ChaffEntity::dense);
		for (Entity decoy : decoys) {
			Vec3 to = decoy.position().subtract(here);
			double range = to.length();
			if (range < 1 || to.dot(dir) / range < cone || !judged.add(decoy.getId()))
				continue;
			if (random.nextFloat() < DECOY_ODDS) {
				aimAt(decoy.getId());
				closest = Double.MAX_VALUE;
				aimError = 0;
				return decoy;
			}
		}
		return jet;
	}

	/** The point the seeker looks at: the jet's heat or middle by seeker type, else the target's box centre. */
	private Vec3 aimPoint(Entity target) {
		return target instanceof Su24mEntity jet ? (heatSeeking() ? jet.heat() : jet.middle()) : target.getBoundingBox().getCenter();
	}

	private static Vec3 motionOf(Entity target) {
		return target instanceof Su24mEntity jet ? jet.motion() : target.getDeltaMovement();
	}

	/** The target's own hit odds; 1 for anything that isn't a guided munition. */
	private static float odds(Entity target) {
		return target instanceof GuidedMunition m ? m.hitOdds() : 1;
	}

	/** The live target it's steering onto, or nothing once it's gone. */
	@Nullable
	private Entity target() {
		Entity e = targetId < 0 ? null : level().getEntity(targetId);
		if (e instanceof GuidedMunition m)
			return m.isFlying() && !m.isRemoved() ? m : null;
		if (e instanceof Su24mEntity jet)
			return jet.heatTarget() ? jet : null;
		if (e instanceof ChaffEntity chaff)
			return chaff.dense() && !chaff.isRemoved() ? chaff : null;
		return e instanceof FlareEntity flare && flare.burning() && !flare.isRemoved() ? flare : null;
	}

	/** Steers {@code from} toward {@code to} by at most {@code maxAngle} radians: a real turn, not a snap. */
	static Vec3 turnToward(Vec3 from, Vec3 to, double maxAngle) {
		double cos = Mth.clamp(from.dot(to), -1.0, 1.0);
		double angle = Math.acos(cos);
		if (angle <= maxAngle || angle < 1.0e-6)
			return to;
		double t = maxAngle / angle;
		return from.scale(1.0 - t).add(to.scale(t)).normalize();
	}

	private void faceVelocity() {
		Vec3 v = getDeltaMovement();
		double h = Math.sqrt(v.x * v.x + v.z * v.z);
		setYRot((float) (Mth.atan2(-v.x, v.z) * 57.2957763671875));
		setXRot((float) (-Mth.atan2(v.y, h) * 57.2957763671875));
	}

	/** Where the most recent warhead burst, recorded at the moment of detonation. */
	@Nullable
	public static Vec3 lastWarhead() {
		return lastWarhead;
	}

	/** {@code warhead} distinguishes the warhead bursting from the airframe dying of its own accord. */
	private void burst(boolean warhead) {
		Vec3 c = position();
		if (warhead)
			lastWarhead = c;
		/** Clients play the blast effect from the same point. */
		level().broadcastEntityEvent(this, EVENT_BURST);
		level().explode(this, null, null, c.x, c.y, c.z, warhead ? 1.5f : 1.0f, false, Level.ExplosionInteraction.NONE,
				ModParticles.FLASH.get(), ModParticles.FLASH.get(), ModSounds.SILENT);
		PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, 1600,
				DistantSoundPayload.explosion(this, c.x, c.y, c.z, 2.0f));
		discard();
	}

	/** Exhaust effects at the nozzle. */
	private void trail() {
		Vec3 dir = Vec3.directionFromRotation(getXRot(), getYRot());
		Vec3 nozzle = position().add(0, 0.125, 0).add(dir.scale(-flight().nozzle()));
		boolean burning = motorBurning();
		/* The motor smoke thins over the last few ticks of the burn. */
		if (burning) {
			int left = EJECT_TICKS + flight().burnTicks() - tickCount;
			ClientHooks.motorSmoke(this, 0.125, flight().nozzle(), motorSize(), Math.min(1.0, left / 4.0));
		}
		if (tickCount < EJECT_TICKS) {
			level().addAlwaysVisibleParticle(ModParticles.EXHAUST.get(), true, nozzle.x, nozzle.y, nozzle.z,
					-dir.x * 0.05, 0.01, -dir.z * 0.05);
		} else if (tickCount == EJECT_TICKS) {
			/* A single flash at the nozzle the tick the motor lights. */
			level().addAlwaysVisibleParticle(ModParticles.IMPACT_FLASH.get(), true, nozzle.x, nozzle.y, nozzle.z,
					0.9, 3, 0);
		}
	}

	/** The nozzle glows while the motor burns. */
	@Override
	public void lights(LightSource.Sink sink) {
		if (motorBurning()) {
			Vec3 dir = Vec3.directionFromRotation(getXRot(), getYRot());
			sink.add(position().add(0, 0.125, 0).add(dir.scale(-flight().nozzle())), 15);
		}
	}

	/**
	 * Per-shot overrides of the flight's kill and miss odds. Negative means the flight profile's own rate stands.
	 */
	private float killOdds = -1.0f;
	private float missOdds = -1.0f;

	public void setOdds(float kill, float miss) {
		killOdds = kill;
		missOdds = miss;
	}

	private float killProbability(Flight f) {
		return killOdds >= 0 ? killOdds : f.killProbability();
	}

	private float missChance(Flight f) {
		return missOdds >= 0 ? missOdds : f.missChance();
	}

	public boolean motorBurning() {
		return tickCount >= EJECT_TICKS && tickCount < EJECT_TICKS + flight().burnTicks();
	}

	@Override
	public boolean canCollideWith(Entity entity) {
		return false;
	}

	@Override
	public void handleEntityEvent(byte id) {
		if (id == EVENT_BURST) {
			/* Snap to the last position the server sent before playing the blast. */
			if (lerpSteps > 0) {
				moveTo(lerpX, lerpY, lerpZ, getYRot(), getXRot());
				lerpSteps = 0;
			}
			ClientHooks.blast(level(), position(), 1.5f);
			return;
		}
		super.handleEntityEvent(id);
	}

	/** Interpolated client-side over two ticks, whatever step count the server sends. */
	@Override
	public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
		lerpX = x;
		lerpY = y;
		lerpZ = z;
		lerpYRot = yRot;
		lerpXRot = xRot;
		lerpSteps = 2;
	}

	@Override
	public AABB getBoundingBoxForCulling() {
		return getBoundingBox().inflate(2);
	}

	@Override
	public boolean shouldRenderAtSqrDistance(double distance) {
		return distance < 256 * 256;
	}

	/** A missile lives for the one flight; nothing of it survives a reload. */
	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		discard();
	}

	/** Releases the chunks held for the flight. */
	@Override
	public void remove(RemovalReason reason) {
		super.remove(reason);
		if (level() instanceof ServerLevel server)
			chunks.releaseAll(server);
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "flight", 0,
				state -> state.setAndContinue(flightAnimation())));
	}

	private static final RawAnimation FLIGHT = RawAnimation.begin()
			.thenPlay("animation.strela10_missile.launch")
			.thenLoop("animation.strela10_missile.fly");

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
