/*
 * Game tests for the command post: sitting at its console, what its air picture holds with and
 * without a raised radar, and the orders it passes on. Those orders are a Gepard's mode, a
 * designated target, and the radar and Skynex setting up or folding. Each test builds the post and
 * the other entities on the flat template, acts on them through the post's methods with a mock
 * player as commander, and checks the results at scheduled ticks or in succeedWhen. The radar and
 * launch helpers build the radar trucks and drones the tests share. Entities are discarded, and a
 * forced chunk released, only once a test's assertions pass.
 */
package com.vallanor.test;

import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.registry.ModEntities;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks the command post: sitting at its consoles, its air picture, and the
 * orders it gives its sites and kit.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class CommandPostTests {

    /**
     * The post sees two drones and designates the farther one, and its Gepard
     * engages that one rather than the nearer.
     */
    @GameTest(template = "flat", timeoutTicks = 300, batch = "commandPostDesignatesTarget", skyAccess = true)
    public static void commandPostDesignatesTarget(GameTestHelper helper) {
        // The post stands at (20,1,20) with yaw 0.
        CommandPostEntity post = ModEntities.KAMAZ_KP.get().create(helper.getLevel());
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 1, 20)));
        post.moveTo(at.x, at.y, at.z, 0, 0);
        helper.getLevel().addFreshEntity(post);
        Player commander = helper.makeMockPlayer(GameType.SURVIVAL);
        // The commander is moved to the post's own position before boarding.
        commander.moveTo(at.x, at.y, at.z);
        helper.assertTrue(post.boardConsole(commander), "could not sit at a console");
        // boardConsole reports success, and atConsole confirms the seat independently.
        helper.assertTrue(post.atConsole(commander), "not at a console");

        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        // The Gepard starts OFF, and the tick-5 block checks that the post can switch it to
        // HOSTILE remotely.
        gepard.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(gepard);

        // Both drones share one owner UUID, so they are on the same side.
        UUID enemy = UUID.randomUUID();
        // Both drones fly from z = 8 to z = 95. The Gepard is at x = 48, so the x = 58 path passes
        // about 10 blocks from it and the x = 14 path about 34 blocks.
        GuidedMunition near = launch(helper, new BlockPos(58, 1, 8), new BlockPos(58, 1, 95), enemy);
        GuidedMunition far = launch(helper, new BlockPos(14, 1, 8), new BlockPos(14, 1, 95), enemy);
        // The radar truck is placed and raised through the radar helper.
        RadarTruckEntity radar = radar(helper, new BlockPos(30, 1, 4));

        // Tick 5 runs the command checks in order: the site is under command, the mode is set,
        // both drones are seen, and the farther one is designated.
        helper.runAtTickTime(5, () -> {
            helper.assertTrue(post.sites(commander).contains(gepard), "the Gepard is not under the post's command");

            // Set a site's mode from the console.
            post.setSiteMode(commander, gepard.getId(), Strela10Entity.Mode.HOSTILE);
            helper.assertTrue(gepard.mode() == Strela10Entity.Mode.HOSTILE, "the mode did not change remotely");

            helper.assertTrue(post.airPicture(commander).contains(near) && post.airPicture(commander).contains(far),
                    "the post does not see both drones");
            post.designate(commander, gepard.getId(), far.getId());
            // Compares entity ids, not entity objects.
            helper.assertTrue(gepard.designated() == far.getId(), "the order did not reach the Gepard");
        });
        helper.succeedWhen(() -> {
            // The Gepard must be engaging the designated drone while the other drone is still
            // flying and nearer to it, so its choice follows the order and not distance.
            helper.assertTrue(gepard.currentTarget() == far,
                    "the Gepard is not engaging the designated drone");
            helper.assertTrue(near.isFlying() && near.distanceTo(gepard) < far.distanceTo(gepard),
                    "the other drone is not the nearer one");
            near.discard();
            far.discard();
            radar.discard();
        });
    }

    /**
     * Creates a MAN_TRML truck at the given template position and adds it to the level. Only after
     * adding it does the helper call setRadarUp(true).
     */
    static RadarTruckEntity radar(GameTestHelper helper, BlockPos at) {
        RadarTruckEntity radar = ModEntities.MAN_TRML.get().create(helper.getLevel());
        Vec3 p = Vec3.atBottomCenterOf(helper.absolutePos(at));
        radar.moveTo(p.x, p.y, p.z, 0, 0);
        helper.getLevel().addFreshEntity(radar);
        radar.setRadarUp(true);
        return radar;
    }

    /**
     * Same steps as the drone helper in AirburstTests, but with the start, the destination and the
     * owner UUID chosen by the caller.
     */
    private static GuidedMunition launch(GameTestHelper helper, BlockPos from, BlockPos to, UUID owner) {
        GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(from));
        drone.moveTo(start.x, start.y, start.z, 0, 0);
        helper.getLevel().addFreshEntity(drone);
        drone.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(to)), 20, owner);
        return drone;
    }

    /**
     * A right-click on the shelter's door sits the player at a console.
     */
    @GameTest(template = "flat", timeoutTicks = 60)
    public static void commandPostDoorSitsAtAConsole(GameTestHelper helper) {
        CommandPostEntity post = ModEntities.KAMAZ_KP.get().create(helper.getLevel());
        // Rotated to yaw -60, so hull-relative points differ from world-relative ones.
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(40, 2, 40)));
        post.moveTo(at.x, at.y, at.z, -60, 0);
        helper.getLevel().addFreshEntity(post);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // The post is rotated, so its hull maps to the world through it.
        Function<Vec3, Vec3> world = v -> post.position().add(post.onHull(v.x, v.y, v.z));

        helper.runAtTickTime(10, () -> {
            // The eye point is 5.6 blocks behind the hull origin at height 2, outside the shelter.
            Vec3 eye = world.apply(new Vec3(0, 2, -5.6));
            // Right at the chair, from a step outside.
            Vec3 chair = world.apply(new Vec3(-0.5, 2.0, -1.6875)).subtract(eye).normalize();
            // useAt reports whether the ray reached anything on the post.
            helper.assertTrue(post.useAt(player, eye, chair), "the click reached nothing");
            helper.assertTrue(post.atConsole(player), "a click on the shelter door did not sit the player at a console");
            // The player dismounts before the test succeeds.
            player.stopRiding();
            helper.succeed();
        });
    }

    /**
     * Without a radar up the post sees only its own side's drones; with one it
     * sees a drone 1500 blocks off and commands a Gepard 1200 blocks off.
     */
    @GameTest(template = "flat", timeoutTicks = 200, batch = "commandPostSeesThroughRadars", skyAccess = true)
    public static void commandPostSeesThroughItsRadars(GameTestHelper helper) {
        CommandPostEntity post = ModEntities.KAMAZ_KP.get().create(helper.getLevel());
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 1, 20)));
        post.moveTo(at.x, at.y, at.z, 0, 0);
        helper.getLevel().addFreshEntity(post);
        Player commander = helper.makeMockPlayer(GameType.SURVIVAL);

        // This drone starts at x = 1520, 1500 blocks along X from the post at x = 20, and is owned
        // by a random UUID of another side.
        GuidedMunition drone = launch(helper, new BlockPos(1520, 1, 20), new BlockPos(1520, 1, 900),
                UUID.randomUUID());
        // A drone of the commander's own side.
        GuidedMunition own = launch(helper, new BlockPos(40, 1, 40), new BlockPos(40, 1, 400),
                commander.getUUID());

        // Keep the distant Gepard's chunk loaded.
        ChunkPos far = new ChunkPos(
                helper.absolutePos(new BlockPos(1220, 1, 20)));
        // Forced loading keeps the Gepard at x = 1220 in a loaded chunk. It is switched off again
        // in the success block.
        helper.getLevel().setChunkForced(far.x, far.z, true);

        RadarTruckEntity[] radar = {null};
        GepardEntity[] gepard = {null};
        // The tick-20 checks run before any radar exists. Only then are the radar and the distant
        // Gepard added.
        helper.runAtTickTime(20, () -> {
            helper.assertTrue(post.airPicture(commander).contains(own),
                    "the post does not see its own side's drone");
            helper.assertFalse(post.airPicture(commander).contains(drone),
                    "the post sees someone else's drone with no radar up");
            radar[0] = radar(helper, new BlockPos(30, 1, 20));
            gepard[0] = ModEntities.GEPARD.get().create(helper.getLevel());
            Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1220, 1, 20)));
            // The Gepard's height comes from the MOTION_BLOCKING heightmap at its column, cast to
            // int, and is not taken from the template's y.
            gepard[0].moveTo(site.x, helper.getLevel().getHeight(
                    Heightmap.Types.MOTION_BLOCKING,
                    (int) site.x, (int) site.z), site.z, 0, 0);
            gepard[0].setMode(Strela10Entity.Mode.OFF);
            helper.getLevel().addFreshEntity(gepard[0]);
        });
        helper.succeedWhen(() -> {
            // Checked first, so the later assertions and the discard of radar[0] run only after
            // tick 20 has placed it.
            helper.assertTrue(radar[0] != null, "no radar yet");
            helper.assertTrue(post.airPicture(commander).contains(drone),
                    "the post does not see a drone 1500 blocks off through a radar");
            helper.assertTrue(post.sites(commander).contains(gepard[0]),
                    "a Gepard 1200 blocks off is not under the post's command");
            drone.discard();
            own.discard();
            gepard[0].discard();
            radar[0].discard();
            helper.getLevel().setChunkForced(far.x, far.z, false);
        });
    }

    /**
     * The console puts its kit down — radars up, the Skynex on its jacks —
     * and takes it back in.
     */
    @GameTest(template = "flat", timeoutTicks = 400, batch = "postDeploys")
    public static void consoleSetsUpAndFoldsRadarsAndTheSkynex(GameTestHelper helper) {
        // The radar truck and the Skynex start in their stowed state and are driven only through
        // the post's deploy calls.
        CommandPostEntity post = ModEntities.KAMAZ_KP.get().create(helper.getLevel());
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 1, 20)));
        post.moveTo(at.x, at.y, at.z, 0, 0);
        helper.getLevel().addFreshEntity(post);
        Player commander = helper.makeMockPlayer(GameType.SURVIVAL);

        RadarTruckEntity radar = ModEntities.MAN_TRML.get().create(helper.getLevel());
        Vec3 r = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(50, 1, 50)));
        radar.moveTo(r.x, r.y, r.z, 0, 0);
        helper.getLevel().addFreshEntity(radar);

        var skynex = ModEntities.SKYNEX.get().create(helper.getLevel());
        Vec3 k = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(50, 1, 20)));
        skynex.moveTo(k.x, k.y, k.z, 0, 0);
        helper.getLevel().addFreshEntity(skynex);

        helper.runAtTickTime(20, () -> {
            // true sets the kit up. The radar must report RAISING in the same tick.
            post.deploy(commander, radar.getId(), true);
            post.deploy(commander, skynex.getId(), true);
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.RAISING,
                    "the radar is not rising: " + radar.stance());
        });
        // After 180 ticks both must be fully set up, and then both are ordered back in.
        helper.runAtTickTime(200, () -> {
            helper.assertTrue(radar.radarUp(), "the radar's antenna is not up: " + radar.stance());
            helper.assertTrue(skynex.deployed(), "the Skynex is not on its jacks: " + skynex.stance());
            post.deploy(commander, radar.getId(), false);
            post.deploy(commander, skynex.getId(), false);
        });
        // After another 180 ticks both must be stowed again, within the 400-tick timeout.
        helper.runAtTickTime(380, () -> {
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.STOWED,
                    "the radar did not fold: " + radar.stance());
            helper.assertTrue(skynex.stance() == SkynexEntity.Stance.STOWED,
                    "the Skynex is not back on its wheels: " + skynex.stance());
            helper.succeed();
        });
    }
}
