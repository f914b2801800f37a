package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.client.TabletScreen;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.StrelaMissileEntity;
import com.vallanor.item.MissionPlan;
import com.vallanor.mission.ClientTracks;
import com.vallanor.network.StrelaCommandPayload;
import com.vallanor.network.TrackPayload;
import com.vallanor.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Stages a fixed sequence of scenes in the single-player world and saves a screenshot of each,
 * then gives back the player's position, game mode and time of day, and closes the game.
 */
final class PromoShots {

    private final Minecraft mc = Minecraft.getInstance();

    private final List<Phase> phases = new ArrayList<>();


    /**
     * Index into phases of the phase being played.
     */
    private int phase;


    /**
     * Ticks since the current phase began.
     */
    private int t;

    /** Where the player stood when the run began; scenes are placed relative to it. */
    private Vec3 start;

    /** Game mode to restore at the end. */
    private GameType startMode;

    /** Time of day to restore at the end. */
    private long startTime;

    private float startYaw;

    /** Entities spawned by the current scene, removed again by cleanUp. */
    private final List<UUID> spawned = new CopyOnWriteArrayList<>();

    /** Last seen position of the Strela missile, and where it was when it disappeared. */
    private volatile Vec3 missileAt, burstAt;

    /** Set once the strike munition has detonated. */
    private volatile boolean detonated;

    /** Tick of the phase's triggering event, -1 until it happens. */
    private int mark = -1;

    /** Modes of the stations switched off during the run, restored at the end. */
    private final Map<UUID, Strela10Entity.Mode> silenced = new ConcurrentHashMap<>();

    /**
     * Phases run in this order; prepare must stay first because every later scene is placed
     * relative to start, and finish must stay last.
     */
    PromoShots() {
        phases.add(this::prepare);
        phases.add(flyby(ModEntities.GERAN2.get(), "geran2", 12_700,
                new Vec3(-4.5, 0.6, 6.5), new Vec3(6.5, -1.2, 4.5)));
        phases.add(flyby(ModEntities.GERAN4.get(), "geran4", 6_000,
                new Vec3(-6.0, -2.5, 4.5), new Vec3(5.0, 1.5, -6.0)));
        phases.add(flyby(ModEntities.BANDEROL.get(), "banderol", 11_800,
                new Vec3(-5.0, 1.2, -5.5), new Vec3(6.0, -1.0, 5.0)));
        phases.add(this::salvo);
        phases.add(this::strela);
        phases.add(this::strike);
        phases.add(this::operator);
        phases.add(this::laptop);
        phases.add(this::finish);
    }

    void tick() {
        if (phase >= phases.size()) return;

        // Until the final phase, switch off every loaded station not spawned by us,
        // remembering the mode it had.
        if (phase < phases.size() - 1) server(level -> {
            for (Strela10Entity s : List.copyOf(AirDefence.LOADED).stream()
                    .filter(Strela10Entity.class::isInstance).map(Strela10Entity.class::cast).toList()) {
                // Only stations not yet in silenced are recorded, so the stored mode is the one
                // held before the run; without this check the next tick would record OFF over it.
                // Stations the scenes spawn are left alone.
                if (!spawned.contains(s.getUUID()) && !silenced.containsKey(s.getUUID())) {
                    silenced.put(s.getUUID(), s.mode());
                    s.setMode(Strela10Entity.Mode.OFF);
                }
            }
        });

        // The current t is passed, then incremented; finishing a phase resets t and mark for the
        // next one.
        if (phases.get(phase).tick(t++)) {
            phase++;
            t = 0;
            mark = -1;
        }
    }


    // --- phases ---------------------------------------------------------------------------

    private boolean prepare(int t) {
        if (t == 0) {
            start = mc.player.position();
            startYaw = mc.player.getYRot();
            startMode = mc.gameMode.getPlayerMode();
            startTime = mc.level.getDayTime();
            // Hide the HUD for the screenshots.
            mc.options.hideGui = true;
            server(level -> {
                level.setWeatherParameters(12_000, 0, false, false);
                player().setGameMode(GameType.SPECTATOR);
            });
        }
        // Returns true at t=21, a second after the server-side changes were queued.
        return t > 20;
    }

