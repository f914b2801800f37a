/*
 * Describes the Shilka as a `GepardEntity`: a chassis with its suspension contacts, turret and gun
 * offsets, seats, lamps, ammunition and health, all handed to the parent through overridden
 * accessors. On top of that it adds client-side radar timing. The radar counts as on only after
 * the parent has reported it on for 66 consecutive client ticks. At that point the radar snaps to
 * 180°, and when it is lowered it swings back to 180°. `radarRaised` reports a three-way pose:
 * raised, lowered, or nothing (null) before it has ever gone up.
 */
package com.vallanor.entity;

import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModItems;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The Shilka: a tracked anti-aircraft gun carrier with a folding radar. */
            public class ShilkaEntity extends GepardEntity {

              public static final int MAX_AMMO = 1000;

              private static final float MAX_HEALTH = 100;

              // Road wheel positions along the hull, in model pixels.
              private static final double[] WHEEL_Z = {-29.0, -15.6, -4.7, 6.2, 17.1, 28.0};
              /**
               * Only the wheel list is derived. It is converted from model pixels to blocks with
               * its sign flipped, so −29.0 becomes 1.8125. `wheelZ()` still returns the
               * unconverted pixel values.
               */
              private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
                3.0625,
                3.125,
                1.60625,
                1.625f,
                5,
                1.35,
                Arrays.stream(WHEEL_Z).map(z -> -z / 16.0).toArray(),
                new Suspension.Contact[] {
                  new Suspension.Contact(-1.35, 2.48125, 0.25, false),
                  new Suspension.Contact(1.35, 2.48125, 0.25, false),
                  new Suspension.Contact(-1.35, -2.50625, 0.25, false),
                  new Suspension.Contact(1.35, -2.50625, 0.25, false),
                  new Suspension.Contact(0.0, -1.8, 0.375, false),
                  new Suspension.Contact(0.0, 0.0, 0.375, false),
                  new Suspension.Contact(0.0, 1.8, 0.375, false),
                },
                3.7,
                0.5,
                0.15,
                0.01,
                0.035,
                2.8f,
                30
              );

              // ── turret and gun geometry ──────────────────────────────────────────────
              private static final double RING_FORWARD = -0.0375;
              /**
               * The turret-ring and gun offsets here are read by the parent only through the
               * matching overrides further down.
               */
              private static final double RING_Y = 1.6;
              private static final double TRUNNION_BACK = -0.85;
              private static final double TRUNNION_Y = 1.9625;
              private static final double GUN_SIDE = 0.1625;
              private static final double BARREL_UP = 0.03125;
              private static final double MUZZLE = 2.125;

              // ── crew ─────────────────────────────────────────────────────────────────
              private static final double SEAT_Y = 1.73;
              /**
               * Shared by `driverSpot()` and the driver's seat box below.
               */
              private static final Vec3 DRIVER = new Vec3(-0.625, 0.98, 2.25);
              /**
               * Seat 1 is a box around `DRIVER` (x −1.025 to −0.225, y 1.0 to 2.0, z 1.8 to 2.7).
               * Seat 0 is the larger centre box over the turret.
               */
              private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
                new GroundVehicle.SeatSpot(1, new AABB(DRIVER.x - 0.4, 1.0, DRIVER.z - 0.45, DRIVER.x + 0.4, 2.0, DRIVER.z + 0.45)),
                new GroundVehicle.SeatSpot(0, new AABB(-1.4, 1.5, -1.5375, 1.4, 2.8, 1.4625)),
              };

              // ── lamps ────────────────────────────────────────────────────────────────
              private static final Vec3[] HEADLAMPS = { new Vec3(-1.4125, 1.3875, 2.7875), new Vec3(1.30625, 1.39375, 2.75) };
              /**
               * Tail lamps are mirrored across x. The head lamps are not.
               */
              private static final Vec3[] TAILLAMPS = { new Vec3(-1.175, 1.275, -2.99375), new Vec3(1.175, 1.275, -2.99375) };

              // The radar only counts as on after it has been up for RADAR_UP_TICKS; once lowered
              // it swings back to face ahead (client side).
              private static final int RADAR_UP_TICKS = 66;
              /**
               * The yaw the radar snaps to when it finishes rising and swings back to after
               * lowering.
               */
              private static final float RADAR_AHEAD = 180f;
              /**
               * Consecutive client ticks the parent has reported the radar on. It resets to 0 as
               * soon as the parent reports it off, and it changes only in the client branch of
               * `tick`.
               */
              private int radarUp;
              /**
               * True from lowering until the radar is within 1° of `RADAR_AHEAD`.
               */
              private boolean radarReturning;

              /** Whether the radar has been raised before; only then is a lowered pose reported. */
              private boolean radarWasUp;

              public ShilkaEntity(EntityType<? extends ShilkaEntity> type, Level level) {
                super(type, level, CHASSIS);
              }

              @Override
              public boolean radarOn() {
                // At 20 ticks a second, 66 ticks is 3.3 seconds after the parent turns the radar
                // on.
                return super.radarOn() && radarUp >= RADAR_UP_TICKS;
              }

              @Override
              public boolean radarTurnedByCode() {
                // True while fully up or swinging home, the two phases in which this class sets
                // the radar angle itself.
                return radarUp >= RADAR_UP_TICKS || radarReturning;
              }

              /**
               * Raised while the radar is on or swinging home, lowered once it has been up,
               * otherwise left alone; wrecks report nothing.
               */
              @Override
              @Nullable
              protected Boolean radarRaised() {
                if (isWreck()) {
                  return null;
                }
                // Swinging home still counts as raised, and any raise arms `radarWasUp` so that a
                // later lowering is reported.
                if (super.radarOn() || radarReturning) {
                  radarWasUp = true;
                  return true;
                }
                return radarWasUp ? false : null;
              }

              @Override
              public void tick() {
                super.tick();
                // Everything below is client-only radar animation.
                if (!level().isClientSide) {
                  return;
                }

                if (super.radarOn()) {
                  radarReturning = false;
                  // Matches exactly once per raise. Setting `radarO` and `radar` together keeps
                  // interpolation from drawing a sweep to 180°.
                  if (++radarUp == RADAR_UP_TICKS) {
                    radarO = radar = RADAR_AHEAD; // snap
                  }
                } else {
                  // A radar lowered before 66 ticks never reached the snap, so it does not swing
                  // back.
                  if (radarUp >= RADAR_UP_TICKS) {
                    radarReturning = true;
                  }
                  radarUp = 0;
                  if (radarReturning) {
                    // `wrapDegrees` gives the shortest signed offset, so the radar turns the short
                    // way.
                    float off = Mth.wrapDegrees(RADAR_AHEAD - radar);
                    if (Math.abs(off) < 1f) {
                      radar = RADAR_AHEAD;
                      radarReturning = false;
                    } else {
                      // Each tick closes 30% of the remaining gap. From 90° away, the gap falls
                      // below 1° after 13 ticks and the next tick snaps the radar home.
                      radar += off * 0.3f;
                    }
                  }
                }
              }

              // ── animation ────────────────────────────────────────────────────────────

              @Override
              protected String animationPrefix() {
                return "shilka";
              }

              @Override
              protected String hatchAnimation() {
                return "gunner_hatch";
              }

              @Override
              protected boolean hatchManned() {
                // The gunner hatch counts as manned whenever `operator()` returns someone.
                return operator() != null;
              }

              @Override
              protected String burningAnimation() {
                return "wreck";
              }

              @Override
              protected Item vehicleItem() {
                return ModItems.SHILKA.get();
              }

              @Override
              public byte siteKind() {
                return SHILKA;
              }

              // ── characteristics ──────────────────────────────────────────────────────

              @Override
              public int maxAmmo() {
                return MAX_AMMO;
              }

              @Override
              protected float maxHealth() {
                return MAX_HEALTH;
              }

              /** Lowest gun elevation, in degrees. */
              @Override
              protected float minElevation() {
                return -4f;
              }

              @Override
              protected double ringForward() {
                return RING_FORWARD;
              }

              @Override
              protected double ringY() {
                return RING_Y;
              }

              @Override
              protected double trunnionBack() {
                return TRUNNION_BACK;
              }

              @Override
              protected double trunnionY() {
                return TRUNNION_Y;
              }

              @Override
              protected double gunSide() {
                return GUN_SIDE;
              }

              @Override
              protected double barrelUp() {
                return BARREL_UP;
              }

              @Override
              protected double muzzleAhead() {
                return MUZZLE;
              }

              @Override
              protected double seatY() {
                return SEAT_Y;
              }

              @Override
              protected Vec3 driverSpot() {
                return DRIVER;
              }

              @Override
              protected double hullHalfWidth() {
                // The same value as the third `Chassis` argument, kept as a separate literal.
                return 1.60625;
              }

              @Override
              protected double hullRear() {
                // The same value as the second `Chassis` argument, kept as a separate literal.
                return 3.125;
              }

              @Override
              public double[] wheelZ() {
                // Returns the shared static array itself, in model pixels.
                return WHEEL_Z;
              }

              @Override
              protected float turretRate() {
                return 7f;
              }

              @Override
              protected float gunRate() {
                return 6f;
              }

              @Override
              protected byte shotSound() {
                return DistantSoundPayload.CANNON_35;
              }

              @Override
              protected GroundVehicle.SeatSpot[] seatSpots() {
                return SEAT_SPOTS;
              }

              @Override
              public Vec3[] headlamps() {
                return HEADLAMPS;
              }

              @Override
              public Vec3[] taillamps() {
                return TAILLAMPS;
              }

              @Override
              public Vec3 exhaust() {
                // A new vector is built on each call, unlike the lamps, which return the shared
                // arrays.
                return new Vec3(-1.09375, 1.66875, -2.51875);
              }
            }
