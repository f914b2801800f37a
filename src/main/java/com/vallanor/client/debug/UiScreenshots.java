/*
 * Runs scripted debug scenes from the client tick. onClientTick counts the ticks that have a
 * player and a level, picks a scene by the system property read when the class loads, and each
 * scene method acts on fixed tick numbers. Camera, key, screen, gui scale and particle-effect
 * steps run directly on the client thread. World changes are queued onto the integrated server
 * thread with server.execute, so each task captures the player UUID and any look values first and
 * finds the server player when it runs. Static fields carry state across ticks and between the two
 * threads: scene vehicle and drone UUIDs, spawned entity lists, placed blocks and benchmark
 * samples. Every scene in this class takes its screenshots at set ticks and ends by calling
 * mc.stop.
 */
package com.vallanor.client.debug;

import com.vallanor.client.TabletScreen;
import com.vallanor.client.map.TabletMapView;
import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModTabs;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Debug scenes that drive the client and grab screenshots, chosen by the {@code vallanor.uiShot} system property.
 *
 * <p>Shots land in the game directory; the client quits when the scene is done. Without a known scene name the
 * tablet is opened and shot at gui scales 2, 3 and 4.</p>
 */
public final class UiScreenshots {

    /**
     * Read once when the class loads, so setting the property later has no effect. Null means no
     * scene, and enabled() then reports false. Any other value that matches no scene name runs the
     * default tablet scene and becomes the file prefix of its shots.
     */
    private static final String NAME = System.getProperty("vallanor.uiShot");

    private UiScreenshots() {}

    /**
     * True whenever the property was present at class load, whatever its value; an unrecognised
     * name still counts as enabled.
     */
    public static boolean enabled() {
        return NAME != null;
    }

    /**
     * Gui scales for the default tablet scene, used in order. shot indexes into this array, and
     * the scene stops once shot reaches its length.
     */
    private static final int[] SCALES = {2, 3, 4};
    /**
     * Starts at -1, so the first tick with both a player and a level counts as tick 0. Every scene
     * schedules its steps against this counter, and nothing in this class resets it.
     */
    private static int ticks = -1;
    /**
     * Index of the next default-scene scale, advanced after each grab.
     */
    private static int shot;
    /**
     * Stays null until the first tick after tick 60, when it is created once; after that the same
     * object receives every tick.
     */
    private static PromoShots promo;
    /**
     * Tick at which the Gepard scene first saw a wrecked hull, or -1 until then. It is set once
     * and not reset.
     */
    private static int mark = -1;