    /** A single munition flown past, filmed from beside it and then from the front. */
    private Phase flyby(EntityType<? extends GuidedMunition> type, String name, long time,
                        Vec3 side, Vec3 front) {
        // Spawned at t=0, 90 blocks west of start and 32 above ground, heading for 600 blocks
        // east; followed until t=89; cleanUp on t=90 to 92; the phase ends at t=93.
        return t -> {
            if (t == 0) server(level -> {
                level.setDayTime(time);
                double y = ground(level, start.x - 90, start.z) + 32;
                GuidedMunition m = type.create(level);
                m.moveTo(start.x - 90, y, start.z, -90, 0);
                level.addFreshEntity(m);
                m.launch(List.of(), new Vec3(start.x + 600, 0, start.z), 32, null);
                spawned.add(m.getUUID());
            });
            else if (t >= 90) { cleanUp(); return t > 92; }
            else {
                // Switching to the front view at t=72 leaves 16 ticks before the front shot at
                // t=88.
                Vec3 offset = t < 72 ? side : front;
                // Until the server task has added the munition and the client has it, follow gets
                // null or finds nothing and does nothing.
                follow(last(0), offset);
                if (t == 66) grab("promo_" + name + "_flyby");
                else if (t == 88) grab("promo_" + name + "_front");
            }
            return false;
        };
    }

    /** Six Geran-2 set on the ground in a row and launched one after another. */
    private boolean salvo(int t) {
        if (t == 0) server(level -> {
            level.setDayTime(1_200);
            for (int i = 0; i < 6; i++) {
                // Six positions 3.5 blocks apart: x = start.x + 8, 11.5, up to 25.5, all at z =
                // start.z + 10.
                double x = start.x + 8 + i * 3.5, z = start.z + 10;
                GuidedMunition m = ModEntities.GERAN2.get().create(level);
                m.moveTo(x, ground(level, x, z), z, -60, 0);
                level.addFreshEntity(m);
                spawned.add(m.getUUID());
            }
        });
        else if (t >= 10 && t < 52 && (t - 10) % 7 == 0) {
            int i = (t - 10) / 7;
            server(level -> {
                if (spawned.size() > i) {
                    Entity entity = level.getEntity(spawned.get(i));
                    if (entity instanceof GuidedMunition m)
                        m.launch(List.of(), new Vec3(start.x + 400, 0, start.z - 260), 40, null);
                }
            });
        }

        server(level -> {
            // Fixed camera at eye height beside the row, looking up towards it.
            double gy = ground(level, start.x + 2, start.z + 26);
            camera(new Vec3(start.x + 2, gy + 1.6, start.z + 26), new Vec3(start.x + 22, gy + 9, start.z + 6));
        });
        if (t == 66) grab("promo_salvo");
        if (t == 80) cleanUp();
        return t > 82;
    }

