/*
 * Runs a scripted screenshot sequence for a Buk-M3, driven by a caller that passes the client tick
 * count to tick on every tick. Camera changes and captures run on the client thread. World changes
 * are posted to the integrated server with server.execute, so they land on a later server tick,
 * and a grab in the same branch still shows the earlier state. Static fields carry the site, the
 * spawned entities and two phase markers between calls. Fixed-tick shots come first, then missile
 * polling from tick 250, then shots timed from the launch, then folding, cleanup and stopping the
 * client.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.entity.BukM3Entity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Screenshot run for the Buk-M3: travel pose, raising, a launch at a target drone and
 *  folding back down. */
final class BukM3Shots {
    private static final int HALF = 10;
    // Tick after which a missing launch is given up on.
    private static final int LAUNCH_BY = 700;
    /**
     * Client tick at which the first missile was seen, or -1 before that; the launch shots count
     * their ticks from it.
     */
    private static int launched = -1;
    /**
     * Tick when folding began, after the missile shots or on timeout; -1 before that, and once
     * set, polling and launch shots stop.
     */
    private static int folding = -1;
    private static Vec3 start;
    /**
     * Block-centred spot where the launcher stands; every camera position is an offset from it.
     */
    private static Vec3 site;
    private static BukM3Entity buk;
    private static GuidedMunition drone;

    private BukM3Shots() {}

    static void tick(Minecraft mc, int ticks) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();

