package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.entity.GepardEntity;
import com.vallanor.registry.ModEntities;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Checks that a Gepard set down by the player is resupplied at its site while the player is far
 * away, logging its state, then brings the player back and closes the game.
 */
final class ReloadShots {

    private ReloadShots() {}

    /** The Gepard spawned by this run. */
    private static UUID gepard;

    /**
     * Set at tick 40 on the server thread and used by every later task.
     */
    private static ServerLevel level;

    private static Vec3 start, site;

    /** Tick at which the site was found topped up and asleep, -1 until then. */
    private static int done = -1;

    /**
     * Schedule in ticks: 40 spawn, 100 player sent away, a check every 40 ticks, then return at
     * done+20, report and removal at done+80, close at done+100; without success these fall at
     * 4900, 4960 and 4980.
     */
    static void tick(Minecraft mc, int ticks) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();

        // Spawn a Gepard beside the player, owned by the player.
        if (ticks == 40) server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
            level = sp.serverLevel();
            start = sp.position();
            // Six blocks east of the player, placed on the block centre.
            int x = (int) Math.floor(start.x) + 6, z = (int) Math.floor(start.z);
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            GepardEntity g = ModEntities.GEPARD.get().create(level);
            g.moveTo(x + 0.5, y, z + 0.5, 0, 0);
            g.setOwner(uuid);
            // Set the loaded ammunition through its saved data.
            CompoundTag tag = g.saveWithoutId(new CompoundTag());
            // 320 rounds loaded at the start; the checks below wait for the site's count to reach
            // GepardEntity.MAX_AMMO.
            tag.putInt("Ammo", 320);
            g.load(tag);
            // Switched off so it does not engage anything.
            g.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
            level.addFreshEntity(g);
            gepard = g.getUUID();
            site = g.position();
            VallaNor.LOGGER.info("RELOAD set down by the player: {} rounds loaded, {} in reserve",
                    g.ammo(), g.reserve());
        });

        // Teleport the player far away from it.
        else if (ticks == AWAY_AT) server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
            // Load the destination chunk first so the ground height is known.
            double x = start.x + FAR, z = start.z;
            level.getChunk(net.minecraft.core.BlockPos.containing(x, 0, z));
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
            // One block above the surface height.
            sp.teleportTo(level, x, y + 1, z, sp.getYRot(), 0);
            Entity g = level.getEntity(gepard);
            VallaNor.LOGGER.info("RELOAD the player gone {} blocks off; it has {}",
                    FAR, g instanceof GepardEntity ge ? ge.ammo() + " loaded" : "?");
        });

        // Every two seconds, log the entity and site state until the site holds 640 rounds and
        // the Gepard is asleep again.
        else if (ticks > AWAY_AT && ticks % 40 == 0 && ticks < AWAY_AT + WATCH && done < 0) server.execute(() -> {
            // Runs at ticks 120, 160, up to 4880; the logged t is whole seconds since the player
            // left, so ticks 120 gives t=1.
            com.vallanor.mission.AirDefenceSites.Site s = com.vallanor.mission.AirDefenceSites
                    .get(server).all().stream().filter(t -> t.uuid().equals(gepard)).findFirst().orElse(null);
            Entity g = level.getEntity(gepard);
            // Whether the Gepard's position is entity-ticking at the moment of the check.
            boolean ticking = g != null && level.isPositionEntityTicking(g.blockPosition());
            VallaNor.LOGGER.info("RELOAD t={}s loaded={} ticked={} awake={} its ammo={} site ammo={}",
                    (ticks - AWAY_AT) / 20, g != null, ticking,
                    com.vallanor.mission.Supplies.awake(gepard),
                    g instanceof GepardEntity ge ? ge.ammo() : "-",
                    s == null ? "none" : s.ammo());
            if (s != null && s.ammo() >= GepardEntity.MAX_AMMO && !com.vallanor.mission.Supplies.awake(gepard)) {
                // done holds a tick above 100, so done > 0 in the later branches means the site
                // was topped up.
                done = ticks;
                VallaNor.LOGGER.info("RELOAD topped up away, and let sleep again, {} s after the player went",
                        (ticks - AWAY_AT) / 20);
            }
        });

        // Once done, or after the time limit: bring the player back, log what the Gepard has,
        // remove it and close the game.
        else if ((done > 0 && ticks == done + 20) || (done < 0 && ticks == AWAY_AT + WATCH)) server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
            sp.teleportTo(level, start.x, start.y, start.z, sp.getYRot(), 0);
        });
        else if ((done > 0 && ticks == done + 80) || (done < 0 && ticks == AWAY_AT + WATCH + 60)) server.execute(() -> {
            Entity g = level.getEntity(gepard);
            VallaNor.LOGGER.info("RELOAD back by it: {}", g instanceof GepardEntity ge
                    ? ge.ammo() + " loaded, " + ge.reserve() + " in reserve" : "not loaded");
            // Nothing is discarded if the entity is not loaded.
            if (g != null) g.discard();
        });
        else if ((done > 0 && ticks == done + 100) || (done < 0 && ticks == AWAY_AT + WATCH + 80)) mc.stop();
    }

    /** Tick at which the player is moved away. */
    private static final int AWAY_AT = 100;

    /** Longest wait after the player leaves, in ticks. */
    private static final int WATCH = 4_800;

    /** Distance the player is moved away, in blocks. */
    private static final int FAR = 800;
}