    /** A Strela-10 engaging an incoming Geran-2: the launch and the intercept. */
    private boolean strela(int t) {
        if (t == 0) {
            missileAt = null;
            burstAt = null;
            server(level -> {
                level.setDayTime(11_300);
                double sx = start.x, sz = start.z + 30;
                Strela10Entity s = ModEntities.STRELA10.get().create(level);
                s.moveTo(sx, ground(level, sx, sz), sz, 180, 0);
                level.addFreshEntity(s);
                spawned.add(s.getUUID());

                GuidedMunition m = ModEntities.GERAN2.get().create(level);
                double y = ground(level, sx + 120, sz - 55) + 30;
                m.moveTo(sx + 120, y, sz - 55, 90, 0);
                level.addFreshEntity(m);
                m.launch(List.of(), new Vec3(sx - 400, 0, sz - 55), 30, null);
                spawned.add(m.getUUID());
            });
        }

        server(level -> {
            Vec3 site = new Vec3(start.x, ground(level, start.x, start.z + 30), start.z + 30);
            List<StrelaMissileEntity> missiles = level.getEntitiesOfClass(StrelaMissileEntity.class,
                    new AABB(site, site).inflate(250));
            // burstAt is set only once, on the first tick no missile is found after one was seen,
            // and keeps that missile's last seen position.
            if (!missiles.isEmpty()) missileAt = missiles.get(0).position();
            else if (missileAt != null && burstAt == null) burstAt = missileAt;

            // Watch the launcher until the missile is gone, then the point where it was last seen.
            if (burstAt == null) {
                camera(site.add(-11, 1.8, 13), site.add(8, 7, -16));
            } else {
                camera(burstAt.add(-22, -6, 20), burstAt);
            }
        });
        // mark is the first tick a missile is seen; the launch shot follows 5 ticks later.
        if (missileAt != null && mark < 0) mark = t;
        if (mark >= 0 && t == mark + 5) grab("promo_strela_launch");
        // From the burst on, mark holds 10000 plus the tick it was seen.
        if (burstAt != null && mark >= 0 && mark < 10_000) mark = 10_000 + t;
        if (mark >= 10_000 && t == mark - 10_000 + 3) grab("promo_intercept");
        else if (mark >= 10_000 && t == mark - 10_000 + 30) grab("promo_intercept_smoke");
        // After 500 ticks the scene ends whether or not an intercept was seen.
        boolean done = (mark >= 10_000 && t > mark - 10_000 + 32) || t > 500;
        if (done) cleanUp();
        return done;
    }

    /** A Geran-2 flown into a ground target, shot on detonation and again once smoke has risen. */
    private boolean strike(int t) {
        if (t == 0) {
            // Reset for each run of the phase; set on the server thread and read on the client.
            detonated = false;
            server(level -> {
                level.setDayTime(12_900);
                double tx = start.x - 10, tz = start.z - 50;
                Vec3 target = new Vec3(tx, ground(level, tx, tz), tz);
                GuidedMunition m = ModEntities.GERAN2.get().create(level);
                m.moveTo(tx + 80, target.y + 24, tz, 90, 0);
                level.addFreshEntity(m);
                m.launch(List.of(), target, 22, null);
                spawned.add(m.getUUID());
            });
        }

        server(level -> {
            double tx = start.x - 10, tz = start.z - 50;
            Vec3 target = new Vec3(tx, ground(level, tx, tz), tz);
            // Camera off to one side of the target, looking just above it.
            camera(target.add(-20, 5, 22), target.add(0, 4, 0));
            if (last(0) != null) {
                Entity entity = level.getEntity(last(0));
                if (entity instanceof GuidedMunition m && m.getState() == GuidedMunition.State.DETONATED)
                    detonated = true;
            }
        });
        if (detonated && mark < 0) mark = t;
        if (mark >= 0 && t == mark + 3) grab("promo_strike");
        else if (mark >= 0 && t == mark + 50) grab("promo_strike_smoke");
        // After 400 ticks the scene ends even without a detonation.
        boolean done = (mark >= 0 && t > mark + 52) || t > 400;
        if (done) cleanUp();
        return done;
    }