        if (ticks == 40) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                ServerLevel level = sp.serverLevel();
                level.setDayTime(6000);
                level.setWeatherParameters(6000, 0, false, false);
                start = sp.position();
                // Example: a start of (100.3, 64, 200.7) gives a site of (100.5, 94, 188.5), a
                // block centre 30 up and 12 north.
                site = new Vec3(Mth.floor(start.x) + 0.5, Mth.floor(start.y) + 30,
                        Mth.floor(start.z) - 12 + 0.5);
                floor(level, true);
                buk = ModEntities.BUK_M3.get().create(level);
                buk.moveTo(site.x, site.y, site.z, 180, 0);
                buk.setMode(Strela10Entity.Mode.OFF);
                level.addFreshEntity(buk);
                look(sp, site.add(-7, 1, -9), site.add(0, 2, 0));
            });
        } else if (ticks == 90) {
            // The grab runs before the posted look, so this shot uses the view set at tick 40 and
            // the new view serves the next shot.
            grab(mc, "bukm3_travel_front");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid),
                    site.add(13, 1, 0), site.add(0, 2, 0)));
        } else if (ticks == 110) {
            grab(mc, "bukm3_travel_side");
            // Switch the system on.
            server.execute(() -> buk.setMode(Strela10Entity.Mode.ALL));
        } else if (ticks == 150) {
            grab(mc, "bukm3_raising");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid),
                    site.add(9, 2, 8), site.add(0, 3, 0)));
        } else if (ticks == 230) {
            grab(mc, "bukm3_up");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid),
                    site.add(-14, 1.5, 1), site.add(0, 3, 0)));
        } else if (ticks == 250) {
            grab(mc, "bukm3_up_side");
            // Send a target drone past the site and frame the launcher.
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                ServerLevel level = sp.serverLevel();
                drone = ModEntities.GERAN2.get().create(level);
                Vec3 from = site.add(40, 70, -700);
                drone.moveTo(from.x, from.y, from.z, 0, 0);
                level.addFreshEntity(drone);
                drone.launch(List.of(), site.add(0, 0, 400), 90, null);
                look(sp, site.add(-10, 4, 2), site.add(0, 8, -4));
            });
        } else if (ticks > 250 && launched < 0 && folding < 0) {
            // Watch the client's entities for the first missile; give up after LAUNCH_BY.
            for (Entity e : mc.level.entitiesForRendering()) {
                // Detection reads the client's rendered entities, so the launch tick is when the
                // missile reaches the client; the check below sees t = 0 and shoots nothing this
                // tick.
                if (e.getType() == ModEntities.BUK_M3_MISSILE.get()) {
                    launched = ticks;
                    VallaNor.LOGGER.info("bukm3: its 9M317M seen at tick {} at {}", ticks,
                            e.position().subtract(site));
                    break;
                }
            }
            // On timeout, launched stays -1, so the launch shots are skipped and the folding block
            // below starts at t = 0 on this same tick.
            if (launched < 0 && ticks >= LAUNCH_BY) {
                VallaNor.LOGGER.warn("bukm3: no launch by tick {}", ticks);
                off(server);
                folding = ticks;
            }
        }
        // t is ticks since detection: shots at 1, 3 and 7, the camera move posted at 2 ahead of
        // the close-up at 4, and the switch to folding at 12.
        if (launched > 0 && folding < 0) {
            int t = ticks - launched;
            if (t == 1 || t == 3 || t == 7) {
                grab(mc, "bukm3_launch_" + t);
            }
            if (t == 2) {
                // Put the camera beside the missile, a little ahead of it.
                server.execute(() -> {
                    Entity m = first(server.getPlayerList().getPlayer(uuid).serverLevel());
                    if (m != null) {
                        // The aim point is where the missile would be 3.5 ticks on at its current
                        // velocity. Crossing the velocity with up gives (-vz, 0, vx), a horizontal
                        // vector across its path. The feet go 5 blocks to one side and 1.6 down,
                        // which puts the eye near the aim point's height.
                        Vec3 at = m.position().add(m.getDeltaMovement().scale(3.5));
                        Vec3 side = m.getDeltaMovement().cross(new Vec3(0, 1, 0)).normalize();
                        look(server.getPlayerList().getPlayer(uuid),
                                at.add(side.scale(-5)).add(0, -1.6, 0), at);
                    }
                });
            }
            if (t == 4) {
                grab(mc, "bukm3_missile_close");
            }
            if (t == 12) {
                grab(mc, "bukm3_missile_away");
                // Back to the side view and switch the system off so it folds.
                server.execute(() -> look(server.getPlayerList().getPlayer(uuid),
                        site.add(-14, 1.5, 1), site.add(0, 3, 0)));
                off(server);
                folding = ticks;
            }
        }
        // t is ticks since folding began; the stop at 160 comes 10 ticks after the cleanup task is
        // posted at 150, giving it time to run.
        if (folding > 0) {
            int t = ticks - folding;
            if (t == 60) {
                grab(mc, "bukm3_folding");
            } else if (t == 150) {
                grab(mc, "bukm3_folded");
                server.execute(() -> {
                    ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                    ServerLevel level = sp.serverLevel();
                    // Missiles are cleared out to 3000 blocks, far wider than the 600-block search
                    // in first, so ones that flew off are removed too.
                    level.getEntities((Entity) null,
                            new AABB(site, site).inflate(3000),
                            e -> e.getType() == ModEntities.BUK_M3_MISSILE.get())
                            .forEach(Entity::discard);
                    if (drone != null) {
                        drone.discard();
                    }
                    buk.discard();
                    floor(level, false);
                    sp.teleportTo(level, start.x, start.y, start.z, sp.getYRot(), 0);
                });
            } else if (t == 160) {
                mc.stop();
            }
        }
    }

    /** Switches the Buk-M3 off on the server thread. */
    private static void off(MinecraftServer server) {
        server.execute(() -> buk.setMode(Strela10Entity.Mode.OFF));
    }

    private static Entity first(ServerLevel level) {
        return level.getEntities((Entity) null, new AABB(site, site).inflate(600),
                e -> e.getType() == ModEntities.BUK_M3_MISSILE.get()).stream().findFirst().orElse(null);
    }

    private static void floor(ServerLevel level, boolean on) {
        // The square lies one block under site.y, so its top is the launcher's ground; for the
        // example site it covers x 90..110, y 93, z 178..198. Flag 3 updates neighbours and sends
        // the change to clients.
        BlockPos c = BlockPos.containing(site.x, site.y - 1, site.z);
        for (int x = -HALF; x <= HALF; x++) {
            for (int z = -HALF; z <= HALF; z++) {
                level.setBlock(c.offset(x, 0, z),
                        on ? Blocks.SMOOTH_STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    private static void look(ServerPlayer sp, Vec3 feet, Vec3 at) {
        // The angles are measured from the eye, not the feet. Yaw 0 faces +z, so a target 10
        // blocks west, d = (-10, 0, 0), gives atan2(10, 0) = 90. Pitch comes out negative when the
        // target is above the eye.
        Vec3 d = at.subtract(feet.add(0, sp.getEyeHeight(), 0));
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        sp.teleportTo(sp.serverLevel(), feet.x, feet.y, feet.z, yaw, pitch);
    }

    private static void grab(Minecraft mc, String name) {
        // The log pairs each image with the launcher's offset, stage and pitch and the player's
        // offset, all taken when the grab is made.
        VallaNor.LOGGER.info("{}: the Buk-M3 at {} ({} {}), the player at {}", name,
                buk.position().subtract(site), buk.stage(), buk.launcherPitch(),
                mc.player.position().subtract(site));
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }
}
