/*
 * Fires an artillery round that follows an exact parabola worked out from its launch point, launch
 * velocity and the number of ticks it has flown, rather than from stepped motion. The static
 * aiming helpers pick an elevation from the range, then solve for the speed that makes the arc
 * pass through the target. `fire` and `fireAlong` pass that speed to `launch`, which writes the
 * launch data into synced fields that the client reads to draw the same arc. Each server tick
 * checks the segment just flown for a block or entity hit and calls `burst` on a hit. Chunk holds
 * taken at launch are released when the round is removed, and rounds are never saved.
 */
package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.network.FallMarkPayload;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A point-detonating round in flight; damage comes from real fragmentation. */
            public class ShellEntity extends Entity implements GeoEntity, MunitionChunkLoader.Carried {

              /**
               * Downward acceleration in blocks per tick squared. The aiming solution (`speed`,
               * `fireAlong`) and the arc itself (`at`, `heading`) both use it, so the shell lands
               * where it was aimed.
               */
              public static final double GRAVITY = 0.2;

              // ── ballistics ───────────────────────────────────────────────────────────

              private static final double LOW = 20.0, HIGH = 45.0, REACH = 2800.0;

              /** Ticks a round may overrun its computed flight before it's discarded. */
              private static final int OVERRUN = 400;

              private static final float HARM = 1.5f;
              /**
               * A single calculator shared by every round and passed to `explode` in `burst`.
               */
              private static final ExplosionDamageCalculator WARHEAD = new WarheadBlast(HARM);

              /**
               * Launch point, synced so the client can work out `at` without server position
               * updates.
               */
              private static final EntityDataAccessor<Vector3f> DATA_FROM = SynchedEntityData.defineId(
                ShellEntity.class,
                EntityDataSerializers.VECTOR3
              );
              private static final EntityDataAccessor<Vector3f> DATA_VELOCITY = SynchedEntityData.defineId(
                ShellEntity.class,
                EntityDataSerializers.VECTOR3
              );
              /**
               * Game tick of launch, stored as an int. The client subtracts it from the game time,
               * cast the same way, to find how long the round has been flying.
               */
              private static final EntityDataAccessor<Integer> DATA_FIRED = SynchedEntityData.defineId(
                ShellEntity.class,
                EntityDataSerializers.INT
              );

              /** Marks a round that has no launch stamp yet. */
              private static final int NOT_FIRED = Integer.MIN_VALUE;

              // ── fields ───────────────────────────────────────────────────────────────

              private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
              /**
               * Explosion power, which `launch` overwrites. `burst` adds the blast wave and
               * follow-up destruction only when it is at least 4.
               */
              private float power = 5;
              /**
               * Ticks since launch and the time parameter of the arc. Only `tick` advances it.
               */
              private int flown;
              /**
               * Expected ticks to the target. The round is discarded once `flown` passes this by
               * `OVERRUN`.
               */
              private double flight;

              /** Keeps the chunks along the flight path loaded. */
              @Nullable
              private MunitionChunkLoader chunks;

              /** The chunk at the aimed target, held loaded until the round is removed. */
              private long targetChunk = Long.MIN_VALUE;

              @Nullable
              public Object clientWhistle;

              // ── launch ───────────────────────────────────────────────────────────────

              public ShellEntity(EntityType<? extends ShellEntity> type, Level level) {
                super(type, level);
                // Turns off vanilla movement and collision, because `tick` sets the position
                // straight from the arc.
                this.noPhysics = true;
              }

              /**
               * Elevation rising from LOW° toward HIGH° with the share of the reach covered,
               * never less than 10° above the straight line to the target.
               */
              private static double elevation(double flat, double rise, double reach) {
                double share = Math.min(1.0, flat / Math.max(1.0, reach));
                // Elevation grows with the square of the share of reach covered. For flat 1400 and
                // reach 2800, share is 0.5, which gives 20 + 25·0.25 = 26.25°. Flat 2800 or more
                // gives the full 45°.
                double e = Math.toRadians(LOW + (HIGH - LOW) * share * share);
                return Math.max(e, Math.atan2(rise, flat) + Math.toRadians(10.0));
              }

              /**
               * Inverts y = x·tan e − g·x²/(2v²cos²e) for v with y = rise. The drop term is
               * floored at 0.05·flat so the root never divides by zero or a negative. Example:
               * flat 100, rise 0, e ≈ 20° gives drop ≈ 36.4 and v ≈ 5.58 blocks/tick.
               */
              private static double speed(double flat, double rise, double e) {
                double cos = Math.cos(e);
                double drop = flat * Math.tan(e) - rise;
                return Math.sqrt((GRAVITY * flat * flat) / (2.0 * cos * cos * Math.max(0.05 * flat, drop)));
              }

              /** Launch velocity toward a world target, with the shell's own drop. */
              public static Vec3 velocity(Vec3 from, Vec3 to) {
                return velocity(from, to, REACH);
              }

              /** Launch velocity toward a world target for the given reach. */
              public static Vec3 velocity(Vec3 from, Vec3 to, double reach) {
                double dx = to.x - from.x, dz = to.z - from.z, rise = to.y - from.y;
                // Horizontal distance is floored at 1 so a target straight overhead does not
                // divide by zero. The horizontal components then come out near zero and the shot
                // goes almost vertical.
                double flat = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
                double e = elevation(flat, rise, reach);
                double v = speed(flat, rise, e);
                // Splits speed into horizontal and vertical parts, and spreads the horizontal part
                // along the unit bearing (dx/flat, dz/flat).
                double across = v * Math.cos(e);
                return new Vec3((dx / flat) * across, v * Math.sin(e), (dz / flat) * across);
              }

              /** Ticks flown to a world target at the given loft. */
              public static double flightTicks(double flat, double rise) {
                return flightTicks(flat, rise, REACH);
              }

              /**
               * Horizontal distance divided by horizontal speed, floored at one tick. For the
               * 100-block level shot above it is 100/(5.58·cos 20°) ≈ 19 ticks, which matches
               * 2·v·sin e/g.
               */
              public static double flightTicks(double flat, double rise, double reach) {
                flat = Math.max(1.0, flat);
                double e = elevation(flat, rise, reach);
                return Math.max(1.0, flat / (speed(flat, rise, e) * Math.cos(e)));
              }

              /** Fires a round at a world target with the default reach. */
              public static void fire(
                ServerLevel level,
                EntityType<ShellEntity> type,
                Vec3 from,
                Vec3 to,
                float power
              ) {
                fire(level, type, from, to, power, REACH);
              }

              /** Fires a round at a world target with the given reach and holds the target chunk loaded. */
              public static void fire(
                ServerLevel level,
                EntityType<ShellEntity> type,
                Vec3 from,
                Vec3 to,
                float power,
                double reach
              ) {
                // Works out the flat distance with `hypot`, the same as `velocity` does, so the
                // flight time and the launch velocity describe one arc.
                ShellEntity s = launch(
                  level,
                  type,
                  from,
                  velocity(from, to, reach),
                  flightTicks(Math.hypot(to.x - from.x, to.z - from.z), to.y - from.y, reach),
                  power
                );
                // The target chunk is held only if the entity was actually created. Storing it
                // lets `onRemovedFromLevel` release the same chunk.
                if (s != null) {
                  s.targetChunk = ChunkPos.asLong(BlockPos.containing(to));
                  MunitionChunkLoader.hold(level, s.getUUID(), s.targetChunk, true);
                }
              }

              /** Launch along a given velocity. */
              public static void fireAlong(
                ServerLevel level,
                EntityType<ShellEntity> type,
                Vec3 from,
                Vec3 v,
                float power
              ) {
                // With no target, the flight time is taken as the time to fall back to launch
                // height, 2·vy/g. For vy = 4 that is 40 ticks. A level or downward launch gets 1
                // tick, and `OVERRUN` then limits how long it lives.
                launch(level, type, from, v, Math.max(1.0, 2.0 * Math.max(0.0, v.y) / GRAVITY), power);
              }

              /**
               * Returns null, with nothing spawned or held, when the entity type cannot create an
               * instance.
               */
              @Nullable
              private static ShellEntity launch(
                ServerLevel level,
                EntityType<ShellEntity> type,
                Vec3 from,
                Vec3 v,
                double flight,
                float power
              ) {
                ShellEntity s = type.create(level);
                if (s == null) {
                  return null;
                }
                s.power = power;
                s.flight = flight;
                // The launch data is written before `addFreshEntity`, so the values are already
                // set when the entity joins the level and the client can compute the arc from its
                // first tick.
                s.entityData.set(DATA_FROM, from.toVector3f());
                s.entityData.set(DATA_VELOCITY, v.toVector3f());
                // The launch tick equals the server's tick 0 of `flown`, so server and client
                // count from the same moment.
                s.entityData.set(DATA_FIRED, (int) level.getGameTime());
                s.moveTo(from.x, from.y, from.z);
                // Points the model along the launch velocity before it first appears.
                s.face(v);
                level.addFreshEntity(s);
                // The flight-path loader is created after the entity has been added, then updated
                // once at the muzzle and handed to `MunitionChunkLoader.carry`.
                s.chunks = new MunitionChunkLoader(s);
                s.chunks.update(level);
                MunitionChunkLoader.carry(s);
                return s;
              }

              // ── sky ──────────────────────────────────────────────────────────────────

              @Override
              protected void defineSynchedData(SynchedEntityData.Builder builder) {
                builder.define(DATA_FROM, new Vector3f());
                builder.define(DATA_VELOCITY, new Vector3f());
                // A round that never got a stamp keeps `NOT_FIRED`. The client then counts ticks
                // locally instead of resyncing to game time.
                builder.define(DATA_FIRED, NOT_FIRED);
              }

              /**
               * Left empty because `tick` moves the client copy with `setPos`. Any interpolation
               * target from the server would fight the computed position.
               */
              @Override
              public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
                // The client follows the computed arc itself; server position updates are ignored.
              }

              @Override
              public void lerpMotion(double x, double y, double z) {
                // Motion is computed locally as well.
              }

              /**
               * Rebuilt from the synced float vector, so it carries float precision.
               */
              public Vec3 muzzle() {
                return new Vec3(this.entityData.get(DATA_FROM));
              }

              public Vec3 muzzleVelocity() {
                return new Vec3(this.entityData.get(DATA_VELOCITY));
              }

              public int flown() {
                return flown;
              }

              /**
               * Closed-form position: from + v·t, minus g·t²/2 on y. For v.y = 5 and t = 10 the
               * height gain is 50 − 10 = 40.
               */
              private Vec3 at(double tick) {
                Vec3 v = new Vec3(this.entityData.get(DATA_VELOCITY));
                return new Vec3(this.entityData.get(DATA_FROM))
                  .add(v.scale(tick))
                  .add(0, -GRAVITY * tick * tick / 2, 0);
              }

              /**
               * Derivative of `at`, meaning the arc's tangent at that tick. It is used to orient
               * the model and as the motion after a resync.
               */
              private Vec3 heading(double tick) {
                return new Vec3(this.entityData.get(DATA_VELOCITY)).add(0, -GRAVITY * tick, 0);
              }

              /**
               * Yaw is zero facing +z and −90° facing +x. Pitch is positive when the round is
               * heading down.
               */
              private void face(Vec3 d) {
                double h = Math.sqrt(d.x * d.x + d.z * d.z);
                this.setYRot((float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG));
                this.setXRot((float) (-Mth.atan2(d.y, h) * Mth.RAD_TO_DEG));
              }

              // ── physics ──────────────────────────────────────────────────────────────

              @Override
              public void tick() {
                super.tick();
                // Start of this tick's swept segment, read before `flown` advances.
                Vec3 was = this.position();
                boolean jumped = false;

                // The client derives elapsed ticks from the launch stamp and resyncs when it
                // drifts more than two ticks from it.
                int fired = this.entityData.get(DATA_FIRED);
                // Example: fired at 1000, game time 1010, `flown` 3. Then due is 10 and the
                // expected value is 4. The gap of 6 is more than 2, so `flown` jumps to 10.
                if (level().isClientSide && fired != NOT_FIRED) {
                  int due = (int) level().getGameTime() - fired;
                  jumped = Math.abs(due - (flown + 1)) > 2;
                  flown = jumped ? Math.max(1, due) : flown + 1;
                } else {
                  // The server, and a client without a stamp, simply count up one per tick.
                  flown++;
                }
                Vec3 next = at(flown);
                // After a resync the motion is the arc's tangent, not the jump itself.
                this.setDeltaMovement(jumped ? heading(flown) : next.subtract(was));
                // Faces the tangent, not the chord from `was`, so a jump does not tip the model.
                face(heading(flown));

                if (level().isClientSide) {
                  // The client places the round on the computed arc.
                  setPos(next.x, next.y, next.z);
                  if (jumped) {
                    // After a jump the previous position is set to the new one, so render
                    // interpolation does not draw the round sliding from its stale spot.
                    this.setOldPosAndRot();
                  }
                  ClientHooks.shellTick(this);
                  return;
                }

                ServerLevel server = (ServerLevel) level();
                // If the round was not created through `launch`, its loader is made on first use.
                // Updating it every tick lets the held chunks follow the round.
                if (chunks == null) {
                  chunks = new MunitionChunkLoader(this);
                }
                chunks.update(server);

                // Checks the segment against block colliders and any fluid, so water and lava
                // surfaces also stop the round.
                BlockHitResult block = level().clip(
                  new ClipContext(was, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, this)
                );
                // The entity search ends at the block hit, so nothing behind the struck block can
                // be hit.
                Vec3 end = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : next;
                // No entity hits during the first two ticks, so the round clears its own gun.
                EntityHitResult struck =
                  flown > 2
                    ? ProjectileUtil.getEntityHitResult(
                        level(),
                        this,
                        was,
                        end,
                        getBoundingBox().expandTowards(end.subtract(was)).inflate(1.0),
                        e ->
                          e.isPickable() &&
                          !e.isSpectator() &&
                          (e instanceof GroundVehicle || e instanceof HullPart || e instanceof LivingEntity)
                      )
                    : null;

                // An entity hit wins because the search never reaches past the block hit. Either
                // way, `burst` discards the round.
                if (struck != null) {
                  burst(struck.getLocation());
                } else if (block.getType() == HitResult.Type.BLOCK) {
                  burst(block.getLocation());
                } else {
                  setPos(next.x, next.y, next.z);
                  // Discards a round that has run more than 400 ticks past its planned flight, or
                  // that has fallen 32 blocks below the world floor.
                  if (flown > flight + OVERRUN || next.y < level().getMinBuildHeight() - 32) {
                    this.discard();
                  }
                }
              }

              /**
               * Detonates: explosion, crater, fragments, for heavy rounds the blast wave and
               * follow-up destruction, then the distant report and fall mark; the round is gone.
               */
              private void burst(Vec3 at) {
                // Explodes without fire, with TNT-style block interaction and the FLASH particle
                // for both particle arguments. The sound argument is `ModSounds.SILENT`, and the
                // audible report is sent separately below.
                ServerLevel server = (ServerLevel) level();
                level().explode(
                  this,
                  null,
                  WARHEAD,
                  at.x,
                  at.y,
                  at.z,
                  power,
                  false,
                  Level.ExplosionInteraction.TNT,
                  ModParticles.FLASH.get(),
                  ModParticles.FLASH.get(),
                  ModSounds.SILENT
                );
                WarheadBlast.crater(server, at, power);
                Fragments.burst(server, this, null, at, Fragments.Kind.SHELL);
                // Heavier rounds also throw a blast wave and follow-up destruction.
                if (power >= 4.0f) {
                  BlastWave.blast(server, at, power);
                  Destruction.after(server, at, power);
                }
                // Sent to each player within `HEARING_RANGE` of the burst point, which is a fixed
                // range independent of render distance.
                PacketDistributor.sendToPlayersNear(
                  server,
                  null,
                  at.x,
                  at.y,
                  at.z,
                  DistantSoundPayload.HEARING_RANGE,
                  DistantSoundPayload.shellBlast(at.x, at.y, at.z, power)
                );
                FallMarkPayload.send(server, at.x, at.y, at.z);
                // Discarded last, because every call above still uses this entity or its level.
                this.discard();
              }

              // ── chunks ───────────────────────────────────────────────────────────────

              @Override
              public void refreshChunks(ServerLevel level) {
                // Made on first use here as well, in case a refresh comes before the first server
                // tick.
                if (chunks == null) {
                  chunks = new MunitionChunkLoader(this);
                }
                chunks.refresh(level);
              }

              @Override
              public void onAddedToLevel() {
                super.onAddedToLevel();
                if (level().isClientSide) {
                  ClientHooks.roundAdded(this);
                }
              }

              @Override
              public void onRemovedFromLevel() {
                super.onRemovedFromLevel();
                // Release the flight-path chunks and the held target chunk.
                if (level() instanceof ServerLevel server) {
                  if (chunks != null) {
                    chunks.releaseAll(server);
                  }
                  if (targetChunk != Long.MIN_VALUE) {
                    MunitionChunkLoader.letGo(server, getUUID(), targetChunk, true);
                  }
                }
              }

              @Override
              public boolean shouldRenderAtSqrDistance(double distance) {
                // The argument is a squared distance, so this renders the round out to 512 blocks.
                return distance < 512.0 * 512.0;
              }

              @Override
              public boolean shouldBeSaved() {
                // Rounds are never written to disk, so both save-data methods below are empty. Any
                // chunk holds end with `onRemovedFromLevel`.
                return false;
              }

              @Override
              protected void readAdditionalSaveData(CompoundTag tag) {}

              @Override
              protected void addAdditionalSaveData(CompoundTag tag) {}

              // ── animation ────────────────────────────────────────────────────────────

              @Override
              public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
                // The animation name comes from the entity type's registry path. A type at path
                // "x" loops "animation.x.fly".
                RawAnimation spin = RawAnimation.begin().thenLoop(
                  "animation." + BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath() + ".fly"
                );
                // A single controller with a transition of zero ticks keeps the flight loop
                // playing.
                controllers.add(new AnimationController<>(this, "spin", 0, state -> state.setAndContinue(spin)));
              }

              @Override
              public AnimatableInstanceCache getAnimatableInstanceCache() {
                return cache;
              }
            }