    /** The player riding a Strela-10, aimed at a passing drone, and firing once it locks. */
    private boolean operator(int t) {
        if (t == 0) {
            // The HUD is shown for this scene.
            mc.options.hideGui = false;
            server(level -> {
                level.setDayTime(5_000);
                player().setGameMode(GameType.SURVIVAL);
                // The station the player mounts, switched off so it does not engage on its own.
                double sx = start.x, sz = start.z + 4;
                Strela10Entity s = ModEntities.STRELA10.get().create(level);
                s.moveTo(sx, ground(level, sx, sz), sz, 180, 0);
                s.setMode(Strela10Entity.Mode.OFF);
                level.addFreshEntity(s);
                spawned.add(s.getUUID());

                // A drone flying past the station.
                GuidedMunition m = ModEntities.GERAN2.get().create(level);
                double y = ground(level, sx + 90, sz - 70) + 32;
                m.moveTo(sx + 90, y, sz - 70, 90, 0);
                level.addFreshEntity(m);
                m.launch(List.of(), new Vec3(sx - 400, 0, sz - 70), 32, null);
                spawned.add(m.getUUID());
            });
        } else if (t == 5) server(level -> {
            // The station was added to spawned before the drone in the same task, so last(1) is
            // the station and last(0) the drone.
            if (last(1) != null) {
                Entity entity = level.getEntity(last(1));
                if (entity instanceof Strela10Entity s) player().startRiding(s);
            }
        });
        else if (t > 8) {
            Entity drone = last(0) == null ? null : clientEntity(last(0));
            if (drone != null) mc.player.lookAt(EntityAnchorArgument.Anchor.EYES,
                    drone.getBoundingBox().getCenter());

            // A few ticks after the lock, take the shot and send the command to the station.
            if (mc.player.getVehicle() instanceof Strela10Entity s && s.locked() && mark < 0) mark = t;
            // The shot is taken on the tick the FIRE command is sent; the second shot follows 10
            // ticks later.
            if (mark >= 0 && t == mark + 4) {
                grab("promo_operator");
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new StrelaCommandPayload(mc.player.getVehicle().getId(), StrelaCommandPayload.FIRE, (byte) 0));
            } else if (mark >= 0 && t == mark + 14) grab("promo_operator_launch");
        }
        // Without a lock the scene ends after 300 ticks. The player is dismounted before cleanUp
        // discards the station.
        boolean done = (mark >= 0 && t > mark + 16) || t > 300;
        if (done) {
            server(level -> player().stopRiding());
            cleanUp();
        }
        return done;
    }

    /** The tablet screen opened with a sample mission plan and sample tracks. */
    private boolean laptop(int t) {
        if (t == 0) server(level -> {
            player().setGameMode(GameType.SPECTATOR);
            player().teleportTo(level, start.x, start.y, start.z, startYaw, 0);
        });
        else if (t == 10) {
            BlockPos p = BlockPos.containing(start);
            MissionPlan plan = new MissionPlan("geran2", Optional.of(p.offset(-60, 0, 40)),
                    List.of(p.offset(-20, 0, -30), p.offset(40, 0, -50), p.offset(90, 0, -10)),
                    Optional.of(p.offset(120, 0, 50)), 60, new MissionPlan.Salvo(6, 10, 3));
            TabletScreen.setPanels(true, true);
            // All three tracks head for the start block plus (120, 50), the same point as the
            // plan's last position.
            ClientTracks.accept(List.of(
                    new TrackPayload.Track(-1, "geran2", p.getX() + 30, p.getY() + 60, p.getZ() - 42,
                            250, (byte) 2, p.getX() + 120, p.getZ() + 50),
                    new TrackPayload.Track(-2, "geran4", p.getX() + 95, p.getY() + 40, p.getZ() + 25,
                            340, (byte) 3, p.getX() + 120, p.getZ() + 50),
                    new TrackPayload.Track(-3, "banderol", p.getX() - 40, p.getY() + 20, p.getZ() + 20,
                            200, (byte) 1, p.getX() + 120, p.getZ() + 50)));
            mc.setScreen(new TabletScreen(InteractionHand.MAIN_HAND, null, plan));
        } else if (t == 30) grab("promo_laptop");
        else if (t == 32) mc.setScreen(null);
        return t > 34;
    }

    /** Time, game mode, station modes and position given back, and the game closed. */
    private boolean finish(int t) {
        // This phase never returns true, so it stays current until mc.stop at t=10; tick no longer
        // silences stations in the last phase, so the modes restored below stay put.
        if (t == 0) {
            mc.options.hideGui = false;
            server(level -> {
                level.setDayTime(startTime);
                player().setGameMode(startMode);
                // Every silenced station gets back the mode it had before.
                for (Strela10Entity s : List.copyOf(AirDefence.LOADED).stream()
                        .filter(Strela10Entity.class::isInstance).map(Strela10Entity.class::cast).toList()) {
                    Strela10Entity.Mode mode = silenced.get(s.getUUID());
                    if (mode != null) s.setMode(mode);
                }
                player().teleportTo(level, start.x, start.y, start.z, startYaw, 0);
            });
        } else if (t == 10) mc.stop();
        return false;
    }


    // --- machinery ------------------------------------------------------------------------

    private ServerPlayer player() {
        // The server-side player with the client player's UUID; needs the integrated server.
        return mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
    }

    /** Runs the action on the integrated server's thread, in the player's level. */
    private void server(Consumer<ServerLevel> action) {
        IntegratedServer server = mc.getSingleplayerServer();
        // The action runs later on the server thread, so what it records (spawned, missileAt,
        // burstAt, detonated) reaches client-side code only on a following tick; those fields are
        // shared between the two threads.
        server.execute(() -> action.accept(player().serverLevel()));
    }

    /** Height of the motion-blocking surface at x, z. */
    private static double ground(ServerLevel level, double x, double z) {
        // The motion-blocking height is the first free y above the surface, so an entity placed at
        // it stands on top.
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING, Mth.floor(x), Mth.floor(z));
    }

    /** Teleports the server player so that its eye is at eye, looking at at. */
    private void camera(Vec3 eye, Vec3 at) {
        Vec3 d = at.subtract(eye);
        // 57.2957763671875 converts radians to degrees. Looking towards +z gives yaw 0, towards +x
        // gives -90; pitch is negative when looking up.
        float yaw = (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875);
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 57.2957763671875);
        ServerPlayer p = player();
        // The eye height is subtracted so the eye, not the feet, ends up at eye.
        p.teleportTo(p.serverLevel(), eye.x, eye.y - p.getEyeHeight(), eye.z, yaw, pitch);
    }

    /** Places the client player at an offset from the entity, looking back at it. */
    private void follow(UUID id, Vec3 offset) {
        Entity e = id == null ? null : clientEntity(id);
        if (e == null) return;
        LocalPlayer p = mc.player;

        Vec3 centre = e.getBoundingBox().getCenter();
        Vec3 eye = centre.add(offset).subtract(0, p.getEyeHeight(), 0);

        // Previous position shifted by the entity's last movement, so rendering interpolates
        // along with the entity.
        Vec3 eyeO = eye.add(e.xo - e.getX(), e.yo - e.getY(), e.zo - e.getZ());

        // Look back along the offset, towards the entity.
        Vec3 d = offset.scale(-1);
        float yaw = (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875);
        float pitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 57.2957763671875);

        // Zero motion and matching previous rotations keep the client from drifting or swinging
        // the view between ticks.
        p.setDeltaMovement(Vec3.ZERO);
        p.setPos(eye.x, eye.y, eye.z);
        p.xo = eyeO.x;
        p.yo = eyeO.y;
        p.zo = eyeO.z;
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
    }

    /** The client-side entity with this UUID, or null. */
    private Entity clientEntity(UUID id) {
        // Linear search over the entities the client renders.
        for (Entity e : mc.level.entitiesForRendering())
            if (e.getUUID().equals(id)) return e;
        return null;
    }

    /**
     * last(0) is the most recently spawned entity, last(1) the one before it; null when there are
     * fewer.
     */
    private UUID last(int back) {
        int i = spawned.size() - 1 - back;
        return i >= 0 ? spawned.get(i) : null;
    }

    /** Discards everything spawned so far and any Strela missiles near the start. */
    private void cleanUp() {
        // spawned is copied and cleared at once, before the server task runs, so entities the next
        // phase spawns are not in the list being discarded. A repeated call finds the list empty
        // and only sweeps missiles within 400 blocks of start.
        List<UUID> ids = List.copyOf(spawned);
        spawned.clear();
        server(level -> {
            for (UUID id : ids) {
                Entity e = level.getEntity(id);
                if (e != null) e.discard();
            }
            for (StrelaMissileEntity m : level.getEntitiesOfClass(StrelaMissileEntity.class,
                    new AABB(start, start).inflate(400))) m.discard();
        });
    }

    /** Saves a screenshot under the given name in the game directory. */
    private void grab(String name) {
        // Captures whatever the main render target holds at the call.
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> VallaNor.LOGGER.info("Promo shot: {}", msg.getString()));
    }

    /**
     * One scene: called each tick with ticks since it began, returns true when done.
     */
    private interface Phase {
        boolean tick(int t);
    }
}