    /**
     * Does nothing until both the player and the level exist, so ticks only counts in-world ticks.
     * The name checks run in order and each returns as soon as it matches, so a named scene never
     * reaches the default tablet scene at the bottom.
     */
    public static void onClientTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        // Vanilla opens the pause menu when the window loses focus, which would pause the
        // integrated server and stall a scene. The option is therefore forced off on every counted
        // tick.
        mc.options.pauseOnLostFocus = false;
        if ("strela".equals(NAME)) { strelaScene(mc); return; }
        if ("console".equals(NAME)) { consoleScene(mc); return; }
        if ("effects".equals(NAME)) { effectsScene(mc); return; }
        if ("lamps".equals(NAME)) { lampsScene(mc); return; }
        if ("manpads".equals(NAME)) { manpadsScene(mc); return; }
        if ("laptop".equals(NAME)) { LaptopShots.tick(mc, ticks); return; }
        if ("container".equals(NAME)) { ContainerShots.tick(mc, ticks); return; }
        if ("markings".equals(NAME)) { MarkingShots.tick(mc, ticks); return; }
        if ("bukm3".equals(NAME)) { BukM3Shots.tick(mc, ticks); return; }
        if ("ghost".equals(NAME)) { GhostShots.tick(mc, ticks); return; }
        if ("tilt".equals(NAME)) { TiltShots.tick(mc, ticks); return; }
        if ("blast".equals(NAME)) { BlastShots.tick(mc, ticks); return; }
        if ("nightblast".equals(NAME)) { NightBlastShots.tick(mc, ticks); return; }
        if ("reload".equals(NAME)) { ReloadShots.tick(mc, ticks); return; }
        if ("store".equals(NAME)) { StoreShots.tick(mc, ticks); return; }
        if ("orion".equals(NAME)) { OrionShots.tick(mc, ticks); return; }
        if ("orionstrike".equals(NAME)) { OrionStrikeShots.tick(mc, ticks); return; }
        if ("riders".equals(NAME)) { ridersScene(mc); return; }
        if ("dash".equals(NAME)) { dashScene(mc); return; }
        if ("board".equals(NAME)) { boardScene(mc); return; }
        if ("pc".equals(NAME)) { pcScene(mc); return; }
        if ("skyturn".equals(NAME)) { skynexTurnScene(mc); return; }
        if ("overturn".equals(NAME)) { overturnScene(mc); return; }
        // promo is created only once ticks passes 60; before that the ternary yields null and
        // nothing runs, so the promo scene starts on tick 61.
        if ("promo".equals(NAME)) { if (promo == null) promo = ticks > 60 ? new PromoShots() : null; if (promo != null) promo.tick(); return; }
        if ("mapicons".equals(NAME)) { mapIcons(mc); return; }
        if ("orioncam".equals(NAME)) { orionCam(mc); return; }
        if ("creative".equals(NAME)) { creativeTab(mc); return; }
        if ("nightfx".equals(NAME)) { nightEffects(mc); return; }
        if ("impacts".equals(NAME)) { impacts(mc); return; }
        if ("tabletramps".equals(NAME)) { tabletRamps(mc); return; }
        if ("rampg5".equals(NAME)) { rampGeran5(mc); return; }
        if ("mapbench".equals(NAME)) { mapBench(mc); return; }
        if ("bench".equals(NAME)) { bench(mc); return; }
        if ("bench50".equals(NAME)) { bench50(mc); return; }
        if ("gepard".equals(NAME)) { gepardScene(mc); return; }
        if ("gepardlist".equals(NAME)) {
            // Logs each Gepard near the player on the server thread at tick 60 and stops the
            // client ten ticks later. No other step runs in this scene.
            if (ticks == 60)
                {
                // The lookup runs later on the server thread, so only the UUID is captured here.
                // The server player is resolved when the task runs.
                IntegratedServer server = mc.getSingleplayerServer();
                java.util.UUID uuid = mc.player.getUUID();
                server.execute(() ->
                {
                    var sp = server.getPlayerList().getPlayer(uuid);
                    com.vallanor.VallaNor.LOGGER.info("GLIST player at {}", sp.position());
                    // inflate(400) grows the player's box by 400 blocks on every side, so the
                    // search covers roughly an 800-block cube around the player.
                    for (var g : sp.serverLevel().getEntitiesOfClass(com.vallanor.entity.GepardEntity.class, sp.getBoundingBox().inflate(400)))
                        com.vallanor.VallaNor.LOGGER.info("GLIST {} at {} yaw {} owner {} wreck {} age {}", g.getUUID(), g.position(), g.getYRot(), g.owner(), g.isWreck(), g.tickCount);
                });
                }
            else if (ticks == 70) mc.stop();
            return;
        }
        if ("strelashow".equals(NAME)) { strelaShow(mc); return; }
        if ("gepardplay".equals(NAME)) { gepardPlay(mc); return; }
        if ("gepardrive".equals(NAME)) { gepardDrive(mc); return; }
        if ("strelaui".equals(NAME)) { strelaControls(mc); return; }
        // Default scene. Tick 60 sets scale 2 and opens the tablet. Worked through: grabs fall at
        // ticks 80, 110 and 140, at scales 2, 3 and 4, named NAME_s2.png, NAME_s3.png and
        // NAME_s4.png. After each grab the next scale is set and the tablet reopened.
        if (ticks == 60) { setScale(mc, SCALES[0]); open(mc); return; }
        // (ticks - 60) % 30 == 20 selects ticks 80, 110 and 140. The stop branch selects ticks 89,
        // 119 and 149, but only 149 has shot at 3, so the client stops nine ticks after the last
        // grab.
        if (ticks > 60 && (ticks - 60) % 30 == 20) {
            // Screenshot.grab writes the frame in the main render target under the given file name
            // and hands its result message to the callback, which logs it.
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, NAME + "_s" + SCALES[shot] + ".png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            shot++;
            // Reopening after the scale change builds a new tablet screen at the new size. After
            // the third grab shot equals 3, so nothing is reopened and the scene waits for the
            // stop.
            if (shot < SCALES.length) { setScale(mc, SCALES[shot]); open(mc); }
        } else if (shot >= SCALES.length && (ticks - 60) % 30 == 29) {
            mc.stop();
        }
    }

    /** A Strela engaging a passing drone: aim, trail, fire, then a blast and its smoke. */
    private static void strelaScene(Minecraft mc) {
        // Tick 60 builds the scene on the server. It sets day time 6000, which is midday in the
        // vanilla day cycle, and places a Strela 14 blocks ahead at ground height, turned a
        // quarter turn from the player's yaw. A drone starts 90 blocks to one side, 40 ahead and
        // 30 up, and is launched to 150 blocks on the other side at the same 40 ahead, so it
        // crosses in front of the Strela.
        if (ticks == 60) {
            mc.options.hideGui = true;
            // The UUID and yaw are read here on the client thread and captured. The task runs
            // later on the server thread, where the server player is looked up by UUID.
            java.util.UUID uuid = mc.player.getUUID();
            float yaw = mc.player.getYRot();
            mc.getSingleplayerServer().execute(() -> {
                var sp = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(6000L);
                Vec3 fwd = Vec3.directionFromRotation(0, yaw);
                // (-fwd.z, 0, fwd.x) negated gives (fwd.z, 0, -fwd.x), the horizontal
                // perpendicular of fwd. With yaw 0, directionFromRotation gives fwd = (0, 0, 1),
                // and this gives (1, 0, 0).
                Vec3 right = new Vec3(-fwd.z, 0, fwd.x).scale(-1);
                Vec3 base = sp.position().add(fwd.scale(14));
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, (int) base.x, (int) base.z);
                var strela = ModEntities.STRELA10.get().create(level);
                strela.moveTo(base.x, y, base.z, yaw + 90, 0);
                level.addFreshEntity(strela);
                // Stored so cleanUp can discard this Strela. It is written here on the server
                // thread and read later by other server tasks.
                sceneVehicle = strela.getUUID();
                var drone = ModEntities.GERAN2.get().create(level);
                Vec3 from = base.add(right.scale(90)).add(fwd.scale(40));
                drone.moveTo(from.x, y + 30, from.z, yaw + 90, 0);
                level.addFreshEntity(drone);
                // The drone is launched with an empty first list, its end point, 30, and a null
                // last argument. The UUID is kept below for cleanUp.
                drone.launch(java.util.List.of(), base.add(right.scale(-150)).add(fwd.scale(40)), 30, null);
                sceneDrone = drone.getUUID();
            });
            // Positive pitch looks down in Minecraft, so this tilts the client view 8 degrees
            // toward the ground.
            mc.player.setXRot(8);
        } else if (ticks == 165) {
            // Tick 165 stages a blast. A second drone is placed half a block above the ground, 24
            // blocks ahead and 7 along the negative of the perpendicular, then detonated at once,
            // so the shots at 168 and 175 fall 3 and 10 ticks after it.
            java.util.UUID uuid = mc.player.getUUID();
            float yaw = mc.player.getYRot();
            mc.getSingleplayerServer().execute(() -> {
                var sp = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                Vec3 fwd = Vec3.directionFromRotation(0, yaw);
                Vec3 right = new Vec3(-fwd.z, 0, fwd.x).scale(-1);
                Vec3 at = sp.position().add(fwd.scale(24)).add(right.scale(-7));
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, (int) at.x, (int) at.z);
                var drone = ModEntities.GERAN2.get().create(level);
                drone.moveTo(at.x, y + 0.5, at.z, yaw, 0);
                level.addFreshEntity(drone);
                drone.detonate();
            });
        } else if (ticks == 120 || ticks == 135 || ticks == 150 || ticks == 168 || ticks == 175 || ticks == 220) {
            // One branch takes all six shots, and the nested ternary maps the tick to the file
            // name. For example, tick 150 gives strela_fire.png and tick 220 falls through to
            // strela_smoke.png.
            String name = ticks == 120 ? "aim" : ticks == 135 ? "trail" : ticks == 150 ? "fire"
                    : ticks == 168 ? "blast" : ticks == 175 ? "blast2" : "smoke";
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_" + name + ".png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 225) cleanUp(mc);
        else if (ticks == 230) mc.stop();
    }

    /** The Strela HUD from the seat while a drone passes. */
    private static void strelaControls(Minecraft mc) {
        // server and uuid are read on every call because several branches capture them in server
        // tasks. The scene shows the seated HUD with the gui at scale 2.
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 60) {
            // The gui scale is fixed before anything spawns, so both HUD shots are taken at scale
            // 2.
            setScale(mc, 2);
            float yaw = mc.player.getYRot();
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(6000L);
                Vec3 fwd = Vec3.directionFromRotation(0, yaw);
                Vec3 right = new Vec3(-fwd.z, 0, fwd.x).scale(-1);
                Vec3 base = sp.position().add(fwd.scale(5));
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, (int) base.x, (int) base.z);
                var strela = ModEntities.STRELA10.get().create(level);
                strela.moveTo(base.x, y, base.z, yaw, 0);
                // The mode is set before addFreshEntity, so the Strela enters the world already in
                // OFF mode.
                strela.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                level.addFreshEntity(strela);
                sceneVehicle = strela.getUUID();
                var drone = ModEntities.GERAN2.get().create(level);
                Vec3 from = base.add(right.scale(70)).add(fwd.scale(70));
                drone.moveTo(from.x, y + 35, from.z, yaw + 90, 0);
                level.addFreshEntity(drone);
                // Worked example with yaw 0, where the perpendicular is (1, 0, 0). The drone
                // starts at base plus (70, 35 up, 70) and flies to base plus (-200, 0, 70),
                // crossing 70 blocks ahead of the Strela.
                drone.launch(java.util.List.of(), base.add(right.scale(-200)).add(fwd.scale(70)), 35, null);
                sceneDrone = drone.getUUID();
            });
        } else if (ticks == 95) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // getEntity by UUID finds the Strela only while it is loaded in the player's
                // level. The pattern match skips boarding when it is missing or of another type.
                var e = sp.serverLevel().getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.Strela10Entity s) sp.startRiding(s);
            });
        } else if (ticks > 100 && ticks < 160) {
            // keep the nearest munition in view
            mc.level.getEntitiesOfClass(com.vallanor.entity.GuidedMunition.class,
                    mc.player.getBoundingBox().inflate(300)).stream().findFirst()
                    .ifPresent(d -> mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                            d.getBoundingBox().getCenter()));
            // Between ticks 101 and 159 the view is turned toward the first munition the query
            // returns, on every tick. Both HUD shots are taken inside that window, at 112 and at
            // 150.
            if (ticks == 112) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_hud_locking.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            else if (ticks == 150) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_hud.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 165) cleanUp(mc);
        else if (ticks == 175) mc.stop();
    }

    /** A Gepard: the bot engaging a drone, the gunner's sights, then its destruction and wreck. */
    private static void gepardScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 60) {
            mc.options.hideGui = true;
            // Snaps the yaw to the nearest multiple of 90 so the scene lines up with the block
            // grid. For example, 137 / 90 = 1.52 rounds to 2, giving 180, and -100 gives -90.
            float yaw = Math.round(mc.player.getYRot() / 90) * 90f;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                Vec3 fwd = Vec3.directionFromRotation(0, yaw);
                Vec3 right = new Vec3(-fwd.z, 0, fwd.x).scale(-1);
                // flatSpot searches outward from 40 blocks behind the player for dry ground that
                // stays level along fwd. The camera stands there, and the Gepard is placed 10
                // blocks further along fwd and 2 along the perpendicular.
                Vec3 eye = flatSpot(level, sp.position().add(fwd.scale(-40)), fwd);
                var types = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
                // The NO_LEAVES heightmap ignores leaves, so both heights are taken at the ground
                // rather than on top of a canopy.
                int ey = level.getHeight(types, (int) eye.x, (int) eye.z);
                Vec3 base = eye.add(fwd.scale(10)).add(right.scale(2));
                int y = level.getHeight(types, (int) base.x, (int) base.z);
                // The camera stands 3 blocks above the ground, turned 12 degrees off the snapped
                // yaw and tilted 8 degrees down.
                sp.teleportTo(level, eye.x, ey + 3, eye.z, yaw + 12, 8);
                var gepard = ModEntities.GEPARD.get().create(level);
                // The Gepard is turned a quarter turn from the snapped yaw, so the camera, looking
                // along that yaw, sees its side.
                gepard.moveTo(base.x, y, base.z, yaw + 90, 0);
                level.addFreshEntity(gepard);
                sceneVehicle = gepard.getUUID();
                var drone = ModEntities.GERAN2.get().create(level);
                // The drone starts 110 blocks along the perpendicular, 60 ahead and 30 up, and is
                // launched to 200 blocks on the opposite side, so it crosses the field 60 blocks
                // ahead.
                Vec3 from = base.add(right.scale(110)).add(fwd.scale(60));
                drone.moveTo(from.x, y + 30, from.z, yaw + 90, 0);
                level.addFreshEntity(drone);
                drone.launch(java.util.List.of(), base.add(right.scale(-200)).add(fwd.scale(60)), 30, null);
                sceneDrone = drone.getUUID();
            });
        } else if (ticks == 100 || ticks == 112) {
            // Two shots without the GUI, 12 ticks apart. The GUI comes back at tick 125, before
            // the player boards at 140.
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, ticks == 100 ? "gepard_bot.png" : "gepard_bot2.png",
                    mc.getMainRenderTarget(), msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 125) mc.options.hideGui = false;
        else if (ticks == 140) {
            // board the Gepard and send a low drone across its front
            server.execute(() -> {
                // The Gepard is put in OFF mode before the player boards it. The low drone is then
                // placed relative to the seated position.
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                var e = level.getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.GepardEntity g) {
                    // OFF mode is set only if the entity is still a Gepard; the drone below is
                    // spawned either way.
                    g.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                    sp.startRiding(g);
                }
                // Read after startRiding, so the offsets start from the seat. The drone starts 50
                // east, 18 up and 35 south of it and flies to 300 west, staying 35 south.
                Vec3 p = sp.position();
                var drone = ModEntities.GERAN2.get().create(level);
                drone.moveTo(p.x + 50, p.y + 18, p.z + 35, 90, 0);
                level.addFreshEntity(drone);
                drone.launch(java.util.List.of(), new Vec3(p.x - 300, 0, p.z + 35), 18, null);
            });
        } else if (ticks > 145 && ticks < 200) {
            // Only flying munitions are matched here, and the view turns to the first one returned
            // on every tick from 146 to 199.
            mc.level.getEntitiesOfClass(com.vallanor.entity.GuidedMunition.class, mc.player.getBoundingBox().inflate(200),
                    com.vallanor.entity.GuidedMunition::isFlying).stream().findFirst()
                    .ifPresent(d -> mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                            d.getBoundingBox().getCenter()));
            // The thermal key is tapped right after the lead shot and again right after the
            // thermal shot, so only the frame at 163 is taken with the sight toggled. Attack is
            // held from 170 to 180, and the sight shot at 180 is taken just before release.
            // KeyMapping.click counts one press on the mappings bound to that key.
            if (ticks == 155) { net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_lead.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString())); KeyMapping.click(com.vallanor.client.ThermalSight.KEY.getKey()); }
            else if (ticks == 163) { net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_thermal.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString())); KeyMapping.click(com.vallanor.client.ThermalSight.KEY.getKey()); }
            else if (ticks == 170) KeyMapping.set(mc.options.keyAttack.getKey(), true);
            else if (ticks == 180) { net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_sight.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString())); KeyMapping.set(mc.options.keyAttack.getKey(), false); }
        } else if (ticks == 205) {
            // step off to the side and send a drone straight at the Gepard
            server.execute(() -> {
                // The player is dismounted, then placed 13 blocks to the Gepard's side and 4 up.
                // The side direction is the hull yaw plus 90, so yaw minus 90 faces back at the
                // hull. A third drone starts 40 east, 20 up and 10 south of the hull and is
                // launched straight at the hull's position.
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.stopRiding();
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                var e = level.getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.GepardEntity g) {
                    Vec3 at = g.position();
                    Vec3 side = Vec3.directionFromRotation(0, g.getYRot() + 90);
                    Vec3 eye = at.add(side.scale(13)).add(0, 4, 0);
                    sp.teleportTo(level, eye.x, eye.y, eye.z, g.getYRot() - 90, 14);
                    var drone = ModEntities.GERAN2.get().create(level);
                    drone.moveTo(at.x + 40, at.y + 20, at.z + 10, 0, 0);
                    level.addFreshEntity(drone);
                    drone.launch(java.util.List.of(), at, 20, null);
                    sceneDrone = drone.getUUID();
                }
            });
        } else if (ticks > 205 && ticks < 420) {
            // time the wreck shots from the tick the Gepard is first seen wrecked
            var wreck = mc.level.getEntitiesOfClass(com.vallanor.entity.GepardEntity.class,
                    mc.player.getBoundingBox().inflate(40)).stream().filter(GroundVehicle::isWreck).findFirst();
            // mark is set on the first tick that a wrecked Gepard is within 40 blocks of the
            // client player, and the later steps count from it. Example: if it is first seen at
            // tick 240, gepard_destroy is taken at 246, gepard_wreck at 310, cleanUp runs at 315
            // and the client stops at 325. If no wreck is seen, or mark + 85 would reach 420, the
            // fallback cleans up at 420 and stops at 430.
            if (wreck.isPresent() && mark < 0) mark = ticks;
            // mark > 0 serves as the seen test because mark can only be set to a tick above 205.
            if (mark > 0 && ticks == mark + 6) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_destroy.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            else if (mark > 0 && ticks == mark + 70) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_wreck.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            else if (mark > 0 && ticks == mark + 75) cleanUp(mc);
            else if (mark > 0 && ticks == mark + 85) mc.stop();
        } else if (ticks == 420) cleanUp(mc);
        else if (ticks == 430) mc.stop();
    }

    /**
     * Tick of the first Strela missile seen in strelaShow, or -1. It is reset at tick 150, just
     * before the launch phase.
     */
    private static int showMark = -1;

    /** A Strela driving, launching, carrying its driver, then destroyed and burnt out. */
    private static void strelaShow(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        net.minecraft.client.Options keys = mc.options;
        // Ten ticks before the scene is built, the player moves to the fixed PLAY_HOME spot,
        // facing yaw -90 (toward +X) and tilted 10 degrees down.
        if (ticks == 50) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.teleportTo(sp.serverLevel(), PLAY_HOME.x, PLAY_HOME.y, PLAY_HOME.z, -90, 10);
            });
        } else if (ticks == 60) {
            mc.options.hideGui = true;
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                // fwd is fixed to +X to match the Strela's yaw of -90, so this scene ignores the
                // player's own facing. flatSpot starts 30 blocks toward -X, and the Strela is
                // placed on the centre of the chosen block.
                Vec3 fwd = new Vec3(1, 0, 0);
                Vec3 at = flatSpot(level, sp.position().add(fwd.scale(-30)), fwd);
                int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(at.x), (int) Math.floor(at.z));
                var strela = ModEntities.STRELA10.get().create(level);
                strela.moveTo(Math.floor(at.x) + .5, y, Math.floor(at.z) + .5, -90, 0);
                strela.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                level.addFreshEntity(strela);
                sceneVehicle = strela.getUUID();
            });
        } else if (ticks == 70) {
            // autopilot(1.0, 0.0) at tick 70 starts the run that the drive and tracks shots
            // capture; autopilot(0.0, 0.0) at tick 128 ends it. Both calls go through withStrela
            // on the server thread.
            withStrela(server, uuid, s -> s.autopilot(1.0f, 0.0f));
        } else if (ticks == 128) {
            withStrela(server, uuid, s -> s.autopilot(0.0f, 0.0f));
        }
        // Follow the Strela from its left flank: far first, then close in.
        if (ticks > 60 && ticks < 150) {
            // Until tick 112 the camera sits 10 blocks to the left, 2.5 up and 2.5 ahead; from 112
            // it closes in to 4.2 left, 0.5 up and 0.5 behind. These three values are captured
            // locals, while the look height inside the task reads the static tick counter when the
            // server runs it.
            double away = ticks < 112 ? 10 : 4.2;
            double up = ticks < 112 ? 2.5 : .5;
            double ahead = ticks < 112 ? 2.5 : -.5;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var e = sp.serverLevel().getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.Strela10Entity g)
                    {
                    Vec3 fwd = Vec3.directionFromRotation(0, g.getYRot());
                    // With fwd = (1, 0, 0) this gives (0, 0, -1), which is north and therefore on
                    // the left of a hull facing east.
                    Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
                    Vec3 eye = g.position().add(left.scale(away)).add(fwd.scale(ahead)).add(0, up, 0);
                    Vec3 look = g.position().add(0, ticks < 112 ? 1.3 : .5, 0).subtract(eye);
                    // Yaw is atan2(-x, z) in degrees and pitch is minus atan2(y, horizontal
                    // length), the Minecraft angle convention. For look = (1, 0, 0) this gives yaw
                    // -90 and pitch 0, which matches directionFromRotation.
                    sp.teleportTo(sp.serverLevel(), eye.x, eye.y, eye.z,
                            (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                            (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
                }
            });
        }
        // This chain is separate from the follow block above, so the shots and the launch steps
        // also run on ticks when the follow camera is active.
        if (ticks == 105) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_drive.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 122) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_tracks.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 150) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                var e = level.getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.Strela10Entity g)
                    {
                    // The Strela is switched to ALL mode before the drone exists. The camera sits
                    // 9 blocks ahead, 7 to the left and 2.5 up, looking at a point 1.8 above the
                    // hull.
                    g.setMode(com.vallanor.entity.Strela10Entity.Mode.ALL);
                    Vec3 fwd = Vec3.directionFromRotation(0, g.getYRot());
                    Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
                    Vec3 eye = g.position().add(fwd.scale(9)).add(left.scale(7)).add(0, 2.5, 0);
                    Vec3 look = g.position().add(0, 1.8, 0).subtract(eye);
                    sp.teleportTo(level, eye.x, eye.y, eye.z,
                            (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                            (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
                    var drone = ModEntities.GERAN2.get().create(level);
                    // The drone starts 110 blocks ahead and 40 to the right (left scaled by -40),
                    // 35 above the hull, and flies to 200 blocks behind it.
                    Vec3 from = g.position().add(fwd.scale(110)).add(left.scale(-40));
                    drone.moveTo(from.x, g.getY() + 35, from.z, 0, 0);
                    level.addFreshEntity(drone);
                    drone.launch(java.util.List.of(), g.position().add(fwd.scale(-200)), 35, null);
                    sceneDrone = drone.getUUID();
                }
            });
            // Reset on the client at tick 150, so the missile timing below counts only this
            // launch.
            showMark = -1;
        } else if (ticks > 150 && ticks < 260) {
            // time the launch shots from the first missile seen on the client
            var missiles = mc.level.getEntitiesOfClass(com.vallanor.entity.StrelaMissileEntity.class,
                    mc.player.getBoundingBox().inflate(40));
            // This check is outside the showMark chain, so the lids shot is taken at tick 170
            // whether or not a missile has been seen.
            if (ticks == 170) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_lids.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // The first tick with a Strela missile within 40 blocks on the client sets showMark,
            // and the two launch shots follow 2 and 8 ticks later. Example: a missile first seen
            // at tick 180 gives strela_launch at 182 and strela_launch2 at 188. showMark > 0 works
            // as the seen test because it is only set to ticks above 150.
            if (!missiles.isEmpty() && showMark < 0) showMark = ticks;
            if (showMark > 0 && ticks == showMark + 2) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_launch.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            else if (showMark > 0 && ticks == showMark + 8) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_launch2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 262) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var e = sp.serverLevel().getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.Strela10Entity g)
                    {
                    g.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                    // The player boards at seat 1 with the Strela back in OFF mode. The client
                    // branch below waits until the player actually has a vehicle before turning
                    // the view.
                    g.board(sp, 1);
                }
            });
        } else if (ticks > 262 && ticks <= 270 && mc.player.getVehicle() != null) {
            // Runs from tick 263 to 270, and only once the player is seated. It turns the GUI back
            // on, aligns the view with the vehicle's yaw and tilts it 14 down. At 270 forward is
            // held, and it stays down until the driver shot at 300.
            mc.options.hideGui = false;
            mc.player.setYRot(mc.player.getVehicle().getYRot());
            mc.player.setXRot(14);
            if (ticks == 270) KeyMapping.set(keys.keyUp.getKey(), true);
        } else if (ticks == 300) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_driver.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            KeyMapping.set(keys.keyUp.getKey(), false);
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        } else if (ticks == 312) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_driver_3p.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            mc.options.hideGui = true;
        } else if (ticks == 320) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.stopRiding();
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                // Changes the clock to 13200 for the destruction shots; the end of the scene sets
                // it back to 5000.
                level.setDayTime(13200L);
                var e = level.getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.Strela10Entity g)
                    {
                    Vec3 fwd = Vec3.directionFromRotation(0, g.getYRot());
                    Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
                    // The camera sits 10 blocks to the left of the hull, 5 ahead and 4 up, looking
                    // at a point 1 block above it.
                    Vec3 eye = g.position().add(left.scale(10)).add(fwd.scale(5)).add(0, 4, 0);
                    Vec3 look = g.position().add(0, 1, 0).subtract(eye);
                    sp.teleportTo(level, eye.x, eye.y, eye.z,
                            (float) Math.toDegrees(Math.atan2(-look.x, look.z)),
                            (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z))));
                }
            });
        } else if (ticks == 326) {
            // Applies 500 explosion damage with both entity arguments null. The destroy and wreck
            // shots follow 8 and 74 ticks later.
            withStrela(server, uuid, s -> s.hurt(s.level().damageSources().explosion(null, null), 500));
        } else if (ticks == 334) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_destroy.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 400) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "strela_wreck.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 410) {
            // cleanUp's task is queued first, and the clock reset and return home run in the next
            // task on the server.
            cleanUp(mc);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.serverLevel().setDayTime(5000L);
                sp.teleportTo(sp.serverLevel(), PLAY_HOME.x, PLAY_HOME.y, PLAY_HOME.z, -90, 10);
            });
        }
        else if (ticks == 420) mc.stop();
    }

    /** Runs an action on the scene's Strela on the server thread. */
    private static void withStrela(net.minecraft.server.MinecraftServer server, java.util.UUID player,
                                   java.util.function.Consumer<com.vallanor.entity.Strela10Entity> action) {
        // sceneVehicle is read when the task runs on the server, not when it is queued. Nothing
        // happens if that entity is not a loaded Strela; the player UUID is used only to find the
        // level.
        server.execute(() -> {
            var e = server.getPlayerList().getPlayer(player).serverLevel().getEntity(sceneVehicle);
            if (e instanceof com.vallanor.entity.Strela10Entity s) action.accept(s);
        });
    }

    /** Fixed spot the driving scenes start from and return to. */
    private static final Vec3 PLAY_HOME = new Vec3(923.5, 72, -269.5);

    /**
     * Heave offset logged on the previous tick. A change of more than 0.3 from it flags a jump.
     */
    private static float playLastHeave;

    /** Last logged client and server positions of the driven Gepard. */
    private static Vec3 playLast;
    /**
     * Null until the first logged tick, so that tick's step counts as 0.
     */
    private static Vec3 playLastServer;

    /** Places a Gepard from the item, drives it by keys and logs client against server position every tick. */
    private static void gepardPlay(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        net.minecraft.client.Options keys = mc.options;
        if (ticks == 50) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.teleportTo(sp.serverLevel(), PLAY_HOME.x, PLAY_HOME.y, PLAY_HOME.z, -90, 10);
            });
        } else if (ticks == 60) {
            // Third person from tick 60, so the shots at ticks 120 to 300 show the hull from
            // behind.
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(ModItems.GEPARD.get()));
                // Try spots around the look direction until the item accepts one.
                var before = new java.util.HashSet<java.util.UUID>();
                // UUIDs of the Gepards already within 60 blocks, so the one the item places can be
                // told apart afterwards.
                for (var old : level.getEntitiesOfClass(com.vallanor.entity.GepardEntity.class, sp.getBoundingBox().inflate(60)))
                    before.add(old.getUUID());
                // Up to 24 tries. tries % 3 - 1 gives -25, 0 and +25 degrees off the player's yaw,
                // and tries / 3 * 3 adds 3 blocks for each group of three tries. Example: try 7 is
                // straight ahead at 8 + 2 * 3 = 14 blocks, and the last, try 23, is +25 degrees at
                // 29 blocks.
                for (int tries = 0; tries < 24; tries++)
                    {
                    float look = sp.getYRot() + (tries % 3 - 1) * 25;
                    Vec3 at = sp.position().add(Vec3.directionFromRotation(0, look).scale(8 + tries / 3 * 3));
                    int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(at.x), (int) Math.floor(at.z));
                    // The click targets the block under the surface column, at the centre of its
                    // top face and on its UP side, the way a player clicking the ground would.
                    var ground = BlockPos.containing(at.x, y - 1, at.z);
                    var hit = new net.minecraft.world.phys.BlockHitResult(
                            Vec3.atCenterOf(ground).add(0, .5, 0), net.minecraft.core.Direction.UP, ground, false);
                    // The item is put back in the hand before each try, so every attempt starts
                    // with a fresh stack.
                    sp.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new net.minecraft.world.item.ItemStack(ModItems.GEPARD.get()));
                    // useOn is called directly on the item with a built UseOnContext rather than
                    // through a simulated click. consumesAction marks an accepted placement and
                    // ends the loop.
                    var result = ((com.vallanor.item.GepardItem) ModItems.GEPARD.get()).useOn(
                            new net.minecraft.world.item.context.UseOnContext(sp, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
                    com.vallanor.VallaNor.LOGGER.info("GPLAY placed: {} at {}", result, ground.above());
                    if (result.consumesAction()) break;
                }
                // Reset, then set to the first Gepard within 60 blocks whose UUID was not recorded
                // before the tries. It stays null if nothing new appeared, and the client checks
                // that at tick 66.
                sceneVehicle = null;
                level.getEntitiesOfClass(com.vallanor.entity.GepardEntity.class,
                        sp.getBoundingBox().inflate(60), g -> !before.contains(g.getUUID())).stream().findFirst()
                        .ifPresent(g -> sceneVehicle = g.getUUID());
                if (sceneVehicle == null) {
                    com.vallanor.VallaNor.LOGGER.info("GPLAY nothing placed, stopping");
                }
            });
        } else if (ticks == 66 && sceneVehicle == null) {
            // Stops the client, and returns from this tick, when the setup task left no placed
            // Gepard by tick 66.
            mc.stop();
            return;
        } else if (ticks == 70) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                if (sceneVehicle != null)
                    {
                    var e = sp.serverLevel().getEntity(sceneVehicle);
                    if (e instanceof com.vallanor.entity.GepardEntity g) {
                        // board reports whether the player got into seat 1, and the result goes to
                        // the log.
                        boolean ok = g.board(sp, 1);
                        com.vallanor.VallaNor.LOGGER.info("GPLAY boarded: {}", ok);
                    }
                }
            });
        } else if (ticks == 76 && mc.player.getVehicle() != null) {
            // Once the player is seated at tick 76, the view is set along the hull's yaw and
            // tilted 20 down. The key script below then holds forward from 80, adds left at 130,
            // swaps to right at 170, reverses from 210, drives forward and right from 260 to 300,
            // and holds sneak from 330 to 335 to get out.
            mc.player.setYRot(mc.player.getVehicle().getYRot());
            mc.player.setXRot(20);
        }
        // Drive it with the movement keys.
        if (ticks == 80) KeyMapping.set(keys.keyUp.getKey(), true);
        else if (ticks == 130) KeyMapping.set(keys.keyLeft.getKey(), true);
        else if (ticks == 170) { KeyMapping.set(keys.keyLeft.getKey(), false); KeyMapping.set(keys.keyRight.getKey(), true); }
        else if (ticks == 210) { KeyMapping.set(keys.keyRight.getKey(), false); KeyMapping.set(keys.keyUp.getKey(), false); KeyMapping.set(keys.keyDown.getKey(), true); }
        else if (ticks == 260) { KeyMapping.set(keys.keyDown.getKey(), false); KeyMapping.set(keys.keyUp.getKey(), true); KeyMapping.set(keys.keyRight.getKey(), true); }
        else if (ticks == 300) { KeyMapping.set(keys.keyUp.getKey(), false); KeyMapping.set(keys.keyRight.getKey(), false); }
        else if (ticks == 330) { com.vallanor.VallaNor.LOGGER.info("GPLAY getting out"); KeyMapping.set(keys.keyShift.getKey(), true); }
        else if (ticks == 335) KeyMapping.set(keys.keyShift.getKey(), false);
        // Log the client copy of the hull against the server one and flag jumps between ticks.
        if (ticks > 60 && ticks < 390 && sceneVehicle != null) {
            // The client copy is found by UUID among the rendered entities. The server copy is
            // read straight from the server level on this client thread, without a queued task, so
            // both are sampled in the same client tick.
            com.vallanor.entity.GepardEntity client = null;
            for (var e : mc.level.entitiesForRendering()) {
                if (e instanceof com.vallanor.entity.GepardEntity g && g.getUUID().equals(sceneVehicle)) client = g;
            }
            var serverSide = server.getPlayerList().getPlayer(uuid).serverLevel().getEntity(sceneVehicle);
            if (client != null && serverSide != null) {
                Vec3 c = client.position();
                Vec3 s = serverSide.position();
                float heave = client.heaveOffset(1.0f);
                // Movement of each copy since the last logged tick. A step over 0.6 blocks on
                // either copy, or a heave change over 0.3, tags the line JUMP. On the first logged
                // tick both steps count as 0, and the heave is compared with the starting value of
                // 0.
                double step = playLast == null ? 0 : c.distanceTo(playLast);
                double sstep = playLastServer == null ? 0 : s.distanceTo(playLastServer);
                boolean jump = step > .6 || sstep > .6 || Math.abs(heave - playLastHeave) > .3;
                com.vallanor.VallaNor.LOGGER.info("GPLAY t{} {} client {} {} {} yaw {} | server {} {} {} | gap {} | heave {} pitch {} roll {} speed {} driver {}",
                        ticks, jump ? "JUMP" : "",
                        String.format("%.2f", c.x), String.format("%.2f", c.y), String.format("%.2f", c.z),
                        String.format("%.1f", client.getYRot()),
                        String.format("%.2f", s.x), String.format("%.2f", s.y), String.format("%.2f", s.z),
                        String.format("%.2f", c.distanceTo(s)),
                        String.format("%.2f", heave), String.format("%.1f", client.pitch), String.format("%.1f", client.roll),
                        String.format("%.3f", client.speed()), client.driver() != null);
                // The previous values are updated only on ticks when both copies were found.
                playLast = c;
                playLastServer = s;
                playLastHeave = heave;
            }
        }
        // These five shots are named by tick, for example gplay_160.png.
        if (ticks == 120 || ticks == 160 || ticks == 200 || ticks == 240 || ticks == 300)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gplay_" + ticks + ".png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        // cleanUp at tick 390 removes the Gepard as sceneVehicle. The trip home is queued at 395,
        // and the client stops at 400.
        if (ticks == 390) {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            cleanUp(mc);
        } else if (ticks == 395)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.teleportTo(sp.serverLevel(), PLAY_HOME.x, PLAY_HOME.y, PLAY_HOME.z, -90, 10);
            });
        else if (ticks == 400) mc.stop();
    }

    /**
     * Blocks placed by the drive scene, each recorded once, so the end of the scene sets exactly
     * those back to air.
     */
    private static final java.util.List<net.minecraft.core.BlockPos> scenePlaced = new java.util.ArrayList<>();
    /**
     * Point on the deck's front edge at the height of its top surface. It is null until the setup
     * task runs, and the camera task checks for that.
     */
    private static Vec3 sceneEdge;

    /** A Gepard driving off the edge of a placed stone deck, then driven by the player. */
    private static void gepardDrive(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        net.minecraft.client.Options keys = mc.options;
        // Tick at which the player boards. Later steps are offsets from it: for example, the
        // driver shot at seat + 40 = 190 and the stop at seat + 80 = 230.
        int seat = 150;
        if (ticks == 60) {
            mc.options.hideGui = true;
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            float yaw = Math.round(mc.player.getYRot() / 90) * 90f;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                Vec3 fwd = Vec3.directionFromRotation(0, yaw);
                // Lay a stone deck on flat ground; every placed block is removed again at the end.
                Vec3 base = flatSpot(level, sp.position().add(fwd.scale(-40)), fwd);
                var types = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
                // y is the first free block above the ground at base, so stone placed at y raises
                // the surface by one, and the Gepard is placed at y + 1 on top of it.
                int y = level.getHeight(types, (int) Math.floor(base.x), (int) Math.floor(base.z));
                scenePlaced.clear();
                // The deck has 17 rows, from 12 behind base to 4 ahead, and is 9 blocks wide. Cell
                // centres sit half a block along each row, so the last row is centred 4.5 ahead
                // and the deck ends 5 ahead, which is where sceneEdge is put.
                for (int along = -12; along < 5; along++)
                    {
                    for (int side = -4; side <= 4; side++)
                        {
                        Vec3 cell = base.add(fwd.scale(along + .5)).add(-fwd.z * side, 0, fwd.x * side);
                        var at = net.minecraft.core.BlockPos.containing(cell.x, y, cell.z);
                        // Only replaceable cells are filled, so existing solid blocks are left
                        // alone and never cleared at the end. The contains check keeps a block
                        // from being recorded twice when two cell centres fall in the same block.
                        if (level.getBlockState(at).canBeReplaced() && !scenePlaced.contains(at))
                            {
                            level.setBlockAndUpdate(at, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                            scenePlaced.add(at);
                        }
                    }
                }
                // Adding y + 1 - base.y replaces base's height with the deck top, so sceneEdge
                // ends up at height y + 1.
                sceneEdge = base.add(fwd.scale(5)).add(0, y + 1 - base.y, 0);
                var gepard = ModEntities.GEPARD.get().create(level);
                gepard.moveTo(base.x, y + 1, base.z, yaw, 0);
                gepard.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                level.addFreshEntity(gepard);
                sceneVehicle = gepard.getUUID();
            });
        } else if (ticks == 80) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var e = sp.serverLevel().getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.GepardEntity g)
                    {
                    g.autopilot(1.0f, 0.0f);
                }
            });
        } else if (ticks == 120) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var e = sp.serverLevel().getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.GepardEntity g)
                    g.autopilot(0.0f, 0.0f);
            });
        }
        // Keep the camera beside the deck edge, looking across it.
        if (ticks > 60 && ticks < seat) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // The setup task may not have run yet on the first ticks, so the camera step is
                // skipped until sceneEdge exists.
                if (sceneEdge == null) return;
                var e = sp.serverLevel().getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.GepardEntity g)
                    {
                    Vec3 fwd = Vec3.directionFromRotation(0, g.getYRot());
                    Vec3 left = new Vec3(fwd.z, 0, -fwd.x);
                    // The camera stands 9 blocks on the side opposite left (left scaled by -9),
                    // half a block behind the edge and 1.2 up. It looks at the edge point half a
                    // block back, so the hull is seen from the side as it crosses the edge.
                    Vec3 eye = sceneEdge.add(left.scale(-9)).add(fwd.scale(-.5)).add(0, 1.2, 0);
                    Vec3 look = sceneEdge.add(fwd.scale(-.5)).subtract(eye);
                    float lyaw = (float) Math.toDegrees(Math.atan2(-look.x, look.z));
                    float lpitch = (float) -Math.toDegrees(Math.atan2(look.y, Math.hypot(look.x, look.z)));
                    sp.teleportTo(sp.serverLevel(), eye.x, eye.y, eye.z, lyaw, lpitch);
                }
            });
        }
        // Ten frames, one every 4 ticks from 96 to 132, cover the drive off the edge.
        if (ticks >= 96 && ticks <= 132 && ticks % 4 == 0)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_edge_" + ticks + ".png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        // After the edge shots the player boards seat 1. From seat + 1 to seat + 8, once seated,
        // the view follows the hull, and forward is held from seat + 8.
        if (ticks == seat) {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var e = sp.serverLevel().getEntity(sceneVehicle);
                if (e instanceof com.vallanor.entity.GepardEntity g) g.board(sp, 1);
            });
        } else if (ticks > seat && ticks <= seat + 8 && mc.player.getVehicle() != null) {
            mc.options.hideGui = false;
            mc.player.setYRot(mc.player.getVehicle().getYRot());
            mc.player.setXRot(14);
            if (ticks == seat + 8) KeyMapping.set(keys.keyUp.getKey(), true);
        } else if (ticks == seat + 40) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_driver.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            KeyMapping.set(keys.keyLeft.getKey(), true);
        } else if (ticks == seat + 52) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_driver_turn.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            KeyMapping.set(keys.keyLeft.getKey(), false);
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        } else if (ticks == seat + 66) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "gepard_driver_3p.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            KeyMapping.set(keys.keyUp.getKey(), false);
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
        } else if (ticks == seat + 70) {
            // cleanUp's task is queued before the deck-clearing task, so the Gepard is gone before
            // its supporting blocks are removed.
            cleanUp(mc);
            server.execute(() -> {
                var level = server.getPlayerList().getPlayer(uuid).serverLevel();
                // Sets every recorded block to air, whatever the cell held before it was replaced.
                for (var p : scenePlaced) level.setBlockAndUpdate(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
            });
        }
        else if (ticks == seat + 80) mc.stop();
    }

    // Benchmark samples: client FPS and server milliseconds per tick.
    private static final java.util.List<java.util.UUID> benchSpawned = new java.util.ArrayList<>();
    /**
     * Frame-rate samples from mc.getFps(). report drops the first entry of each list before
     * averaging and then clears both lists.
     */
    private static final java.util.List<Integer> benchFps = new java.util.ArrayList<>();
    /**
     * Server tick times from getCurrentSmoothedTickTime, in milliseconds.
     */
    private static final java.util.List<Double> benchMspt = new java.util.ArrayList<>();

    /** Frame rate and tick time over empty ground, then with fifty vehicles of ten kinds in view. */
    private static void bench50(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 60) {
            // Vsync is turned off and the frame rate capped at 260, so the samples are not held to
            // the display's refresh rate. updateVsync applies the change to the open window at
            // once.
            mc.options.hideGui = true;
            mc.options.enableVsync().set(Boolean.FALSE);
            mc.options.framerateLimit().set(260);
            mc.getWindow().updateVsync(false);
            float yaw = Math.round(mc.player.getYRot() / 90) * 90f;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(6000L);
                var types = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
                Vec3 fwd = Vec3.directionFromRotation(0, yaw);
                // flatSpot starts from the player's own position. The spot and yaw are stored for
                // the spawn task at tick 205, which runs on the same server thread.
                Vec3 eye = flatSpot(level, sp.position(), fwd);
                benchEye = eye; benchYaw = yaw;
                // The camera is placed 14 blocks above the ground at the spot and tilted 12
                // degrees down over the field.
                sp.teleportTo(level, eye.x, level.getHeight(types, (int) eye.x, (int) eye.z) + 14, eye.z, yaw, 12);
            });
        } else if (ticks > 100 && ticks <= 200 && ticks % 20 == 0) {
            // Samples are taken at ticks 120, 140, 160, 180 and 200. report skips the first, so
            // the empty-ground average uses four samples.
            benchFps.add(mc.getFps()); benchMspt.add(server.getCurrentSmoothedTickTime());
            if (ticks == 200) { report("BENCH50 empty ground", 0); net.minecraft.client.Screenshot.grab(mc.gameDirectory, "bench50_empty.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString())); }
        } else if (ticks == 205) {
            server.execute(() -> {
                var level = server.getPlayerList().getPlayer(uuid).serverLevel();
                var types = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
                Vec3 fwd = Vec3.directionFromRotation(0, benchYaw);
                Vec3 right = new Vec3(-fwd.z, 0, fwd.x).scale(-1);
                // Ten kinds; the column index picks the kind, so each column holds one kind five
                // times.
                var kinds = java.util.List.<net.minecraft.world.entity.EntityType<?>>of(
                        ModEntities.SU24M.get(), ModEntities.BUK.get(), ModEntities.PANTSIR.get(), ModEntities.TOR.get(),
                        ModEntities.TUNGUSKA.get(), ModEntities.GEPARD.get(), ModEntities.STRELA10.get(), ModEntities.AVENGER.get(),
                        ModEntities.SKYNEX.get(), ModEntities.HIMARS.get());
                // Fifty spawns. Row i / 10 sets the depth to 60 + 16 * row, and column i % 10 sets
                // the side offset to (col - 4.5) * 12. Example: i = 23 is row 2, column 3, so 92
                // blocks ahead and 18 along the negative perpendicular, of kind kinds.get(3).
                for (int i = 0; i < 50; i++)
                    {
                    int row = i / 10, col = i % 10; // 5 rows deep x 10 wide, facing the camera
                    Vec3 at = benchEye.add(fwd.scale(60 + row * 16)).add(right.scale((col - 4.5) * 12));
                    int y = level.getHeight(types, (int) Math.floor(at.x), (int) Math.floor(at.z));
                    var kind = kinds.get(col);
                    net.minecraft.world.entity.Entity e = kind.create(level);
                    // create may return null. Such a slot is skipped, so benchSpawned.size()
                    // counts only the vehicles that were created.
                    if (e != null)
                        {
                        // Each vehicle faces benchYaw + 180, back toward the camera.
                        e.moveTo(at.x, y, at.z, benchYaw + 180, 0);
                        level.addFreshEntity(e);
                        benchSpawned.add(e.getUUID());
                    }
                }
            });
        } else if (ticks > 300 && ticks <= 500 && ticks % 20 == 0) {
            // Ten samples are taken at ticks 320 to 500, starting 115 ticks after the spawn.
            // report drops the first of them.
            benchFps.add(mc.getFps()); benchMspt.add(server.getCurrentSmoothedTickTime());
            if (ticks == 500) { report("BENCH50 fifty models", benchSpawned.size()); net.minecraft.client.Screenshot.grab(mc.gameDirectory, "bench50.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString())); }
        } else if (ticks == 505) {
            server.execute(() -> {
                var level = server.getPlayerList().getPlayer(uuid).serverLevel();
                for (var id : benchSpawned)
                    {
                    var e = level.getEntity(id);
                    if (e != null) e.discard();
                }
            });
        } else if (ticks == 530) mc.stop();
    }

    /**
     * Set by bench50's setup task and read by its spawn task, both on the server thread. It is
     * ZERO until the setup task runs.
     */
    private static Vec3 benchEye = Vec3.ZERO;
    private static float benchYaw;

    /** Forty Gepards and Strelas in view, measured without and then with the baked model cache. */
    private static void bench(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 60) {
            mc.options.hideGui = true;
            mc.options.enableVsync().set(Boolean.FALSE);
            mc.options.framerateLimit().set(260);
            mc.getWindow().updateVsync(false);
            float yaw = Math.round(mc.player.getYRot() / 90) * 90f;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(6000L);
                var types = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
                Vec3 fwd = Vec3.directionFromRotation(0, yaw), right = new Vec3(-fwd.z, 0, fwd.x).scale(-1);
                Vec3 eye = flatSpot(level, sp.position(), fwd);
                sp.teleportTo(level, eye.x, level.getHeight(types, (int) eye.x, (int) eye.z) + 6, eye.z, yaw, 14);
                // Forty spawns in four rows of ten. Rows 0 and 1 are Gepards and rows 2 and 3
                // Strelas, placed 16 + 9 * row ahead and (col - 4.5) * 8 to the side. Example: i =
                // 27 is row 2, column 7, a Strela 34 ahead and 20 along the perpendicular.
                for (int i = 0; i < 40; i++)
                    {
                    int row = i / 10, col = i % 10; // 4 rows x 10, 9 m deep, 8 m wide
                    Vec3 at = eye.add(fwd.scale(16 + row * 9)).add(right.scale((col - 4.5) * 8));
                    int y = level.getHeight(types, (int) Math.floor(at.x), (int) Math.floor(at.z));
                    net.minecraft.world.entity.Entity e = row < 2
                            ? ModEntities.GEPARD.get().create(level) : ModEntities.STRELA10.get().create(level);
                    e.moveTo(at.x, y, at.z, yaw + 180, 0);
                    level.addFreshEntity(e);
                    benchSpawned.add(e.getUUID());
                }
            });
        } else if (ticks == 120) {
            // The cache is turned off before sampling starts at tick 160, so the first half is
            // measured without it.
            com.vallanor.client.BakedModels.enabled = false;
        } else if (ticks > 140 && ticks <= 340 && ticks % 20 == 0) {
            // Samples are taken at 160 to 240 without the cache and at 260 to 340 with it. The
            // sample at 240 is added before the report, so it counts in the first half, and report
            // drops the first sample of each half.
            benchFps.add(mc.getFps());
            benchMspt.add(server.getCurrentSmoothedTickTime());
            if (ticks == 240) {
                report("without GPU cache", benchSpawned.size());
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "bench_old.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
                // Turned back on right after the first report, and it stays on when the scene
                // ends.
                com.vallanor.client.BakedModels.enabled = true;
            } else if (ticks == 340) {
                report("with GPU cache", benchSpawned.size());
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "bench.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            }
        } else if (ticks == 345) {
            server.execute(() -> {
                var level = server.getPlayerList().getPlayer(uuid).serverLevel();
                for (var id : benchSpawned) {
                    var e = level.getEntity(id);
                    if (e != null) e.discard();
                }
            });
        } else if (ticks > 400 && ticks <= 560 && ticks % 20 == 0) {
            // After the vehicles are removed, only tick times are sampled, at 420 to 560. The
            // lists were cleared by the report at 340, so the final average holds just these eight
            // samples, with none skipped.
            benchMspt.add(server.getCurrentSmoothedTickTime());
            if (ticks == 560)
                com.vallanor.VallaNor.LOGGER.info("BENCH vehicles removed: server {} ms per tick",
                        String.format("%.2f", benchMspt.stream().mapToDouble(d -> d).average().orElse(0)));
        } else if (ticks == 565) mc.stop();
    }

    /** Tablet map frame rate with the laptop closed and at three zoom levels. */
    private static void mapBench(Minecraft mc) {
        // Map zoom for each of the three timed phases.
        double[] scales = {1, 3, 8};
        if (ticks == 60) {
                mc.options.enableVsync().set(Boolean.FALSE);
                mc.options.framerateLimit().set(260);
                mc.getWindow().updateVsync(false);
                var p = mc.player.blockPosition();
                java.util.List<com.vallanor.network.SitesPayload.Site> sites = new java.util.ArrayList<>();
                // Twelve sites every 30 degrees (pi * i / 6) on a 150-block circle around the
                // player. For example, i = 3 lands 150 blocks south (+Z) of the player.
                for (int i = 0; i < 12; i++) {
                    double a = Math.PI * i / 6;
                    sites.add(new com.vallanor.network.SitesPayload.Site(
                            1000 + i, (byte) (i % 2),
                            (float) (p.getX() + Math.cos(a) * 150), (float) (p.getZ() + Math.sin(a) * 150),
                            i * 30f, (short) 4, (byte) 1, false, true));
                }
                // The sites go straight to the client-side store, with no server involved.
                com.vallanor.mission.ClientTracks.acceptSites(sites);
            } else if (ticks > 60 && ticks < 78 && ticks % 4 == 0) {
                // Samples with the laptop closed are taken at ticks 64, 68, 72 and 76. The average
                // at tick 78 uses all four, with none skipped.
                benchFps.add(mc.getFps());
            } else if (ticks == 78) {
                com.vallanor.VallaNor.LOGGER.info("MAPBENCH laptop closed: {} FPS",
                        benchFps.stream().mapToInt(Integer::intValue).average().orElse(0));
                open(mc);
            }
        // Each phase lasts 100 ticks from tick 80: phase = (ticks - 80) / 100 and t = (ticks - 80)
        // % 100. Example: tick 245 is phase 1, at map scale 3, with t = 65. Before tick 80 the
        // division truncates toward zero, giving phase 0 with a negative t, so the ticks >= 80
        // test keeps the phases from starting early.
        int phase = (ticks - 80) / 100, t = (ticks - 80) % 100;
        if (ticks >= 80 && phase < scales.length) {
            // At t == 0 the map scale is set and earlier samples are dropped. Sampling then waits
            // until t = 30 and takes seven samples, at t = 30 to 90, before the log and the shot
            // at t = 99.
            if (t == 0) { TabletMapView.setScale(scales[phase]); benchFps.clear(); }
            else if (t > 20 && t % 10 == 0) benchFps.add(mc.getFps());
            if (t == 99) {
                com.vallanor.VallaNor.LOGGER.info("MAPBENCH zoom {}: average {} FPS",
                        scales[phase], String.format("%.1f", benchFps.stream().mapToInt(Integer::intValue).average().orElse(0)));
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "mapbench_" + phase + ".png",
                        mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            }
        } else if (ticks == 80 + scales.length * 100 + 5) {
            // 80 + 3 * 100 + 5 = 385, five ticks after the last phase ends at tick 379.
            mc.stop();
        }
    }

    /**
     * Entities spawned by the ramp scenes, including passengers such as loaded munitions,
     * discarded together at the end.
     */
    private static final java.util.List<net.minecraft.world.entity.Entity> rampsSpawned = new java.util.ArrayList<>();
    private static final java.util.List<net.minecraft.core.BlockPos> rampDeck = new java.util.ArrayList<>(); // blocks placed by a scene, removed at its end
    /**
     * UUID of the Orion spawned by the ramps scene. It is written by the server task at tick 40
     * and read on the client at tick 60 for the tablet link.
     */
    private static java.util.UUID tabletOrion = new java.util.UUID(0, 0);

    /**
     * The impacts scene's Gepard at index 0 and its truck at index 1.
     */
    private static final java.util.List<net.minecraft.world.entity.Entity> impactsSpawned = new java.util.ArrayList<>();
    /**
     * Player position saved just before the move to the gun camera. The final return subtracts the
     * deck height from it.
     */
    private static Vec3 impactsBack = Vec3.ZERO;

    /** One Geran-5 on a ramp on a raised deck, before and after launch. */
    private static void rampGeran5(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        // Builds a 15 by 9 stone deck one block below h, 40 blocks above the player, so the ramp
        // scene plays out in open air. The deck spans dx -10 to 4 and dz -4 to 4 around the ramp's
        // column at the player's x + 7.
        if (ticks == 40) {
                server.execute(() -> {
                    var sp = server.getPlayerList().getPlayer(uuid);
                    net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                    int x = sp.getBlockX() + 7, z = sp.getBlockZ();
                    int h = sp.getBlockY() + 40;
                    for (int dx = -10; dx <= 4; dx++)
                        for (int dz = -4; dz <= 4; dz++)
                            {
                            var spot = new net.minecraft.core.BlockPos(x + dx, h - 1, z + dz);
                            level.setBlockAndUpdate(spot, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
                            // Each deck block is recorded, so tick 85 can set it back to air.
                            rampDeck.add(spot);
                        }
                    var ramp = ModEntities.LAUNCH_RAMP.get().create(level);
                    ramp.moveTo(x + .5, h, z + .5, 0, 0);
                    level.addFreshEntity(ramp);
                    // The ramp is loaded after addFreshEntity. getPassengers() is read right
                    // after, so the munition it holds goes into the launch and cleanup list.
                    ramp.loadNew(com.vallanor.entity.MunitionTypes.GERAN5);
                    rampsSpawned.add(ramp);
                    rampsSpawned.addAll(ramp.getPassengers());
                    // The player stands on the deck at x - 6.5, the centre of column dx = -7,
                    // facing yaw -90 (toward +X) at the ramp.
                    sp.teleportTo(level, x - 6.5, h + 1.2, z + .5, -90, 10);
                });
        } else if (ticks == 70) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "ramp_g5.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 72) {
            server.execute(() -> {
                // Only GuidedMunition entries are launched, each toward a point 600 blocks +Z of
                // its own position, with the player's UUID as the last argument.
                for (var e : rampsSpawned)
                    if (e instanceof com.vallanor.entity.GuidedMunition m)
                        m.launch(java.util.List.of(), m.position().add(0, 0, 600), 40, uuid);
            });
        } else if (ticks == 78) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "ramp_g5_off.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 85) {
            server.execute(() -> {
                rampsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                net.minecraft.server.level.ServerLevel level = server.getPlayerList().getPlayer(uuid).serverLevel();
                rampDeck.forEach(p -> level.setBlockAndUpdate(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()));
                var sp = server.getPlayerList().getPlayer(uuid);
                // Moves the player 6.5 blocks along +X and 40 down, which cancels the deck's
                // height offset.
                sp.teleportTo(level, sp.getX() + 6.5, sp.getY() - 40, sp.getZ(), 0, 0);
            });
        } else if (ticks == 95)
            mc.stop();
    }

    /** Three ramps and an Orion on the tablet map, before and after the ramps are loaded. */
    private static void tabletRamps(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 40) {
                server.execute(() -> {
                    var sp = server.getPlayerList().getPlayer(uuid);
                    net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                    // Ramp offsets from the player in x and z. Each ramp stands on the local
                    // ground and is turned i * 45 degrees, so 0, 45 and 90.
                    int[][] deck = {{9, 5}, {13, -6}, {-7, 9}};
                    for (int i = 0; i < deck.length; i++)
                        {
                        int x = sp.getBlockX() + deck[i][0], z = sp.getBlockZ() + deck[i][1];
                        int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        var ramp = ModEntities.LAUNCH_RAMP.get().create(level);
                        ramp.moveTo(x + .5, h, z + .5, i * 45, 0);
                        level.addFreshEntity(ramp);
                        rampsSpawned.add(ramp);
                        if (i == 2) { // the third ramp starts loaded
                            ramp.loadNew(com.vallanor.entity.MunitionTypes.GERAN2);
                            rampsSpawned.addAll(ramp.getPassengers());
                        }
                    }
                    int x = sp.getBlockX() + 4, z = sp.getBlockZ() - 9;
                    int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    var orion = ModEntities.ORION.get().create(level);
                    orion.moveTo(x + .5, h, z + .5, 90, 0);
                    level.addFreshEntity(orion);
                    // Passengers are collected after hangBanderol, so whatever rides the Orion at
                    // that point is discarded with the rest.
                    orion.hangBanderol();
                    rampsSpawned.add(orion);
                    rampsSpawned.addAll(orion.getPassengers());
                    tabletOrion = orion.getUUID();
                });
        } else if (ticks == 60) {
            var p = mc.player.blockPosition();
            var plan = new com.vallanor.item.MissionPlan("orion", java.util.Optional.empty(), java.util.List.of(),
                    java.util.Optional.of(p.offset(120, 0, 50)), 60, new com.vallanor.item.MissionPlan.Salvo(1, 0, 3));
            // The panel flags are set before the screen is built, and the map zoom is set after it
            // opens. The screen is linked to the Orion spawned at tick 40.
            TabletScreen.setPanels(true, false);
            setScale(mc, 2);
            mc.setScreen(new TabletScreen(net.minecraft.world.InteractionHand.MAIN_HAND, new com.vallanor.item.TabletLink(tabletOrion, "entity.vallanor.orion"), plan));
            TabletMapView.setScale(7.0);
        } else if (ticks == 80) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "tab_ramps.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 82) {
            server.execute(() -> {
                // Iterates over a copy because loading adds the new passengers to rampsSpawned,
                // and changing an ArrayList while iterating it throws
                // ConcurrentModificationException. Only LaunchRail entries that report room are
                // loaded.
                for (var e : java.util.List.copyOf(rampsSpawned))
                    if (e instanceof com.vallanor.entity.LaunchRail r && r.hasRoom())
                        {
                        r.loadNew(com.vallanor.entity.MunitionTypes.GERAN2);
                        rampsSpawned.addAll(e.getPassengers());
                }
            });
        } else if (ticks == 100) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "tab_ramps_loaded.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 105) {
            // Closes the screen, returns the gui scale to 0 (automatic in vanilla) and discards
            // everything the scene spawned.
            mc.setScreen(null);
            setScale(mc, 0);
            server.execute(() -> rampsSpawned.forEach(net.minecraft.world.entity.Entity::discard));
        } else if (ticks == 115)
            mc.stop();
    }

    /**
     * Where the first night blast landed. The air blast, the overhead camera and the open-ground
     * search are all placed relative to it.
     */
    private static Vec3 nfxHit = Vec3.ZERO;

    /** Gepard fire on a truck over a raised grass deck: bursts, muzzle flashes and the gunner's view. */
    private static void impacts(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        // Builds a 51 by 27 grass deck 40 blocks above the player, with a 10 by 2 strip one block
        // higher on it. A Gepard is placed facing +X and a truck 22 blocks further along +X. The
        // player stands near the deck's -X end.
        if (ticks == 40)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                int x = sp.getBlockX(), z = sp.getBlockZ(), h = sp.getBlockY() + 40;
                for (int dx = -4; dx <= 46; dx++)
                    for (int dz = -8; dz <= 18; dz++)
                        {
                        var spot = new net.minecraft.core.BlockPos(x + dx, h - 1, z + dz);
                        level.setBlockAndUpdate(spot, net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState());
                        rampDeck.add(spot);
                    }
                for (int dx = 8; dx <= 17; dx++)
                    for (int dz = 5; dz <= 6; dz++)
                        {
                        var spot = new net.minecraft.core.BlockPos(x + dx, h, z + dz);
                        level.setBlockAndUpdate(spot, net.minecraft.world.level.block.Blocks.GRASS_BLOCK.defaultBlockState());
                        rampDeck.add(spot);
                    }
                var gepard = ModEntities.GEPARD.get().create(level);
                gepard.moveTo(x + 12.5, h + .5, z + 7.5, -90, 0);
                level.addFreshEntity(gepard);
                var truck = ModEntities.KAMAZ.get().create(level);
                truck.moveTo(x + 34.5, h, z + 7.5, 0, 0);
                level.addFreshEntity(truck);
                impactsSpawned.add(gepard);
                impactsSpawned.add(truck);
                // Yaw -68 and pitch 8 look mostly along +X, across the Gepard toward the truck.
                sp.teleportTo(level, x + .5, h, z + .5, -68, 8);
            });
        else if (ticks >= 60 && ticks < 96 && mc.level != null)
            {
            // Client-side effects only: the nearby Gepard fires at the truck, alternating ground and hull hits.
            com.vallanor.entity.GepardEntity gepard = null;
            com.vallanor.entity.ArmyTruckEntity truck = null;
            // If several entities match, the last one in the render list is used.
            for (var e : mc.level.entitiesForRendering())
                {
                if (e instanceof com.vallanor.entity.GepardEntity g && g.distanceTo(mc.player) < 30) gepard = g;
                else if (e instanceof com.vallanor.entity.ArmyTruckEntity t && t.distanceTo(mc.player) < 50) truck = t;
            }
            if (gepard != null && truck != null)
                {
                var r = mc.level.random;
                // Odd and even ticks alternate both the muzzle side and the impact kind. Every
                // third tick passes true as cannonShot's last argument.
                var side = ticks % 2 == 0;
                Vec3 muzzle = gepard.muzzle(side);
                com.vallanor.client.MunitionEffects.cannonShot(mc.level, muzzle, gepard.gunDirection(), ticks % 3 == 0);
                var box = truck.getBoundingBox();
                if (ticks % 2 == 0)
                    {
                    // a short: find the ground in front of the truck
                    double gx = box.minX - 2.0 - r.nextDouble() * 5.0, gz = box.getCenter().z + (r.nextDouble() - .5) * 4;
                    // Ground shots land 2 to 7 blocks before the truck's -X side and within 2
                    // blocks of its centre line. The search starts two blocks above the truck's
                    // bottom and walks down while the block has no collision shape. It stops at
                    // the first solid block, or once it reaches minY - 4.
                    var spot = net.minecraft.core.BlockPos.containing(gx, box.minY + 2, gz);
                    while (spot.getY() > box.minY - 4 && mc.level.getBlockState(spot).getCollisionShape(mc.level, spot).isEmpty())
                        spot = spot.below();
                    // The impact sits on top of the block that was found, with an upward normal
                    // and that block's state.
                    com.vallanor.client.MunitionEffects.impact(mc.level, new Vec3(gx, spot.getY() + 1, gz),
                            new Vec3(0, 1, 0), false, true, mc.level.getBlockState(spot), 1.0f);
                }
                else
                    {
                    // Odd ticks hit the truck's -X face, 0.8 to 2.6 blocks above its bottom and
                    // within the middle 80 percent of its Z width. The normal points mostly along
                    // -X.
                    Vec3 at = new Vec3(box.minX, box.minY + .8 + r.nextDouble() * 1.8,
                            box.getCenter().z + (r.nextDouble() - .5) * (box.maxZ - box.minZ) * .8);
                    com.vallanor.client.MunitionEffects.impact(mc.level, at, new Vec3(-.8, .2, .3).normalize(), true, true, null, 1.0f);
                }
                }
            if (ticks == 80) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "impacts_burst.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        }
        else if (ticks == 104) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "impacts_after.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        }
        else if (ticks == 106)
            {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // Index 0 is the Gepard, which was added first at tick 40.
                var g = impactsSpawned.get(0);
                // Saved before the move, so the return at tick 174 can come back here.
                impactsBack = sp.position();
                sp.teleportTo(sp.serverLevel(), g.getX() + 5, g.getY() + 3.2, g.getZ() - 11, 0, 4);
            });
        }
        else if (ticks >= 116 && ticks < 140 && mc.level != null)
            {
            // Fires on ticks 116 to 123 and once more at 128. The flash_0 to flash_3 frames at
            // ticks 129 to 132 then cover the four ticks after that single shot.
            for (var e : mc.level.entitiesForRendering())
                if (e instanceof com.vallanor.entity.GepardEntity g && g.distanceTo(mc.player) < 20
                        && (ticks < 124 || ticks == 128))
                    com.vallanor.client.MunitionEffects.cannonShot(mc.level, g.muzzle(ticks % 2 == 0), g.gunDirection(), ticks % 3 == 0);
            if (ticks == 122)
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "impacts_gun.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            else if (ticks >= 129 && ticks <= 132)
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "flash_" + (ticks - 129) + ".png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        }
        else if (ticks == 140) {
            // put the camera behind the trunnion, looking along the gun
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var g = (com.vallanor.entity.GepardEntity) impactsSpawned.get(0);
                // The eye point is 1.2 blocks back from the trunnion along the gun and 0.9 up.
                // teleportTo places the feet, so the eye height is subtracted to put the eye
                // there, and the yaw and pitch are copied from the gun.
                Vec3 eye = g.trunnion().subtract(g.gunDirection().scale(1.2)).add(0, .9, 0);
                sp.teleportTo(sp.serverLevel(), eye.x, eye.y - sp.getEyeHeight(), eye.z, g.bearing(), -g.gunPitch());
            });
        }
        else if (ticks >= 150 && ticks < 172 && mc.level != null)
            {
            // The Gepard fires on every tick from 150 to 171, and the gunner shot is taken at 170.
            for (var e : mc.level.entitiesForRendering())
                if (e instanceof com.vallanor.entity.GepardEntity g && g.distanceTo(mc.player) < 20)
                    com.vallanor.client.MunitionEffects.cannonShot(mc.level, g.muzzle(ticks % 2 == 0), g.gunDirection(), ticks % 3 == 0);
            if (ticks == 170) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "impacts_gunner.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        }
        else if (ticks == 174)
            server.execute(() -> {
                // Discards both vehicles, clears the deck blocks and returns to the saved spot 40
                // blocks lower. That spot was on the deck, so this lands near the player's
                // starting ground height.
                impactsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                rampDeck.forEach(p -> level.setBlockAndUpdate(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()));
                sp.teleportTo(level, impactsBack.x, impactsBack.y - 40, impactsBack.z, 0, 0);
            });
        else if (ticks == 182)
            mc.stop();
    }

    /** Night blasts near, mid and far, a flak barrage, and a blast seen from above. */
    private static void nightEffects(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        // The eye position is read on every call, so each step uses where the camera is on that
        // tick.
        var eye = mc.player.getEyePosition();
        if (ticks == 40)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // 18000 is midnight in the vanilla day cycle. setWeatherParameters(6000, 0, false,
                // false) sets 6000 ticks of clear weather with no rain or thunder.
                sp.serverLevel().setDayTime(18000L);
                sp.serverLevel().setWeatherParameters(6000, 0, false, false);
                // Flight is turned on and synced with onUpdateAbilities, so the player stays 16
                // blocks up without falling, with a pitch of 30 looking down ahead.
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
                sp.teleportTo(sp.serverLevel(), sp.getX(), sp.getY() + 16, sp.getZ(), 0, 30);
            });
        else if (ticks == 70)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_before.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 72)
            {
            // blast where the camera is looking, with a ground fire beside it
            var hit = mc.level.clip(new net.minecraft.world.level.ClipContext(eye,
                    eye.add(mc.player.getLookAngle().scale(120)),
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
            // The ray runs 120 blocks along the look direction against block collision shapes and
            // ignores fluids. A miss still returns the ray's end point, so the blast always has a
            // location. The ground fire starts 5 east and 2 south of the hit.
            com.vallanor.client.ClientHooks.blast(mc.level, hit.getLocation().add(0, .5, 0), 6);
            com.vallanor.client.GroundFires.start(hit.getLocation().add(5, 0, 2), 5, true);
            nfxHit = hit.getLocation();
        }
        else if (ticks == 73)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_flash.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 75 || ticks == 78)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, (ticks == 75 ? "nfx_flash2" : "nfx_haze") + ".png",
                    mc.getMainRenderTarget(), msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 80)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_glow.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 92)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_cloud.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 110)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_fire.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        // a second blast in the air above the first
        else if (ticks == 140)
            {
            // The second blast goes 18 blocks above the first hit and 8 to the west, so it bursts
            // in the air.
            com.vallanor.client.ClientHooks.blast(mc.level, nfxHit.add(-8, 18, 0), 6);
        }
        else if (ticks == 156)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_embers.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 200)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_fire_late.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        // flak: far gun shots towards a patch of sky, with airbursts there
        else if (ticks == 202)
            mc.player.setXRot(-12);
        else if (ticks >= 205 && ticks <= 215)
            {
            // Flak for ticks 205 to 215. The gun sits 420 west, 20 below and 380 south of the eye
            // and aims at a patch 40 up and 220 south of it. Each tick fires two shots toward that
            // patch with Gaussian jitter of 6 blocks. It also adds one airburst spread 30, 8 and
            // 20 blocks around the patch, at size 1.7 every third tick and 1 otherwise.
            var r = mc.level.random;
            var gun = eye.add(-420, -20, 380);
            var punch = eye.add(0, 40, 220);
            for (int i = 0; i < 2; i++)
                {
                var at = punch.add(r.nextGaussian() * 6, r.nextGaussian() * 6, r.nextGaussian() * 6);
                com.vallanor.client.MunitionEffects.farShot(mc.level, gun, at.subtract(gun).normalize(), true);
            }
            com.vallanor.client.ClientHooks.airburst(eye.x + r.nextGaussian() * 30, eye.y + 40 + r.nextGaussian() * 8, eye.z + 220 + r.nextGaussian() * 20, ticks % 3 == 0 ? 1.7f : 1f);
            if (ticks == 213) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_flak.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        }
        else if (ticks == 216)
            {
            // Yaw 0 faces +Z and pitch 3 is almost level, toward where the mid blast is placed
            // next tick.
            mc.player.setYRot(0);
            mc.player.setXRot(3);
        }
        else if (ticks == 218)
            {
            // step outward until the ground is in clear line of sight
            Vec3 spot = null;
            // Steps 10 blocks at a time, from 120 to 250, along the horizontal look direction.
            // Each candidate sits half a block above the surface and is taken when the ray from
            // the eye misses or stops within 2 blocks of it (distance squared under 4). Example:
            // with 120 and 130 blocked and 140 clear, the blast goes 140 out.
            for (double far = 120; far < 260 && spot == null; far += 10)
                {
                var flat = eye.add(mc.player.getLookAngle().multiply(1, 0, 1).normalize().scale(far));
                int h = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(flat.x), (int) Math.floor(flat.z));
                var p = new Vec3(flat.x, h + .5, flat.z);
                var hit = mc.level.clip(new net.minecraft.world.level.ClipContext(eye, p,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER,
                        net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
                if (hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS || hit.getLocation().distanceToSqr(p) < 4)
                    spot = p;
            }
            // If no candidate is visible, the blast goes 150 blocks along the full look vector
            // instead.
            if (spot == null) spot = eye.add(mc.player.getLookAngle().scale(150));
            com.vallanor.VallaNor.LOGGER.info("NFX mid blast {} blocks off", Math.round(spot.distanceTo(eye)));
            com.vallanor.client.ClientHooks.blast(mc.level, spot, 6);
        }
        else if (ticks == 219)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_mid_flash.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 221)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_mid_flash2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 224)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_mid_flash3.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 228)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_mid_glow.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 236)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_mid_fire.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // Back to yaw 0 and 2 degrees up, facing the far blast placed 900 blocks along +Z at
            // tick 240.
            mc.player.setYRot(0);
            mc.player.setXRot(-2);
        }
        else if (ticks == 240)
            // a far blast, about 900 blocks out along +Z
            com.vallanor.client.ClientHooks.blast(mc.level, new Vec3(eye.x + 40, 70, eye.z + 900), 6);
        else if (ticks == 241)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_far_flash.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 250)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_far_glow.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 270)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_far_after.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // The camera rises 60 above the first hit, 4 west and 14 north of it, and tilts 62
                // down while facing south. The top blast search below is centred 20 south of the
                // hit.
                sp.teleportTo(sp.serverLevel(), nfxHit.x - 4, nfxHit.y + 60, nfxHit.z - 14, 0, 62);
            });
        }
        // seen from above: a blast on open ground, not on trees or water
        else if (ticks == 285)
            {
            // Rings of radius 6 to 38 in steps of 2, with 16 points each, around a centre 20
            // blocks south of the first hit. The first point whose top block is not leaves, logs
            // or fluid gets the blast half a block above the ground. If every point fails, no top
            // blast happens.
            Vec3 top = null;
            for (int ring = 6; ring < 40 && top == null; ring += 2)
                for (int i = 0; i < 16 && top == null; i++)
                    {
                    double a = Math.PI * 2 * i / 16;
                    int bx = (int) Math.floor(nfxHit.x + Math.cos(a) * ring), bz = (int) Math.floor(nfxHit.z + 20 + Math.sin(a) * ring);
                    int y = mc.level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, bx, bz);
                    var ground = mc.level.getBlockState(new net.minecraft.core.BlockPos(bx, y - 1, bz));
                    // MOTION_BLOCKING counts leaves, so under a canopy the top block is a leaf and
                    // the point is skipped.
                    if (ground.is(net.minecraft.tags.BlockTags.LEAVES) || ground.is(net.minecraft.tags.BlockTags.LOGS)
                            || !ground.getFluidState().isEmpty()) continue;
                    top = new Vec3(bx + .5, y + .5, bz + .5);
                }
            if (top != null)
                {
                com.vallanor.VallaNor.LOGGER.info("NFX top blast at {}", top);
                com.vallanor.client.ClientHooks.blast(mc.level, top, 6);
            }
        }
        else if (ticks == 286) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_top_flash.png", mc.getMainRenderTarget(),
                msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 292) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_top_ball.png", mc.getMainRenderTarget(),
                msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 310) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_top_cool.png", mc.getMainRenderTarget(),
                msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 345) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "nfx_top_fire.png", mc.getMainRenderTarget(),
                msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 350)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                var hh = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sp.getBlockX(), sp.getBlockZ());
                // The player lands: flight is turned off and synced, the player moves to the
                // surface height of the current column, and the clock goes back to midday.
                sp.getAbilities().flying = false;
                sp.onUpdateAbilities();
                sp.teleportTo(level, sp.getX(), hh, sp.getZ(), 0, 0);
                level.setDayTime(6000L);
        });
        else if (ticks == 360)
            mc.stop();
    }

    /** The mod's creative tab at gui scales 4 and 2. */
    private static void creativeTab(Minecraft mc) {
        if (ticks == 50)
            {
            java.util.UUID uuid = mc.player.getUUID();
            var server = mc.getSingleplayerServer();
            // The game mode is switched to creative on the server 20 ticks before the creative
            // inventory is opened.
            server.execute(() -> server.getPlayerList().getPlayer(uuid).setGameMode(GameType.CREATIVE));
        }
        else if (ticks == 70)
            {
            setScale(mc, 4);
            var screen = new CreativeModeInventoryScreen(mc.player, mc.player.connection.enabledFeatures(), false);
            mc.setScreen(screen);
            try
                {
                // selectTab is private
                var method = CreativeModeInventoryScreen.class.getDeclaredMethod("selectTab", CreativeModeTab.class);
                // setAccessible lifts the private access check. Any reflective failure is rethrown
                // unchecked, which ends this client tick with an exception.
                method.setAccessible(true);
                method.invoke(screen, ModTabs.MAIN.get());
            }
            catch (ReflectiveOperationException e)
                {
                throw new IllegalStateException(e);
            }
        }
            else if (ticks == 90)
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "creative_4.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 95)
            setScale(mc, 2);
        else if (ticks == 110)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "creative_2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 115) {
                setScale(mc, 0);
                mc.setScreen(null);
        } else if (ticks == 125)
            mc.stop();
    }

    /**
     * Network id of the watched Orion, or -1 until it is found at tick 80. The periodic logging
     * waits for it.
     */
    private static int camOrion = -1;

    /**
     * Truck of the overturn scene. It is set on the server thread at tick 40 and used only in
     * later server tasks.
     */
    private static ArmyTruckEntity overturned;

    /** Launches an Orion, watches it through its camera and logs chunk loading on client and server. */
    private static void orionCam(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 50)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var site = sp.position();
                com.vallanor.VallaNor.LOGGER.info("OCAM rule spectatorsGenerateChunks {} view {}",
                        sp.serverLevel().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_SPECTATORSGENERATECHUNKS),
                        server.getPlayerList().getViewDistance());
                // Schedules an Orion launch from the player's position 5 game ticks ahead, heading
                // -90 (toward +X), with no waypoints and a target 6000 blocks east. The scheduler
                // spawns it, so the entity is only looked up at tick 80.
                com.vallanor.mission.SalvoScheduler.schedule(new com.vallanor.mission.SalvoScheduler.Launch(
                        sp.level().dimension(), sp.level().getGameTime() + 5, uuid,
                        com.vallanor.entity.MunitionTypes.ORION, null, site, -90f,
                        java.util.List.of(), site.add(6000, 0, 0), 2 * 60));
                });
        else if (ticks == 80)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // The box reaches 64 blocks horizontally and 400 vertically around the player, and
                // the first Orion found is used.
                var found = sp.serverLevel().getEntitiesOfClass(com.vallanor.entity.OrionEntity.class, sp.getBoundingBox().inflate(64, 400, 64));
                if (!found.isEmpty())
                    {
                    // Stores the network id rather than the UUID. This task runs on the server
                    // thread, so mc.execute hands the camera request back to the client thread.
                    camOrion = found.get(0).getId();
                    mc.execute(() -> com.vallanor.client.OrionCameraView.request(camOrion));
                    com.vallanor.mission.OrionCamera.watch(sp, found.get(0));
                }
            });
        else if (ticks > 80 && ticks <= 1000 && ticks % 20 == 0 && camOrion >= 0)
            {
            // Runs every 20 ticks from 100 to 1000, once camOrion is set. The camera entity is
            // whatever the client is viewing through at that tick.
            var cam = mc.getCameraEntity();
            try
                {
                // aim the camera view ahead of the Orion
                var f = com.vallanor.client.OrionCameraView.class.getDeclaredField("aim");
                // Writes the private static field aim by reflection, with a point 400 blocks east
                // of the camera at y 64. Passing null as the target object is how a static field
                // is set.
                f.setAccessible(true);
                f.set(null, new Vec3(cam.getX() + 400, 64, cam.getZ()));
            }
            catch (ReflectiveOperationException e)
                {
                throw new IllegalStateException(e);
            }
            var c = new net.minecraft.world.level.ChunkPos(cam.blockPosition());
            com.vallanor.VallaNor.LOGGER.info(
                    "OCAM client t{} cam {} at {} player at {} chunks r2 {} r8 {} r16 {} sections {}",
                    ticks, cam.getClass().getSimpleName(), cam.blockPosition().toShortString(),
                    mc.player.blockPosition().toShortString(),
                    loaded(mc.level.getChunkSource(), c, 2), loaded(mc.level.getChunkSource(), c, 8),
                    loaded(mc.level.getChunkSource(), c, 16), mc.levelRenderer.getSectionStatistics());
            // The tick is copied into a local so the server task logs the tick it was queued on;
            // reading the static field inside the task would give its value when the task runs.
            int t = ticks;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var e = sp.serverLevel().getEntity(camOrion);
                // If the server has no entity with that id, only this line is logged.
                if (e == null) {
                    com.vallanor.VallaNor.LOGGER.info("OCAM server t{} no Orion", t);
                    return;
                }
                var s = new net.minecraft.world.level.ChunkPos(e.blockPosition());
                // sp.getCamera() == e shows whether the server has switched the player's camera to
                // the Orion. The chunk counts are taken around the Orion's own chunk.
                com.vallanor.VallaNor.LOGGER.info(
                    "OCAM server t{} orion at {} v {} player at {} camera {} chunks r2 {} r8 {} r16 {}",
                    t, e.blockPosition().toShortString(),
                    String.format("%.2f", e.getDeltaMovement().horizontalDistance()),
                    sp.blockPosition().toShortString(), sp.getCamera() == e,
                    loaded(sp.serverLevel().getChunkSource(), s, 2),
                    loaded(sp.serverLevel().getChunkSource(), s, 8),
                    loaded(sp.serverLevel().getChunkSource(), s, 16));
                });
            // Shots at ticks 300, 600 and 900, named by tick.
            if (ticks % 300 == 0)
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "orioncam_" + ticks + ".png",
                        mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            }
        else if (ticks == 1010)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                var e = sp.serverLevel().getEntity(camOrion);
                // The player leaves the Orion camera first, then the Orion is discarded if it
                // still exists.
                com.vallanor.mission.OrionCamera.leave(sp);
                if (e != null) e.discard();
            });
        else if (ticks == 1060)
            mc.stop();
    }

    /** Loaded chunks out of all chunks within radius {@code r} of a chunk, as "have/all". */
    private static String loaded(net.minecraft.world.level.chunk.ChunkSource chunks,
                                 net.minecraft.world.level.ChunkPos at, int r) {
        // Counts the chunk columns inside the circle dx² + dz² ≤ r² around at, and how many of
        // them the chunk source has. Example: r = 2 covers 13 chunks (5 + 3 + 3 + 1 + 1), and r =
        // 0 just the centre.
        int have = 0, all = 0;
        for (int dx = -r; dx <= r; dx++)
            for (int dz = -r; dz <= r; dz++)
                {
                if (dx * dx + dz * dz > r * r) continue;
                all++;
                have += chunks.hasChunk(at.x + dx, at.z + dz) ? 1 : 0;
            }
        return have + "/" + all;
    }

    /** Map icons on the tablet: sites, radars and tracks fed in directly, at two zoom levels and two gui scales. */
    private static void mapIcons(Minecraft mc) {
        // For ticks 55 to 199, the sites, radars and tracks are fed again on every tick, placed
        // relative to the player's current block and passed straight to the client stores.
        if (ticks >= 55 && ticks < 200)
            {
            var p = mc.player.blockPosition();
            float x = p.getX(), z = p.getZ();
            // The sites use both constructor forms, with nine and eleven arguments. Ids 9001 to
            // 9016 are listed, with 9014 last.
            var sites = java.util.List.of(
                new com.vallanor.network.SitesPayload.Site(9001, (byte) 0, x - 45, z - 22, 30, (short) 4, (byte) 1, false, true),
                new com.vallanor.network.SitesPayload.Site(9002, (byte) 1, x + 35, z + 30, 200, (short) 480, (byte) 1, false, true),
                new com.vallanor.network.SitesPayload.Site(9003, (byte) 0, x - 10, z + 45, 300, (short) 2, (byte) 1, true, true),
                new com.vallanor.network.SitesPayload.Site(9004, (byte) 1, x + 70, z - 40, 0, (short) 640, (byte) 0, false, true),
                new com.vallanor.network.SitesPayload.Site(9005, (byte) 0, x - 75, z + 35, 90, (short) 3, (byte) 1, false, false),
                new com.vallanor.network.SitesPayload.Site(9006, (byte) 1, x + 5, z - 60, 0, (short) 600, (byte) 1, false, true),
                new com.vallanor.network.SitesPayload.Site(9007, (byte) 0, x + 8, z - 58, 0, (short) 4, (byte) 1, false, true),
                new com.vallanor.network.SitesPayload.Site(9008, (byte) 0, x + 3, z - 63, 0, (short) 4, (byte) 1, false, true),
                new com.vallanor.network.SitesPayload.Site(9009, (byte) 2, x - 40, z - 70, 0, (short) 200, (byte) 1, false, true),
                new com.vallanor.network.SitesPayload.Site(9010, (byte) 3, x + 75, z + 55, 0, (short) 120, (byte) 2, false, true),
                new com.vallanor.network.SitesPayload.Site(9011, (byte) 10, x - 20, z - 30, 0, (short) 0, (byte) 1, false, true),
                new com.vallanor.network.SitesPayload.Site(9012, (byte) 10, x + 95, z - 10, 0, (short) 0, (byte) 1, false, false, 30, 120),
                new com.vallanor.network.SitesPayload.Site(9013, (byte) 11, x + 45, z - 5, 30, (short) 12, (byte) 0, false, true, -1, 30),
                new com.vallanor.network.SitesPayload.Site(9015, (byte) 11, x + 48, z - 5, 30, (short) 8, (byte) 0, false, true, -1, 30),
                new com.vallanor.network.SitesPayload.Site(9016, (byte) 11, x + 51, z - 5, 30, (short) 0, (byte) 0, false, true, -1, 30),
                new com.vallanor.network.SitesPayload.Site(9014, (byte) 11, x - 85, z - 60, 0, (short) 0, (byte) 0, false, false, 120, 90));
            com.vallanor.mission.ClientTracks.acceptSites(sites);
            com.vallanor.client.RadarClient.accept(new com.vallanor.network.RadarContactsPayload(java.util.List.of(),
                    java.util.List.of(new com.vallanor.network.RadarContactsPayload.Radar(true, x - 62, z + 8, 30, 1500, true),
                            new com.vallanor.network.RadarContactsPayload.Radar(false, x + 25, z + 70, -60, 2000, false))));
            var tracks = new java.util.ArrayList<com.vallanor.network.TrackPayload.Track>(java.util.List.of(
                    new com.vallanor.network.TrackPayload.Track(-1, "geran2", x + 22, p.getY() + 60, z - 25, 250, (byte) 2, x + 60, z + 10),
                    new com.vallanor.network.TrackPayload.Track(-2, "geran4", x + 52, p.getY() + 30, z + 2, 330, (byte) 3, x + 60, z + 10),
                    new com.vallanor.network.TrackPayload.Track(-3, "banderol", x - 30, p.getY() + 20, z + 12, 200, (byte) 1, x + 60, z + 10),
                    new com.vallanor.network.TrackPayload.Track(-4, "geran2", x - 58, p.getY() + 10, z - 48, 120, (byte) 4, x - 70, z - 55)));
            // Track -5 is added only on tick 60, so that tick's batch has five tracks and every
            // other batch has four.
            if (ticks == 60)
                tracks.add(new com.vallanor.network.TrackPayload.Track(-5, "geran2", x + 40, p.getY(), z + 52, 0, (byte) 5, x + 40, z + 52));
            com.vallanor.mission.ClientTracks.accept(tracks);
        }
        if (ticks == 60) {
                var p = mc.player.blockPosition();
                // A geran2 plan with a launch point, three waypoints and a target, all offset from
                // the player's block.
                var plan = new com.vallanor.item.MissionPlan("geran2", java.util.Optional.of(p.offset(-25, 0, 20)),
                        java.util.List.of(p.offset(-5, 0, -15), p.offset(25, 0, -25), p.offset(48, 0, -8)),
                        java.util.Optional.of(p.offset(60, 0, 10)), 60, new com.vallanor.item.MissionPlan.Salvo(6, 10, 3));
                // Both panel flags are off, and the screen has no entity link; the map zoom is set
                // after the screen opens.
                TabletScreen.setPanels(false, false);
                mc.setScreen(new TabletScreen(net.minecraft.world.InteractionHand.MAIN_HAND, null, plan));
                TabletMapView.setScale(3.2);
            } else if (ticks == 90) {
                // The file is named by the gui scale in use at the shot, for example
                // mapicons_3.png at scale 3; the cast truncates the double.
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "mapicons_" + (int) mc.getWindow().getGuiScale() + ".png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            } else if (ticks == 95) {
                TabletMapView.setScale(7.0);
            } else if (ticks == 115) {
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "mapicons_close.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            } else if (ticks == 120) {
                TabletMapView.setScale(3.2);
                // Map zoom back to 3.2 and gui scale 2, for the mapicons_2 shot at tick 140.
                setScale(mc, 2);
            } else if (ticks == 140) {
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "mapicons_2.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            } else if (ticks == 145) {
                // Gui scale 0 is automatic in vanilla. The screen is then closed and the fed
                // tracks cleared.
                setScale(mc, 0);
            mc.setScreen(null);
            com.vallanor.mission.ClientTracks.clear();
        } else if (ticks == 150)
            mc.stop();
    }

    /** A KAMAZ and a MAN at night with their lights on, from the front and from behind. */
    private static void lampsScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 40)
            {
            // A static flag on GroundVehicle, set here from the client thread and cleared at tick
            // 105.
            com.vallanor.entity.GroundVehicle.previewLights = true;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                double x = Math.floor(spot.x) + .5, z = Math.floor(spot.z) + .5;
                var kamaz = ModEntities.KAMAZ.get().create(level);
                // Both trucks face yaw -90 (toward +X), the second 5 blocks south of the first.
                // The player stands 11 blocks east, facing yaw 90 (toward -X), back at their
                // fronts.
                kamaz.moveTo(x, h, z, -90, 0);
                level.addFreshEntity(kamaz);
                effectsSpawned.add(kamaz);
                var man = ModEntities.MAN.get().create(level);
                man.moveTo(x, h, z + 5, -90, 0);
                level.addFreshEntity(man);
                effectsSpawned.add(man);
                sp.teleportTo(level, x + 11, h + 1.4, z + 2.5, 90, 6);
                level.setDayTime(18000L);
                level.setWeatherParameters(6000, 0, false, false);
            });
        } else if (ticks == 75) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "lamps_front.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                // Index 0 is the first truck. The player moves 12 blocks west of it, facing east,
                // to see the rears.
                var kamaz = effectsSpawned.get(0);
                sp.teleportTo(sp.serverLevel(), kamaz.getX() - 12, kamaz.getY() + 1.4, kamaz.getZ() + 2.5, -90, 6);
            });
        } else if (ticks == 100) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "lamps_rear.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 105) {
            com.vallanor.entity.GroundVehicle.previewLights = false;
            server.execute(() -> {
                // The entities are discarded and the list cleared in the same server task, so the
                // next scene starts with an empty list.
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
            });
        } else if (ticks == 110)
            mc.stop();
    }

    /**
     * Entities spawned by the lamps, manpads, riders, dash, board, pc, skyturn and effects scenes;
     * index 0 is the first one each scene added. It holds server-side entity objects, which some
     * client steps read directly.
     */
    private static final java.util.List<net.minecraft.world.entity.Entity> effectsSpawned = new java.util.ArrayList<>();

    /** Igla and Stinger in hand: hip, aimed, locking on a passing drone, and third person. */
    private static void manpadsScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        // The use binding, held with KeyMapping.set to aim and released later.
        InputConstants.Key use = mc.options.keyUse.getKey();
        if (ticks == 40)
            {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            // Slot 0 is selected on the client here and on the server in the task below, so both
            // copies of the inventory agree on the held slot.
            mc.player.getInventory().selected = 0;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                level.setWeatherParameters(6000, 0, false, false);
                // A copy of slot 0 is saved before it is replaced and put back at tick 255.
                manpadsKept = sp.getInventory().getItem(0).copy();
                sp.getInventory().selected = 0;
                sp.getInventory().setItem(0, new ItemStack(ModItems.IGLA.get()));
                // Teleporting in place only sets yaw 0 (toward +Z) and pitch -8, a little above
                // the horizon.
                sp.teleportTo(level, sp.getX(), sp.getY(), sp.getZ(), 0, -8);
                var drone = ModEntities.GERAN2.get().create(level);
                // The drone starts 120 west, 40 up and 160 south of the player. It is launched to
                // 400 east at the same 160 south, so it crosses the field of view.
                Vec3 from = sp.position().add(-120, 40, 160);
                drone.moveTo(from.x, from.y, from.z, -90, 0);
                level.addFreshEntity(drone);
                drone.launch(java.util.List.of(), sp.position().add(400, 0, 160), 40, null);
                effectsSpawned.add(drone);
            });
        } else if (ticks == 70) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_igla_hip.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // Use is held from just after the hip shot, so the eye shot at 85 and the locking
            // shots are taken aimed.
            KeyMapping.set(use, true);
        } else if (ticks == 85) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_igla_eye.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks >= 86 && ticks < 200 && !effectsSpawned.isEmpty()) {
            // track the drone with the view
            var drone =effectsSpawned.get(0);
            // Aims straight at the drone's box centre on every tick, with the same yaw and pitch
            // formulas as the camera scenes. Head yaw is set too, so the view and the rendered
            // head agree.
            Vec3 d = drone.getBoundingBox().getCenter().subtract(mc.player.getEyePosition());
            float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
            float pitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
            mc.player.setYRot(yaw);
            mc.player.setXRot(pitch);
            mc.player.setYHeadRot(yaw);
            if (ticks == 130)
                {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_igla_locking.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            } else if (ticks == 185) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_igla_locked.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            }
        } else if (ticks == 200) {
            // Use is released, then slot 0 is swapped to the other launcher on the server. The hip
            // shot follows 25 ticks later.
            KeyMapping.set(use, false);
            server.execute(() -> server.getPlayerList().getPlayer(uuid).getInventory().setItem(0, new ItemStack(ModItems.STINGER.get())));
        } else if (ticks == 225) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_stinger_hip.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            KeyMapping.set(use, true);
        } else if (ticks == 240) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_stinger_eye.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            KeyMapping.set(use, false);
        } else if (ticks == 244) {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
        } else if (ticks == 250) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_third_person.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        } else if (ticks == 255) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "manpads_third_person_back.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            server.execute(() -> {
                // The saved stack goes back into slot 0, then the drone is discarded and the list
                // cleared.
                server.getPlayerList().getPlayer(uuid).getInventory().setItem(0, manpadsKept);
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
            });
        } else if (ticks == 265)
            mc.stop();
    }

    private static ItemStack manpadsKept = ItemStack.EMPTY;

    /** A vehicle kind, the seat to board and the name used for its shots. */
    private record Ride(java.util.function.Supplier<? extends net.minecraft.world.entity.EntityType<?>> type, int seat, String name) {}

    /**
     * Fourteen rides, shot in list order, 50 ticks each, so the riders scene runs from tick 50 to
     * 750. Each seat number is passed to the vehicle's board method as given.
     */
    private static final java.util.List<Ride> RIDES = java.util.List.of(
            new Ride(ModEntities.UAZ_PATRIOT, 0, "uaz_driver"),
            new Ride(ModEntities.UAZ_PATRIOT, 3, "uaz_rear"),
            new Ride(ModEntities.HMMWV, 0, "hmmwv_driver"),
            new Ride(ModEntities.HMMWV, 3, "hmmwv_rear"),
            new Ride(ModEntities.KAMAZ, 0, "kamaz_driver"),
            new Ride(ModEntities.KAMAZ, 1, "kamaz_passenger"),
            new Ride(ModEntities.KAMAZ, 2, "kamaz_bench"),
            new Ride(ModEntities.KAMAZ_KP, 3, "kamaz_kp_console"),
            new Ride(ModEntities.MAN, 0, "man_driver"),
            new Ride(ModEntities.MAN, 3, "man_bench"),
            new Ride(ModEntities.MAN_KP, 2, "man_kp_console"),
            new Ride(ModEntities.SKYNEX, 1, "skynex_driver"),
            new Ride(ModEntities.SKYNEX, 0, "skynex_gunner"),
            new Ride(ModEntities.GEPARD, 0, "gepard_gunner"));

    /**
     * Where the player stood before the riders, dash, board and pc scenes and the Skynex turn
     * scene, used for the return trip at the end.
     */
    private static Vec3 ridersFrom;
    /**
     * Block-centred spot on flat ground where those scenes park their vehicle.
     */
    private static Vec3 ridersSpot;
    /**
     * Client-only command post for the console scene. It is null until tick 40, which keeps the
     * scene idle before then.
     */
    private static com.vallanor.entity.CommandPostEntity consolePost;
    /**
     * The console screen opened at tick 50 and driven by the pick and report calls.
     */
    private static com.vallanor.client.AirDefenceConsoleScreen console;

    /** Each ride in turn: board the seat and shoot the rider from the front, left and right. */
    private static void ridersScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        // 50 ticks per ride
        int step = (ticks - 50) / 50, at = (ticks - 50) % 50;
        // step picks the ride and at is the tick within its 50-tick slot. Example: tick 463 gives
        // step 8 and at 13, in the ninth ride just before its view is set. Before tick 50 the
        // division truncates to step 0 with a negative at, which the ticks >= 50 test guards
        // against.
        if (ticks == 40)
            {
                server.execute(() -> {
                    var sp = server.getPlayerList().getPlayer(uuid);
                    net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                    level.setDayTime(5000L);
                    level.setWeatherParameters(6000, 0, false, false);
                    ridersFrom = sp.position();
                    Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                    int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                    // Clears a 19 by 19 area centred on the spot. The layer below h becomes smooth
                    // stone and the nine layers from h to h + 8 become air, giving a level floor
                    // with nothing above it.
                    ridersSpot = new Vec3(Math.floor(spot.x) + .5, h, Math.floor(spot.z) + .5);
                    // a smooth stone floor with clear air above it
                    for (int dx = -9; dx <= 9; dx++)
                        for (int dz = -9; dz <= 9; dz++)
                            for (int dy = -1; dy <= 8; dy++)
                                level.setBlockAndUpdate(net.minecraft.core.BlockPos.containing(ridersSpot.x + dx, h + dy, ridersSpot.z + dz),
                                        (dy < 0 ? net.minecraft.world.level.block.Blocks.SMOOTH_STONE : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState());
                });
            }
        else if (ticks >= 50 && step < RIDES.size())
            {
                Ride ride = RIDES.get(step);
                // At slot tick 0: dismount, discard the previous vehicle, spawn this ride's
                // vehicle facing yaw -90, and place the player 4 west and 3 south of it.
                if (at == 0)
                    server.execute(() -> {
                        var sp = server.getPlayerList().getPlayer(uuid);
                        net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                        sp.stopRiding();
                        effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                        effectsSpawned.clear();
                        net.minecraft.world.entity.Entity vehicle = ride.type().get().create(level);
                        vehicle.moveTo(ridersSpot.x, ridersSpot.y, ridersSpot.z, -90, 0);
                        level.addFreshEntity(vehicle);
                        effectsSpawned.add(vehicle);
                        sp.teleportTo(level, ridersSpot.x - 4, ridersSpot.y, ridersSpot.z + 3, -90, 0);
                    });
                else if (at == 8)
                    server.execute(() -> {
                        var sp = server.getPlayerList().getPlayer(uuid);
                        net.minecraft.world.entity.Entity vehicle = effectsSpawned.get(0);
                        // Boarding goes through whichever of the three classes the vehicle is. Any
                        // other type leaves in false, which is logged.
                        boolean in = vehicle instanceof com.vallanor.entity.CannonAirDefence c ? c.board(sp, ride.seat())
                                : vehicle instanceof com.vallanor.entity.Strela10Entity s ? s.board(sp, ride.seat())
                                : vehicle instanceof com.vallanor.entity.ArmyTruckEntity t && t.board(sp, ride.seat());
                        com.vallanor.VallaNor.LOGGER.info("RIDERS {} boarded: {}", ride.name(), in);
                    });
                else if (at == 14)
                    look(mc, net.minecraft.client.CameraType.THIRD_PERSON_FRONT, -90, 10);
                else if (at == 30) {
                    // Three shots per ride: the front camera at slot tick 30, then third person
                    // from behind at yaw 0 for the left-side shot at 38, and at yaw 180 for the
                    // right-side shot at 46.
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, "ride_" + ride.name() + "_front.png", mc.getMainRenderTarget(),
                            msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
                    look(mc, net.minecraft.client.CameraType.THIRD_PERSON_BACK, 0, 15);
                } else if (at == 38) {
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, "ride_" + ride.name() + "_left.png", mc.getMainRenderTarget(),
                            msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
                    look(mc, net.minecraft.client.CameraType.THIRD_PERSON_BACK, 180, 15);
                } else if (at == 46)
                    net.minecraft.client.Screenshot.grab(mc.gameDirectory, "ride_" + ride.name() + "_right.png", mc.getMainRenderTarget(),
                            msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            }
        else if (ticks == 50 + RIDES.size() * 50)
            {
            // The camera goes back to first person, then the server dismounts the player, removes
            // the last vehicle and returns the player to the saved spot.
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.stopRiding();
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
                sp.teleportTo(sp.serverLevel(), ridersFrom.x, ridersFrom.y, ridersFrom.z, sp.getYRot(), sp.getXRot());
            });
        } else if (ticks == 60 + RIDES.size() * 50)
            mc.stop();
    }

    /** Driving forward from the driver's seat: a Gepard, then a UAZ. */
    private static void dashScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        InputConstants.Key up = mc.options.keyUp.getKey();
        int at = ticks % 50, step = ticks / 50 - 1;
        // at is the tick within a 50-tick slot, and step = ticks / 50 - 1 numbers the slots from
        // tick 50: ticks 50 to 99 are the Gepard and 100 to 149 the second vehicle. Example: tick
        // 112 is step 1, at 12, when the player starts holding forward in the second vehicle. Tick
        // 40 gives step -1, so only the setup branch runs.
        if (ticks == 40)
            {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                level.setWeatherParameters(6000, 0, false, false);
                ridersFrom = sp.position();
                Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                ridersSpot = new Vec3(Math.floor(spot.x) + .5, h, Math.floor(spot.z) + .5);
            });
            }
        else if (step >= 0 && step < 2)
            {
            if (at == 0)
                server.execute(() -> {
                    var sp = server.getPlayerList().getPlayer(uuid);
                    net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                    sp.stopRiding();
                    effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                    effectsSpawned.clear();
                    // The chosen type is created and cast to GroundVehicle; step 0 picks the
                    // Gepard.
                    var vehicle = (com.vallanor.entity.GroundVehicle) (step == 0 ? ModEntities.GEPARD.get() : ModEntities.UAZ_PATRIOT.get()).create(level);
                    vehicle.moveTo(ridersSpot.x, ridersSpot.y, ridersSpot.z, -90, 0);
                    level.addFreshEntity(vehicle);
                    effectsSpawned.add(vehicle);
                    sp.teleportTo(level, ridersSpot.x, ridersSpot.y, ridersSpot.z + 3, -90, 0);
                });
            else if (at == 6)
                server.execute(() -> {
                    var sp = server.getPlayerList().getPlayer(uuid);
                    net.minecraft.world.entity.Entity vehicle = effectsSpawned.get(0);
                    // The Gepard is put in OFF mode and boarded at seat 1. A truck-class vehicle
                    // is boarded at seat 0.
                    if (vehicle instanceof com.vallanor.entity.GepardEntity gepard)
                        {
                        gepard.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                        gepard.board(sp, 1);
                        }
                    else if (vehicle instanceof com.vallanor.entity.ArmyTruckEntity truck)
                        truck.board(sp, 0);
                });
            else if (at == 12)
                {
                // Faces along the vehicle's yaw of -90 (toward +X), tilts 8 down and holds forward
                // for 28 ticks, until the shot at slot tick 40 releases it.
                mc.player.setYRot(-90);
                mc.player.setXRot(8);
                net.minecraft.client.KeyMapping.set(up, true);
            }
            else if (at == 40)
                {
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, step == 0 ? "dash_gepard.png" : "dash_uaz.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
                net.minecraft.client.KeyMapping.set(up, false);
            }
        }
        else if (ticks == 150)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.stopRiding();
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
                sp.teleportTo(sp.serverLevel(), ridersFrom.x, ridersFrom.y, ridersFrom.z, sp.getYRot(), sp.getXRot());
            });
        else if (ticks == 160)
            mc.stop();
    }

    /** The boarding key next to a parked Gepard: the hint, boarding, and getting out. */
    private static void boardScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        var key = com.vallanor.client.Boarding.KEY.getKey();
        if (ticks == 40)
            {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                level.setWeatherParameters(6000, 0, false, false);
                ridersFrom = sp.position();
                Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                ridersSpot = new Vec3(Math.floor(spot.x) + .5, h, Math.floor(spot.z) + .5);
                var gepard = ModEntities.GEPARD.get().create(level);
                // The Gepard faces 180 (toward -Z). The player stands 3.6 blocks west of it,
                // facing east and 15 down, at its flank.
                gepard.moveTo(ridersSpot.x, ridersSpot.y, ridersSpot.z, 180, 0);
                gepard.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                level.addFreshEntity(gepard);
                effectsSpawned.add(gepard);
                sp.teleportTo(level, ridersSpot.x - 3.6, ridersSpot.y, ridersSpot.z, -90, 15);
            });
            }
        else if (ticks == 60)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "board_hint.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // click counts one press of the boarding key. The glide shot comes 4 ticks later and
            // the inside shot at tick 80.
            KeyMapping.click(key);
            }
        else if (ticks == 64)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "board_glide.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 80)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "board_in.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // A second tap on the same key; the next shot, at tick 95, is named board_out.
            KeyMapping.click(key);
        }
        else if (ticks == 95)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "board_out.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.stopRiding();
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
                sp.teleportTo(sp.serverLevel(), ridersFrom.x, ridersFrom.y, ridersFrom.z, sp.getYRot(), sp.getXRot());
            });
        }
        else if (ticks == 105)
            mc.stop();
    }

    /** The Skynex sight from the seat: stowed, deploying, and deployed while a drone passes. */
    private static void pcScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        var key = com.vallanor.client.SkynexPc.KEY.getKey();
        if (ticks == 40)
            {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                level.setWeatherParameters(6000, 0, false, false);
                ridersFrom = sp.position();
                Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                ridersSpot = new Vec3(Math.floor(spot.x) + .5, h, Math.floor(spot.z) + .5);
                var skynex = ModEntities.SKYNEX.get().create(level);
                skynex.moveTo(ridersSpot.x, ridersSpot.y, ridersSpot.z, -90, 0);
                skynex.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                level.addFreshEntity(skynex);
                effectsSpawned.add(skynex);
                sp.teleportTo(level, ridersSpot.x, ridersSpot.y, ridersSpot.z + 3, -90, 0);
            });
        }
        else if (ticks == 50)
            server.execute(() -> ((com.vallanor.entity.SkynexEntity) effectsSpawned.get(0)).board(server.getPlayerList().getPlayer(uuid), 0));
        else if (ticks == 60)
            {
            // The player boarded at tick 50; the view now turns to yaw -60 and pitch -15, looking
            // up.
            mc.player.setYRot(-60);
            mc.player.setXRot(-15);
        }
        else if (ticks == 70)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "pc_sight_stowed.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // The sight key is tapped right after the stowed shot, and the deploying shot follows
            // 10 ticks later.
            KeyMapping.click(key);
        }
        else if (ticks == 80)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "pc_sight_deploying.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // deploy(true) is also called on the server at tick 80. The drone starts 80 west, 40
            // up and 160 north of the player and flies to 300 south, along +Z.
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                ((com.vallanor.entity.SkynexEntity) effectsSpawned.get(0)).deploy(true);
                var drone = ModEntities.GERAN2.get().create(level);
                Vec3 from = sp.position().add(-80, 40, -160);
                drone.moveTo(from.x, from.y, from.z, 0, 0);
                level.addFreshEntity(drone);
                drone.launch(java.util.List.of(), sp.position().add(-80, 0, 300), 40, null);
                effectsSpawned.add(drone);
            });
        }
        else if (ticks > 170 && ticks < 200 && effectsSpawned.size() > 1)
            {
            // follow the drone with the view
            mc.player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    effectsSpawned.get(1).getBoundingBox().getCenter());
            // From tick 171 to 199 the view follows the drone at index 1, and the deployed shot is
            // taken at 195.
            if (ticks == 195)
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "pc_sight_deployed.png", mc.getMainRenderTarget(),
                        msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        }
        else if (ticks == 200)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.stopRiding();
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
                sp.teleportTo(sp.serverLevel(), ridersFrom.x, ridersFrom.y, ridersFrom.z, sp.getYRot(), sp.getXRot());
            });
        else if (ticks == 210)
            mc.stop();
    }

    /** The Skynex turret following the gunner's view: to the side, against the cab, over it and onto the roof. */
    private static void skynexTurnScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 40)
            {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                level.setDayTime(5000L);
                ridersFrom = sp.position();
                Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                var skynex = ModEntities.SKYNEX.get().create(level);
                skynex.moveTo(Math.floor(spot.x) + .5, h, Math.floor(spot.z) + .5, -90, 0);
                skynex.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                level.addFreshEntity(skynex);
                effectsSpawned.add(skynex);
                // The player is placed 3 blocks south of the Skynex and boards seat 0 at tick 50.
                sp.teleportTo(level, skynex.getX(), skynex.getY(), skynex.getZ() + 3, -90, 0);
            });
        }
        else if (ticks == 50)
            server.execute(() -> ((com.vallanor.entity.SkynexEntity) effectsSpawned.get(0)).board(server.getPlayerList().getPlayer(uuid), 0));
        else if (ticks == 60)
            turn(mc, -90, 20);
        else if (ticks == 70)
            {
            // skyLog records the stowed pose with a shot, and deploy(true) is queued right after.
            skyLog(mc, "stowed");
            server.execute(() -> ((com.vallanor.entity.SkynexEntity) effectsSpawned.get(0)).deploy(true));
        }
        else if (ticks == 180)
            {
            // The view moves through a series of poses, each logged later. It faces ahead at 180;
            // side and 20 down at 215, logged at 235; side and 15 down at 240, logged at 290; side
            // and 40 up at 290, logged at 330; and side and 15 down again at 345, logged at 385.
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            turn(mc, 0, 0);
        }
        else if (ticks == 215)
            {
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            turn(mc, -90, 20);
        }
        else if (ticks == 235)
            {
            skyLog(mc, "held_side");
        }
        else if (ticks == 240)
            {
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            turn(mc, -90, 15);
        }
        else if (ticks == 290)
            {
            skyLog(mc, "against_cab");
            turn(mc, -90, -40);
        }
        else if (ticks == 330)
            {
            skyLog(mc, "over_cab");
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        }
        else if (ticks == 345)
            {
            // A third-person shot 15 ticks after the over_cab log, taken before the view returns
            // to first person.
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "skyturn_over_cab.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
            turn(mc, -90, 15);
        }
        else if (ticks == 385)
            {
            skyLog(mc, "on_roof");
            mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        }
        else if (ticks == 400)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "skyturn_on_roof.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 450)
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                sp.stopRiding();
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
                sp.teleportTo(sp.serverLevel(), ridersFrom.x, ridersFrom.y, ridersFrom.z, sp.getYRot(), sp.getXRot());
            });
        else if (ticks == 460)
            mc.stop();
    }

    /**
     * Sets body yaw, head yaw and pitch together, so the seated view and the rendered head agree.
     * Unlike look, it leaves the camera type alone.
     */
    private static void turn(Minecraft mc, float yaw, float pitch) {
        mc.player.setYRot(yaw);
        mc.player.setYHeadRot(yaw);
        mc.player.setXRot(pitch);
    }

    /**
     * Reads effectsSpawned index 0, the server-side Skynex object, from the client thread. It logs
     * the stance, turret yaw and gun pitch, then saves skyturn_<name>.png.
     */
    private static void skyLog(Minecraft mc, String name) {
        var v = (com.vallanor.entity.SkynexEntity) effectsSpawned.get(0);
        com.vallanor.VallaNor.LOGGER.info("SKYTURN {} stance {} turret {} gun {}",
                name, v.stance(), v.turretYaw(), v.gunPitch());
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, "skyturn_" + name + ".png", mc.getMainRenderTarget(),
                msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }

    /**
     * Sets the camera type, then yaw, head yaw and pitch, in one call.
     */
    private static void look(Minecraft mc, net.minecraft.client.CameraType camera, float yaw, float pitch) {
        mc.options.setCameraType(camera);
        mc.player.setYRot(yaw);
        mc.player.setYHeadRot(yaw);
        mc.player.setXRot(pitch);
    }

    /** Day gunfire and a blast, then a truck's lights and a drone launch at night. */
    private static void effectsScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 40)
            {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                double x = Math.floor(spot.x) + .5, z = Math.floor(spot.z) + .5;
                var truck = ModEntities.KAMAZ.get().create(level);
                // The truck stands 14 blocks east of the spot, facing yaw 90 (toward -X). The
                // Gepard sits 7 west and 6 north, facing south in OFF mode. The player stands 10
                // north of the spot, 1.6 up, facing south and 8 down.
                truck.moveTo(x + 14, h, z, 90, 0);
                level.addFreshEntity(truck);
                effectsSpawned.add(truck);
                var gepard = ModEntities.GEPARD.get().create(level);
                gepard.moveTo(x - 7, h, z - 6, 0, 0);
                gepard.setMode(com.vallanor.entity.Strela10Entity.Mode.OFF);
                level.addFreshEntity(gepard);
                effectsSpawned.add(gepard);
                sp.teleportTo(level, x, h + 1.6, z - 10, 0, 8);
                level.setDayTime(6000L);
                level.setWeatherParameters(6000, 0, false, false);
                truck.autopilot(1.0f, 0.0f);
            });
        } else if (ticks == 75) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "fx_day_drive.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks >= 76 && ticks <= 84 && ticks % 2 == 0) {
            // Looks up the client copy of the Gepard by the network id of the server object in the
            // list. It may be null if the client does not have it yet, and then the shot is
            // skipped.
            var gepard = (com.vallanor.entity.GepardEntity) mc.level.getEntity(effectsSpawned.get(1).getId());
            // Runs on ticks 76, 78, 80, 82 and 84; the second argument is true on 76, 80 and 84.
            if (gepard != null) com.vallanor.client.ClientHooks.gepardShot(gepard, ticks % 4 == 0, true);
            if (ticks == 84) net.minecraft.client.Screenshot.grab(mc.gameDirectory, "fx_day_gunfire.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 86) {
            Vec3 eye = mc.player.position();
            // The blast goes 3 blocks west and 14 south of the player's feet, half a block up.
            com.vallanor.client.ClientHooks.blast(mc.level, eye.add(-3, .5, 14), 6);
        } else if (ticks == 88) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "fx_day_blast.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 104) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "fx_day_blast_smoke.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 106) {
            com.vallanor.entity.GroundVehicle.previewLights = true;
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                var truck = (com.vallanor.entity.GroundVehicle) effectsSpawned.get(0);
                truck.autopilot(0.0f, 0.0f);
                // The truck is stopped, and the camera moves 12 blocks ahead of it along its yaw,
                // 3 south and 1.6 up, turned back at it (yaw + 180) plus 12 degrees. The clock is
                // then set to midnight.
                Vec3 ahead = truck.position().add(Vec3Help.ahead(truck.getYRot(), 12)).add(0, 1.6, 3);
                sp.teleportTo(level, ahead.x, ahead.y, ahead.z, truck.getYRot() + 180 + 12, 8);
                level.setDayTime(18000L);
            });
        } else if (ticks == 130) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "fx_night_lights.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                var truck = effectsSpawned.get(0);
                // The drone launch point is 6 blocks out at 60 degrees off the truck's heading.
                // The drone is aimed 300 blocks along yaw + 90 from there, with the player's UUID
                // as owner argument.
                Vec3 at = truck.position().add(Vec3Help.ahead(truck.getYRot() + 60, 6));
                var drone = ModEntities.GERAN2.get().create(level);
                drone.moveTo(at.x, truck.getY(), at.z, truck.getYRot() + 90, 0);
                level.addFreshEntity(drone);
                effectsSpawned.add(drone);
                drone.launch(java.util.List.of(), at.add(Vec3Help.ahead(truck.getYRot() + 90, 300)), 40, uuid);
            });
        } else if (ticks == 136) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "fx_night_launch.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 146) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "fx_night_launch_late.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 150) {
            com.vallanor.entity.GroundVehicle.previewLights = false;
            server.execute(() -> {
                effectsSpawned.forEach(net.minecraft.world.entity.Entity::discard);
                effectsSpawned.clear();
            });
        } else if (ticks == 155)
            mc.stop();
    }

    private static final class Vec3Help {
        /**
         * Returns a horizontal vector of the given length along a yaw. Yaw 0 gives (0, 0, d) and
         * yaw 90 gives (-d, 0, 0).
         */
        static Vec3 ahead(float yaw, double distance) {
            return Vec3.directionFromRotation(0, yaw).scale(distance);
        }
    }

    /** A KAMAZ rolled onto its right side, put back up, then rolled onto its left. */
    private static void overturnScene(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        if (ticks == 40)
            {
            server.execute(() -> {
                var sp = server.getPlayerList().getPlayer(uuid);
                net.minecraft.server.level.ServerLevel level = sp.serverLevel();
                Vec3 spot = flatSpot(level, sp.position(), new Vec3(1, 0, 0));
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(spot.x), (int) Math.floor(spot.z));
                overturned = ModEntities.KAMAZ.get().create(level);
                overturned.moveTo(Math.floor(spot.x) + .5, h, Math.floor(spot.z) + .5, -90, 0);
                level.addFreshEntity(overturned);
                // The player stands 13 blocks south of the truck and 1.5 up, facing 180 (toward
                // -Z) back at it, 12 degrees down.
                sp.teleportTo(level, Math.floor(spot.x) + .5, h + 1.5, Math.floor(spot.z) + 13.5, 180, 12);
                level.setDayTime(6000L);
            });
        } else if (ticks == 70) {
            // setRoll takes radians, so -50 degrees is converted first; the right-side shot
            // follows 40 ticks later.
            server.execute(() -> overturned.suspension.setRoll(Math.toRadians(-50)));
        } else if (ticks == 110) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "over_right.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 115) {
            // putBackUp runs on the server, and the upright shot follows 35 ticks later.
            server.execute(() -> overturned.putBackUp());
        } else if (ticks == 150) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "over_upright.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            // The roll is set to +50 degrees, the opposite sign, for the left-side shot at 190.
            server.execute(() -> overturned.suspension.setRoll(Math.toRadians(50)));
        } else if (ticks == 190) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "over_left.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        } else if (ticks == 195)
            server.execute(() -> overturned.discard());
        else if (ticks == 200)
            mc.stop();
    }

    /** The air defence console on a client-only command post, fed a made-up air picture and report. */
    private static void consoleScene(Minecraft mc) {
        if (ticks == 40)
            {
            // The command post is created in the client level only, with no server entity, and
            // placed at the player's position.
            consolePost = ModEntities.KAMAZ_KP.get().create(mc.level);
            consolePost.setPos(mc.player.getX(), mc.player.getY(), mc.player.getZ());
            mc.level.addEntity(consolePost);
            com.vallanor.client.AirDefenceConsoleScreen.preview(true);
            setScale(mc, 3);
        }
        // Ticks before 40 return here, because consolePost is only set at tick 40.
        if (consolePost == null)
            return;
        // Resend the air picture every ten ticks; the blips go away from tick 175 on.
        if (ticks % 10 == 0)
            {
            // The air picture is first sent at tick 40, before the screen opens at 50, because 40
            // is a multiple of ten. All positions are offsets from the post.
            float x = (float) consolePost.getX(), y = (float) consolePost.getY(), z = (float) consolePost.getZ();
            var units = java.util.List.of(
                    new com.vallanor.network.AirPicturePayload.Unit(9101, (byte) 1, x + 3, z + 48, 0, (short) 640, (short) 680, (byte) 1, (byte) 0, true, 400f, -1, -1),
                    new com.vallanor.network.AirPicturePayload.Unit(9102, (byte) 0, x + 9, z + 64, 0, (short) 4, (short) 4, (byte) 1, (byte) 0, false, 450f, -1, -1),
                    new com.vallanor.network.AirPicturePayload.Unit(9103, (byte) 1, x + 24, z + 150, 0, (short) 480, (short) 680, (byte) 2, (byte) 0, false, 400f, 502, 502),
                    new com.vallanor.network.AirPicturePayload.Unit(9104, (byte) 2, x - 30, z + 330, 0, (short) 252, (short) 252, (byte) 1, (byte) 1, false, 400f, -1, -1));
            // From tick 175 the blip list is empty, so the clear shot at 195 follows the empty
            // updates at 180 and 190.
            boolean clear = ticks >= 175;
            var tracks = clear ? java.util.List.<com.vallanor.network.AirPicturePayload.Blip>of()
                    : java.util.List.of(
                    new com.vallanor.network.AirPicturePayload.Blip(501, "geran2", x - 160, y + 110, z - 120, -45, 50, false, false),
                    new com.vallanor.network.AirPicturePayload.Blip(502, "geran2", x + 190, y + 90, z + 60, 90, 50, false, false),
                    new com.vallanor.network.AirPicturePayload.Blip(503, "orion", x + 80, y + 800, z - 220, -90, 40, true, false),
                    new com.vallanor.network.AirPicturePayload.Blip(504, "geran4", x - 260, y + 150, z + 140, -60, 120, false, false));
            // The picture is tied to the post's network id; the last two lists are empty.
            com.vallanor.client.ClientAirPicture.accept(new com.vallanor.network.AirPicturePayload(
                    consolePost.getId(), tracks, units,
                    java.util.List.of(new com.vallanor.network.AirPicturePayload.Radar(9201, false, x + 60, z - 40, 2000f, false)),
                    java.util.List.of(new com.vallanor.network.AirPicturePayload.Depot(9301, x - 70, z + 90, 30f, 14, 512)),
                    java.util.List.of(),
                    java.util.List.of()));
        }
        if (ticks == 50)
            {
            console = new com.vallanor.client.AirDefenceConsoleScreen(consolePost);
            mc.setScreen(console);
        }
        else if (ticks == 90)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_overview_s3.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 95)
            console.pick(9103, -1);
        else if (ticks == 115)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_unit_s3.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 120)
            console.pick(9103, 501);
        else if (ticks == 140)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_target_s3.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 145) {
            // Picks the unit again with -1 as the second argument and switches to scale 4 for the
            // shots at 170 and 195.
            console.pick(9103, -1);
            setScale(mc, 4);
        } else if (ticks == 170)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_unit_s4.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 195)
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_clear_s4.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        else if (ticks == 197) {
            setScale(mc, 3);
            // A filled report is previewed at scale 3 and shown. It is replaced at 232 by one with
            // all counts at zero, for the empty-report shot at 240.
            com.vallanor.network.AirDefenceReportPayload.preview(new com.vallanor.network.AirDefenceReportPayload(
                    consolePost.getId(), 41,
                    java.util.List.of(38, 17, 9, 2, 1, 0),
                    java.util.List.of(55, 21, 14, 3, 0, 1),
                    java.util.List.of(204, 88, 47, 11, 3, 2)));
            console.showReport(true);
        } else if (ticks == 215) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_report_s3.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            setScale(mc, 2);
        }
        else if (ticks == 232) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_report_s2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            com.vallanor.network.AirDefenceReportPayload.preview(new com.vallanor.network.AirDefenceReportPayload(
                    consolePost.getId(), 0, java.util.List.of(0, 0, 0, 0, 0, 0), java.util.List.of(0, 0, 0, 0, 0, 0), java.util.List.of(0, 0, 0, 0, 0, 0)));
        }
        else if (ticks == 240) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_report_empty_s2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            console.showReport(false);
            // The report is hidden and another unit picked; the radar, the economy tip and the
            // store follow every 6 to 8 ticks.
            console.pick(9104, -1);
        }
        else if (ticks == 248) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_skynex_s2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            console.pickRadar(9201);
        }
        else if (ticks == 256)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_radar_s2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            console.showEconomyTip(2);
        }
        else if (ticks == 262) {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_economy_tip_s2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
            console.showEconomyTip(-1);
            console.pickStore(9301);
        }
        else if (ticks == 270)
            {
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "console_store_s2.png", mc.getMainRenderTarget(),
                    msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
        }
        else if (ticks == 274)
            {
            // Preview mode is turned off, the gui scale set back to automatic, the screen closed
            // and the client stopped, all on the same tick.
            com.vallanor.client.AirDefenceConsoleScreen.preview(false);
            setScale(mc, 0);
            mc.setScreen(null);
            mc.stop();
        }
    }

    /** Logs the benchmark averages, skipping the first sample of each list, and starts the next phase. */
    private static void report(String label, int vehicles) {
        // The subList views skip the first sample of each list, so each list needs at least one
        // entry, since subList(1, 0) on an empty list throws. With exactly one sample, min and
        // average fall back to 0.
        java.util.List<Integer> fps = benchFps.subList(1, benchFps.size());
        java.util.List<Double> mspt = benchMspt.subList(1, benchMspt.size());
        com.vallanor.VallaNor.LOGGER.info("BENCH {}: {} vehicles, average {} FPS (min {}), server {} ms per tick",
                label, vehicles,
                String.format("%.1f", fps.stream().mapToInt(Integer::intValue).average().orElse(0)),
                fps.stream().mapToInt(Integer::intValue).min().orElse(0),
                String.format("%.2f", mspt.stream().mapToDouble(d -> d).average().orElse(0)));
        // The streams above have fully read the subList views before the lists are cleared, and
        // the next phase starts from empty lists.
        benchFps.clear();
        benchMspt.clear();
    }

    /** Searches outward from {@code from} for dry ground that stays within one block of height along {@code fwd}. */
    private static Vec3 flatSpot(ServerLevel level, Vec3 from, Vec3 fwd) {
        var types = net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        // Searches rings of radius 0, 6, ..., 156 with max(1, r) points each: the start point
        // first, then 6 points at radius 6, up to 156 points at 156, 2107 candidates in all.
        for (int r = 0; r <= 160; r += 6)
            for (int k = 0; k < Math.max(1, r); k++)
                {
                double a = Math.PI * 2 * k / Math.max(1, r);
                Vec3 c = from.add(Math.cos(a) * r, 0, Math.sin(a) * r);
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
                boolean dry = true;
                // Each candidate is checked over a 12 by 6 footprint, 7 steps of 2 along fwd times
                // 3 across at -3, 0 and +3, which is 21 columns. Once a column fails, the rest of
                // that step's across-samples still run, and then the along loop stops.
                for (int i = 0; i <= 12 && dry; i += 2)
                    for (int j = -3; j <= 3; j += 3)
                        {
                        Vec3 q = c.add(fwd.scale(i)).add(-fwd.z * j, 0, fwd.x * j);
                        int y = level.getHeight(types, (int) Math.floor(q.x), (int) Math.floor(q.z));
                        min = Math.min(min, y);
                        max = Math.max(max, y);
                        // no fluid underfoot and nothing like leaves above the ground
                        dry &= level.getFluidState(net.minecraft.core.BlockPos.containing(q.x, y - 1, q.z)).isEmpty()
                                && level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                                        (int) Math.floor(q.x), (int) Math.floor(q.z)) == y;
                    }
                // A candidate is accepted when every sampled column is dry and the heights differ
                // by at most one: heights 64 and 65 pass, 64 and 66 fail. With no match, the start
                // point is returned unchanged.
                if (dry && max - min <= 1) return c;
            }
        return from;
    }

    /**
     * Queues one server task. It dismounts the player and discards the recorded vehicle and drone
     * if they still exist. It then discards every ownerless Strela and Gepard, and every ownerless
     * flying munition, within 300 blocks of the player. sceneVehicle and sceneDrone are read when
     * the task runs.
     */
    private static void cleanUp(Minecraft mc) {
        var server = mc.getSingleplayerServer();
        java.util.UUID uuid = mc.player.getUUID();
        server.execute(() -> {
            var sp = server.getPlayerList().getPlayer(uuid);
            sp.stopRiding();
            for (java.util.UUID id : new java.util.UUID[]{sceneVehicle, sceneDrone})
                {
                net.minecraft.world.entity.Entity e = id == null ? null : sp.serverLevel().getEntity(id);
                if (e != null) e.discard();
            }
            // also sweep ownerless vehicles and flying munitions left nearby
            var area = sp.getBoundingBox().inflate(300);
            // owner() == null selects vehicles nobody owns; a scene vehicle that has an owner
            // stays unless it is sceneVehicle.
            sp.serverLevel().getEntitiesOfClass(Strela10Entity.class, area, s -> s.owner() == null).forEach(net.minecraft.world.entity.Entity::discard);
            sp.serverLevel().getEntitiesOfClass(com.vallanor.entity.GepardEntity.class, area, g -> g.owner() == null).forEach(net.minecraft.world.entity.Entity::discard);
            sp.serverLevel().getEntitiesOfClass(com.vallanor.entity.GuidedMunition.class, area, m -> m.ownerId() == null && m.isFlying()).forEach(net.minecraft.world.entity.Entity::discard);
        });
    }

    /** The scene's main vehicle and drone, removed by {@link #cleanUp}. */
    private static java.util.UUID sceneVehicle;
    /**
     * UUID of the scene's drone, written on the server thread by the setup tasks and read by
     * cleanUp's task.
     */
    private static java.util.UUID sceneDrone;

    /**
     * Client copy of the scene vehicle as a Strela within 16 blocks of the player. It is empty
     * when the vehicle is farther away, of another type, or not on the client.
     */
    private static java.util.Optional<Strela10Entity> strela(Minecraft mc) {
        return mc.level.getEntitiesOfClass(Strela10Entity.class, mc.player.getBoundingBox().inflate(16)).stream()
                .filter(s -> s.getUUID().equals(sceneVehicle)).findFirst();
    }

    /**
     * Saves the current frame as name plus .png and logs the result message.
     */
    private static void grab(Minecraft mc, String name) {
        net.minecraft.client.Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> com.vallanor.VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }

    /**
     * Writes the gui scale option and calls resizeDisplay, so the new scale applies and the open
     * screen is laid out again at once. 0 is the automatic scale in vanilla.
     */
    private static void setScale(Minecraft mc, int scale) {
        mc.options.guiScale().set(scale);
        mc.resizeDisplay();
    }

    /**
     * Opens the tablet on a geran2 mission plan built around the player's block, with both panels
     * on and no linked entity.
     */
    private static void open(Minecraft mc) {
        BlockPos p = mc.player.blockPosition();
        var plan = new com.vallanor.item.MissionPlan("geran2", java.util.Optional.of(p.offset(-60, 0, 40)),
                java.util.List.of(p.offset(-20, 0, -30), p.offset(40, 0, -50), p.offset(90, 0, -10)),
                java.util.Optional.of(p.offset(120, 0, 50)), 60, new com.vallanor.item.MissionPlan.Salvo(6, 10, 3));
        TabletScreen.setPanels(true, true);
        // Three client-side tracks are fed in before the screen opens, so the map has contacts on
        // its first frame.
        com.vallanor.mission.ClientTracks.accept(java.util.List.of(
                new com.vallanor.network.TrackPayload.Track(-1, "geran2", p.getX() + 30, p.getY() + 60, p.getZ() - 42, 250, (byte) 2, p.getX() + 120, p.getZ() + 50),
                new com.vallanor.network.TrackPayload.Track(-2, "geran2", p.getX() + 95, p.getY() + 40, p.getZ() + 25, 340, (byte) 3, p.getX() + 120, p.getZ() + 50),
                new com.vallanor.network.TrackPayload.Track(-3, "banderol", p.getX() - 40, p.getY() + 20, p.getZ() + 20, 200, (byte) 1, p.getX() + 120, p.getZ() + 50)));
        mc.setScreen(new TabletScreen(InteractionHand.MAIN_HAND, null, plan));
    }
}
