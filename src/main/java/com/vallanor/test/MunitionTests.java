/*
 * GameTest cases for guided munitions, launch ramps, carrier drones and air defence vehicles, each
 * built on the "flat" template with entities placed at positions relative to the test structure.
 * Most tests create an entity from ModEntities, moveTo a bottom-centred block, addFreshEntity,
 * then launch or drive it and check it through runAtTickTime checkpoints, onEachTick trackers and
 * a succeedWhen condition the framework retries each tick until it holds or the timeout runs out.
 * Values read across ticks live in one-element arrays so lambdas can update them. The helpers
 * launch and hitsTarget pair up: one aims a munition from START at TARGET, the other passes once
 * it detonates near TARGET.
 */
package com.vallanor.test;

import com.vallanor.entity.AirDefence;
import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.Ballistics;
import com.vallanor.entity.BanderolEntity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.LaunchRampEntity;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.StrelaMissileEntity;
import com.vallanor.mission.SalvoScheduler;
import com.vallanor.registry.ModEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The holder annotation registers these tests under the mod namespace, and turning the template
 * prefix off lets each test name the shared "flat" template directly instead of a name built from
 * the class.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class MunitionTests {

    /**
     * START and TARGET are relative to the test structure and are converted with absolutePos
     * before use; they differ by 52 blocks in both x and z, so a straight flight between them
     * covers about 73.5 blocks.
     */
    private static final BlockPos START = new BlockPos(4, 1, 4);
    private static final BlockPos TARGET = new BlockPos(56, 1, 56);
    private static final double NEAR_PASS = 6.0;

    /** A detonation at the target counts as a hit within this many blocks. */
    private static final double STRIKE_RADIUS = 4.0;

    /**
     * Timeouts are counted in game ticks, twenty to a second, so 600 gives the drone thirty
     * seconds to fly from START to TARGET and detonate.
     */
    @GameTest(template = "flat", timeoutTicks = 600)
    public static void geran2HitsTarget(GameTestHelper helper) {
        GuidedMunition munition = ModEntities.GERAN2.get().create(helper.getLevel());
        // launch places the munition at START and sends it at TARGET; hitsTarget then adds the
        // tracking and the success condition, so it must come after the entity exists in the
        // level.
        launch(helper, munition);
        hitsTarget(helper, munition);
    }

    @GameTest(template = "flat", timeoutTicks = 400)
    public static void banderolHitsTarget(GameTestHelper helper) {
        // Same course as the GERAN2 case but with a 400-tick limit, twenty seconds, for the
        // BANDEROL type.
        GuidedMunition munition = ModEntities.BANDEROL.get().create(helper.getLevel());
        launch(helper, munition);
        hitsTarget(helper, munition);
    }

    @GameTest(template = "flat", timeoutTicks = 600)
    public static void geran2SpiralsDownWithoutWing(GameTestHelper helper) {
        GuidedMunition munition = ModEntities.GERAN2.get().create(helper.getLevel());
        launch(helper, munition);

        // A latch: once the state has been FALLING on any tick it stays true, because by the time
        // succeedWhen passes the munition is DETONATED or removed and no longer reports FALLING.
        boolean[] fell = {false};
        // Fifty ticks in, part index 4 takes 100 generic damage. Both assertions sit in the same
        // runnable, so the test requires the switch to FALLING to happen inside that hurt call,
        // not on a later tick.
        helper.runAfterDelay(50, () -> {
            helper.assertTrue(munition.isFlying(), "should be flying before the wing is hit");
            munition.getParts()[4].hurt(helper.getLevel().damageSources().generic(), 100f);
            helper.assertTrue(munition.getState() == GuidedMunition.State.FALLING,
                    "losing a wing should make it fall");
        });
        // Runs every tick, before and after the damage, so a FALLING state seen on any single tick
        // is recorded.
        helper.onEachTick(() -> fell[0] |= munition.getState() == GuidedMunition.State.FALLING);

        // Passes only when the munition both went through FALLING and has since detonated or been
        // removed; a drone that struck its target without falling fails on the latch.
        helper.succeedWhen(() -> {
            helper.assertTrue(fell[0], "never fell");
            helper.assertTrue(munition.getState() == GuidedMunition.State.DETONATED || munition.isRemoved(),
                    "has not crashed yet");
        });
    }

    @GameTest(template = "flat", timeoutTicks = 700)
    public static void geran2FliesRouteThenHitsTarget(GameTestHelper helper) {
        GuidedMunition munition = ModEntities.GERAN2.get().create(helper.getLevel());
        // The drone is placed by hand here instead of through launch because this test needs the
        // overload of launch that takes a waypoint list and a numeric argument.
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        munition.moveTo(start.x, start.y, start.z, 0, 0);
        helper.getLevel().addFreshEntity(munition);

        // A waypoint well off the straight line: a drone that was ignoring
        // its waypoints would still hit the target, so only flying over this
        // point on the way in proves the route is followed.
        Vec3 waypoint = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(56, 1, 8)));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Arguments are the waypoint list, the target, a numeric value of 20 and the owner's UUID,
        // taken from a mock survival player so the drone has an owner.
        munition.launch(java.util.List.of(waypoint),
                Vec3.atBottomCenterOf(helper.absolutePos(TARGET)), 20, player.getUUID());

        // Smallest horizontal distance between drone and waypoint seen so far, starting at
        // Double.MAX_VALUE so the first flying tick always replaces it.
        double[] closest = {Double.MAX_VALUE};
        helper.onEachTick(() -> {
            // Only flying ticks count, so the spot where the drone sits before launch cannot lower
            // the minimum.
            if (munition.isFlying())
                closest[0] = Math.min(closest[0],
                        Math.hypot(munition.getX() - waypoint.x, munition.getZ() - waypoint.z));
        });
        // hitsTarget supplies the success condition; the extra onEachTick below adds a second
        // requirement that it cannot express.
        hitsTarget(helper, munition);
        // Registered after hitsTarget. On every tick the drone is DETONATED it requires the
        // closest approach to have been under 10 blocks; a drone flying straight from START would
        // stay far from (56, 1, 8), well over 10 blocks, and fail here.
        helper.onEachTick(() -> {
            if (munition.getState() == GuidedMunition.State.DETONATED)
                helper.assertTrue(closest[0] < 10,
                        "never passed the waypoint (closest " + (int) closest[0] + ")");
        });
    }

    @GameTest(template = "flat", timeoutTicks = 700)
    public static void geran2DivesIntoTheGroundUnderATargetGone(GameTestHelper helper) {
        GuidedMunition munition = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        munition.moveTo(start.x, start.y, start.z, 0, 0);
        helper.getLevel().addFreshEntity(munition);

        // The target point is twelve blocks above the ground; the drone must
        // still come down and detonate close to the spot beneath it.
        Vec3 target = Vec3.atBottomCenterOf(helper.absolutePos(TARGET)).add(0, 12, 0);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // An empty waypoint list means the drone heads for the raised target point directly;
        // hitsTarget measures the miss horizontally, so the twelve-block height does not count
        // against it.
        munition.launch(java.util.List.of(), target, 30, player.getUUID());

        hitsTarget(helper, munition);
    }

    /**
     * Run in its own batch with sky access so the long ground run and climb-out do not share the
     * world with other tests.
     */
    @GameTest(template = "flat", timeoutTicks = 260, batch = "orionTakesOff", skyAccess = true)
    public static void orionTakesOffFromAField(GameTestHelper helper) {
        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());
        // The site is one block higher than START, at y 2 relative, which the other vehicle tests
        // also use as standing height.
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        // A unit vector along the field's diagonal. Moving both x and z by the same amount gives
        // about (0.707, 0, 0.707).
        Vec3 along = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(92, 2, 92)))
                .subtract(site).normalize();
        // Yaw from a heading as atan2(-x, z) in degrees; for the diagonal above that is
        // atan2(-0.707, 0.707) = -45, facing it down the field.
        orion.moveTo(site.x, site.y, site.z, (float) Math.toDegrees(Math.atan2(-along.x, along.z)), 0);
        helper.getLevel().addFreshEntity(orion);
        // Ground height is the spawn height, so later checks measure altitude as getY minus this
        // value.
        double ground = site.y;

        // Launched from the ground, facing down the field.
        helper.runAtTickTime(5, () -> orion.launch(java.util.List.of(),
                site.add(along.scale(3000)), 60, java.util.UUID.randomUUID()));

        // Early in the run it is on the ground, rolling slowly.
        helper.runAtTickTime(45, () -> {
            // At tick 45, forty ticks after launch, it must still be TAKEOFF, within 0.6 of the
            // ground and between 3 and 15 blocks along the field.
            helper.assertTrue(orion.getState() == GuidedMunition.State.TAKEOFF, "not on its run: " + orion.getState());
            helper.assertTrue(orion.getY() - ground < 0.6,
                    "off the ground already, " + (orion.getY() - ground) + " up");
            // Distance travelled along the run, as the projection of its offset from the site onto
            // the field direction.
            double run = orion.position().subtract(site).dot(along);
            helper.assertTrue(run > 3 && run < 15, "not running along the field slowly: " + run);
        });
        // Still on the ground four seconds in.
        helper.runAtTickTime(85, () -> {
            // Tick 85: still TAKEOFF and still under 0.6 up, so it may not lift off within its
            // first eighty ticks of running.
            helper.assertTrue(orion.getState() == GuidedMunition.State.TAKEOFF, "not on its run: " + orion.getState());
            helper.assertTrue(orion.getY() - ground < 0.6,
                    "off the ground already four seconds in, " + (orion.getY() - ground) + " up");
        });
        // Skips the ticks up to launch, when the state is not yet TAKEOFF, and every TAKEOFF tick.
        // The first tick that finds it out of TAKEOFF must already find it in LAUNCH, more than 7
        // blocks up and over 60 blocks down the field.
        helper.onEachTick(() -> {
            if (helper.getTick() <= 5
                    || orion.getState() == GuidedMunition.State.TAKEOFF) return;
            helper.assertTrue(orion.getState() == GuidedMunition.State.LAUNCH,
                    "not climbing out: " + orion.getState());
            helper.assertTrue(orion.getY() - ground > 7,
                    "off its run only " + (orion.getY() - ground) + " up");
            double run = orion.position().subtract(site).dot(along);
            helper.assertTrue(run > 60, "off the ground and up after a run of only "
                    + Math.round(run) + " blocks");
            // Discarded before succeeding so the climbing Orion does not fly on over other tests.
            orion.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 60)
    public static void orionWillNotRunIntoAWall(GameTestHelper helper) {
        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());
        // Both points share x, so the heading is straight along +z and the yaw works out to 0.
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 2, 10)));
        Vec3 along = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 2, 60)))
                .subtract(site).normalize();
        orion.moveTo(site.x, site.y, site.z, (float) Math.toDegrees(Math.atan2(-along.x, along.z)), 0);
        // The wall spans x 27 to 33 and y 2 to 3 at z 30: two blocks high, seven wide, centred on
        // the Orion's line at x 30.
        helper.getLevel().addFreshEntity(orion);
        // A two-block-high wall across its heading, twenty blocks ahead.
        for (int x = 27; x <= 33; x++)
            for (int y = 2; y <= 3; y++)
                helper.setBlock(new BlockPos(x, y, 30), Blocks.STONE);

        helper.runAtTickTime(5, () -> orion.launch(java.util.List.of(),
                site.add(along.scale(3000)), 60, java.util.UUID.randomUUID()));

        // It must not start a ground run toward the wall.
        helper.runAtTickTime(12, () -> helper.assertTrue(orion.getState() != GuidedMunition.State.TAKEOFF,
                "set off on a run into the wall"));
        // A little later it is flying and climbing over the wall.
        helper.runAtTickTime(40, () -> {
            // By tick 40 it must be flying, not FALLING, and more than three blocks above the
            // site, which clears the two-block wall.
            helper.assertTrue(orion.isFlying() && orion.getState() != GuidedMunition.State.FALLING,
                    "not up and away: " + orion.getState());
            helper.assertTrue(orion.getY() > site.y + 3,
                    "not climbing over the wall: " + (orion.getY() - site.y));
            orion.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 80)
    public static void geran5LeavesARamp(GameTestHelper helper) {
        LaunchRampEntity ramp = ModEntities.LAUNCH_RAMP.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(10, 1, 10)));
        // Yaw -45 matches the heading that launch toward site plus (400, 0, 400) will ask for.
        ramp.moveTo(site.x, site.y, site.z, -45, 0);
        helper.getLevel().addFreshEntity(ramp);

        // loadNew returns whether a munition was loaded; the loaded GERAN5 then sits on the ramp
        // as its first passenger.
        helper.assertTrue(ramp.loadNew(MunitionTypes.GERAN5), "the ramp took no Geran-5");
        GuidedMunition drone = (GuidedMunition) ramp.getFirstPassenger();
        // MunitionTypes.of maps the entity back to its munition type, so this checks both that
        // something was loaded and that it is the type asked for.
        helper.assertTrue(drone != null && MunitionTypes.of(drone) == MunitionTypes.GERAN5, "no Geran-5 on the ramp");

        helper.runAtTickTime(5, () -> drone.launch(java.util.List.of(),
                site.add(400, 0, 400), 40, java.util.UUID.randomUUID()));
        // Fifteen ticks after launch the drone must have left the ramp and be flying more than two
        // blocks above the site.
        helper.runAtTickTime(20, () -> {
            helper.assertFalse(drone.isPassenger(), "still on the rail");
            helper.assertTrue(drone.isFlying() && drone.getY() > site.y + 2,
                    "not off the rail and climbing: " + drone.getState());
            drone.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 60, batch = "orionCarriesRun", skyAccess = true)
    public static void orionKeepsItsBanderolsOnItsRun(GameTestHelper helper) {
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 2, 4)));
        Vec3 along = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(92, 2, 92)))
                .subtract(site).normalize();
        // Same site and diagonal heading as the takeoff test, so the run is on open ground.
        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());
        orion.moveTo(site.x, site.y, site.z, (float) Math.toDegrees(Math.atan2(-along.x, along.z)), 0);
        helper.getLevel().addFreshEntity(orion);

        // Two Banderols and no more: a third one does not go on.
        helper.assertTrue(orion.hangBanderol() && orion.hangBanderol(), "two Banderols did not go on");
        // hangBanderol reports whether one was hung; the third call must return false once two are
        // on.
        helper.assertFalse(orion.hangBanderol(), "a third Banderol went on");
        helper.assertTrue(orion.carriedCount() == 2,
                "the Orion carries " + orion.carriedCount() + " Banderols, not two");

        // The numeric launch argument is 120 here, against 60 in the bare takeoff test.
        helper.runAtTickTime(5, () -> orion.launch(java.util.List.of(),
                site.add(along.scale(3000)), 120, java.util.UUID.randomUUID()));
        // Still on its ground run: it keeps both and lets none go.
        helper.runAtTickTime(40, () -> {
            // Tick 40 falls inside the ground run measured in the takeoff test, which required
            // TAKEOFF at tick 45.
            helper.assertTrue(orion.getState() == GuidedMunition.State.TAKEOFF,
                    "not on its run: " + orion.getState());
            helper.assertTrue(orion.carriedCount() == 2, "lost a Banderol on the ground");
            // release returns false while the carrier is still on its ground run, and the count
            // stays at two.
            helper.assertFalse(orion.release(site.add(along.scale(60))),
                    "it let one go on its run along the ground");
            orion.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 400, batch = "orionCarries", skyAccess = true)
    public static void orionLetsItsBanderolGo(GameTestHelper helper) {
        // The Orion starts 38 blocks above floor level, so it is in the air from the start and
        // does not need a ground run.
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 40, 8)));
        Vec3 floor = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 2, 8)));
        Vec3 along = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(88, 40, 88)))
                .subtract(site).normalize();
        // The strike point is on the floor, 60 blocks along the diagonal from beneath the start.
        Vec3 target = floor.add(along.scale(60));

        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());
        orion.moveTo(site.x, site.y, site.z, (float) Math.toDegrees(Math.atan2(-along.x, along.z)), 0);
        helper.getLevel().addFreshEntity(orion);
        helper.assertTrue(orion.hangBanderol() && orion.hangBanderol(), "two Banderols did not go on");
        orion.launch(java.util.List.of(), site.add(along.scale(3000)), 120, java.util.UUID.randomUUID());

        // Holds the Banderol once released; null means none has been let go yet, and the release
        // tracker below uses that as its once-only guard.
        GuidedMunition[] banderol = {null};
        Vec3[] last = {null};
        // Records where the Banderol is on each tick until it detonates or is removed, so the miss
        // is measured from its last live position and not from wherever the entity ends up
        // afterwards.
        helper.onEachTick(() -> {
            if (banderol[0] != null && banderol[0].getState() != GuidedMunition.State.DETONATED
                    && !banderol[0].isRemoved()) last[0] = banderol[0].position();
        });
        // Fires once: after tick 15, with the Orion flying and out of TAKEOFF, it takes the
        // carried Banderol, releases it at the strike point and checks that it flies on its own
        // while the Orion keeps the other one.
        helper.onEachTick(() -> {
            // Once it is flying and off its run.
            if (banderol[0] != null || helper.getTick() <= 15
                    || !orion.isFlying() || orion.getState() == GuidedMunition.State.TAKEOFF) return;
            // carried() is read before release because after release that Banderol is no longer
            // the carried one.
            banderol[0] = orion.carried();
            helper.assertTrue(banderol[0] instanceof BanderolEntity, "the Orion carries no Banderol");
            helper.assertTrue(orion.release(target), "the Orion would not let it go");
            helper.assertTrue(!banderol[0].isPassenger() && banderol[0].isFlying(),
                    "the Banderol is not flying on its own");
            // Only the one let go leaves it.
            helper.assertTrue(orion.carriedCount() == 1, "the other Banderol went too, or fell off");
        });

        // The long failure message reports height and distance along the course for both aircraft,
        // so a timeout shows where each one got to.
        helper.succeedWhen(() -> {
            helper.assertTrue(banderol[0] != null
                            && (banderol[0].getState() == GuidedMunition.State.DETONATED || banderol[0].isRemoved()),
                    "has not struck yet: Orion " + orion.getState() + " "
                            + Math.round(orion.getY() - floor.y) + " up, "
                            + Math.round(orion.position().subtract(floor).dot(along)) + " along; Banderol "
                            + (banderol[0] == null ? "not let go"
                            : banderol[0].getState() + " " + Math.round(banderol[0].getY() - floor.y) + " up, "
                            + Math.round(banderol[0].position().subtract(floor).dot(along)) + " along"));
            // Horizontal miss from the last live position; a strike within 6 blocks passes, a
            // looser bound than STRIKE_RADIUS.
            double miss = Math.hypot(last[0].x - target.x, last[0].z - target.z);
            helper.assertTrue(miss < 6.0,
                    "struck " + (int) miss + " blocks from the spot");
            orion.discard();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 120, batch = "orionDrops", skyAccess = true)
    public static void banderolDropsClearBeforeItsEngineLights(GameTestHelper helper) {
        // Released sixty blocks up, so the drop has room to be seen.
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 60, 8)));
        // Same diagonal as the other carrier tests, sixty blocks up.
        Vec3 along = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(88, 60, 88)))
                .subtract(site).normalize();

        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());
        orion.moveTo(site.x, site.y, site.z, (float) Math.toDegrees(Math.atan2(-along.x, along.z)), 0);
        helper.getLevel().addFreshEntity(orion);
        // A single Banderol, so the one read with carried() is the only one.
        helper.assertTrue(orion.hangBanderol(), "no Banderol went on");
        orion.launch(java.util.List.of(), site.add(along.scale(3000)), 120, java.util.UUID.randomUUID());

        GuidedMunition[] banderol = {null};
        // Height of the Banderol and the tick at the moment of release, used by the checks that
        // follow.
        double[] at = {0, 0};
        // Same once-only release condition as in the strike test. The aim point is 2000 blocks
        // ahead and 58 blocks below a site that sits 60 up, which puts it at y 2, the test's
        // standing height.
        helper.onEachTick(() -> {
            if (banderol[0] != null || helper.getTick() <= 15
                    || !orion.isFlying() || orion.getState() == GuidedMunition.State.TAKEOFF) return;
            banderol[0] = orion.carried();
            at[0] = banderol[0].getY();
            at[1] = helper.getTick();
            // Aimed far ahead, down at the ground.
            helper.assertTrue(orion.release(site.add(along.scale(2000)).subtract(0, 58, 0)),
                    "the Orion would not let it go");
        });

        // Some time after the release its engine has lit and it flies on.
        helper.succeedWhen(() -> {
            // since is counted from the tick recorded at release, so the checks below judge the
            // time after release, not after test start.
            helper.assertTrue(banderol[0] != null, "not let go yet");
            double since = helper.getTick() - at[1];
            helper.assertTrue(since > 33.0,
                    "only " + since + " ticks since it was let go");
            // More than 33 ticks after release the Banderol must have left its drop and be
            // cruising or diving with its engine on.
            helper.assertTrue(banderol[0].getState() == GuidedMunition.State.CRUISE
                            || banderol[0].getState() == GuidedMunition.State.DIVE,
                    "its engine did not light: " + banderol[0].getState());
            helper.assertTrue(banderol[0].engineRunning(), "flying on with its engine cold");
            banderol[0].discard();
            orion.discard();
        });

        // Shortly after the release it is still dropping with its engine off,
        // its nose coming down.
        helper.runAtTickTime(30, () -> {
            // Tick 30 sits between the earliest release, tick 16, and the 33-tick mark used above;
            // at this point the Banderol must be in DROP with its engine off.
            helper.assertTrue(banderol[0] != null && banderol[0].getState() == GuidedMunition.State.DROP,
                    "not falling clear: " + (banderol[0] == null ? "not let go" : banderol[0].getState()));
            helper.assertFalse(banderol[0].engineRunning(), "its engine lit at once");
            // It must have dropped more than half a block below its release height.
            helper.assertTrue(banderol[0].getY() < at[0] - 0.5,
                    "it is not falling: " + (banderol[0].getY() - at[0]));
            // A positive pitch means the nose points below the horizon, so over 2 degrees shows it
            // tipping down.
            helper.assertTrue(banderol[0].getXRot() > 2,
                    "its nose is not going down: " + banderol[0].getXRot());
        });
    }

    @GameTest(template = "flat", timeoutTicks = 200, batch = "droneCourse", skyAccess = true)
    public static void droneTakesTheCourseLaidOnItsMap(GameTestHelper helper) {
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 60, 8)));
        Vec3 along = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(88, 60, 88)))
                .subtract(site).normalize();
        // The horizontal perpendicular to along, rotated a quarter turn: for (0.707, 0, 0.707) it
        // is (-0.707, 0, 0.707).
        Vec3 aside = new Vec3(-along.z, 0, along.x);

        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());
        orion.moveTo(site.x, site.y, site.z, (float) Math.toDegrees(Math.atan2(-along.x, along.z)), 0);
        helper.getLevel().addFreshEntity(orion);
        // launchAloft starts it flying from where it is, with no ground run; the first course is
        // straight down the diagonal.
        orion.launchAloft(java.util.List.of(), site.add(along.scale(3000)), 120, java.util.UUID.randomUUID());

        // Rerouted while on its way: a waypoint off to the side of its line,
        // then a new target.
        Vec3 waypoint = site.add(aside.scale(1500));
        // The new target lies 1500 blocks to the side and 1500 ahead, so the new waypoint is well
        // off the first line and needs a real turn.
        Vec3 loiter = site.add(aside.scale(1500)).add(along.scale(1500));
        helper.runAtTickTime(10, () -> {
            // reroute returns whether the new course was taken; target() must then return the new
            // point to within 1e-6.
            helper.assertTrue(orion.reroute(java.util.List.of(waypoint), loiter),
                    "it would not take the new course");
            helper.assertTrue(orion.target().distanceTo(loiter) < 1e-6,
                    "its target is not the new one");
        });
        // By now it has turned toward the new waypoint.
        helper.runAtTickTime(150, () -> {
            // Both vectors are flattened to the horizontal before normalising, so climbing or
            // sinking does not change the comparison.
            Vec3 heading = orion.getDeltaMovement().multiply(1, 0, 1).normalize();
            Vec3 toWaypoint = waypoint.subtract(orion.position()).multiply(1, 0, 1).normalize();
            // A dot product above 0.95 between unit vectors means they are within about 18
            // degrees.
            helper.assertTrue(heading.dot(toWaypoint) > 0.95,
                    "not heading for the new waypoint: " + heading + " vs " + toWaypoint);
            orion.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 400, batch = "shotApart")
    public static void onlyAGeranShotApartFliesToPieces(GameTestHelper helper) {
        // One drone that strikes the ground, and twelve shot in the air.
        GuidedMunition struck = launch(helper, ModEntities.GERAN2.get().create(helper.getLevel()));
        // Filled at tick 40 and read by the tick-45 intercept call and the success check.
        List<GuidedMunition> shot = new ArrayList<>();
        helper.runAtTickTime(40, () -> {
            for (int i = 0; i < 12; i++) {
                // Each is launched by the helper from START and then moved up.
                GuidedMunition m = launch(helper, ModEntities.GERAN2.get().create(helper.getLevel()));
                // Moved 30 blocks up and spaced 3 blocks apart in x, from 0 to 33, so the twelve
                // start apart from each other and well above the ground.
                m.setPos(m.getX() + i * 3, m.getY() + 30, m.getZ());
                // Velocity is overwritten to a slow push along +z.
                m.setDeltaMovement(0, 0, 1);
                shot.add(m);
            }
        });
        // intercept is called on all twelve at once, five ticks after they were placed.
        helper.runAtTickTime(45, () -> shot.forEach(GuidedMunition::intercept));

        helper.succeedWhen(() -> {
            // The one left alone must detonate by striking and must not report shotApart.
            helper.assertTrue(struck.getState() == GuidedMunition.State.DETONATED, "has not struck yet");
            helper.assertFalse(struck.shotApart(), "struck the ground and flew to pieces");
            // Each intercepted drone is sorted as either shot apart in the air, counted here, or
            // FALLING, counted below; success needs at least one shot apart and every one of the
            // twelve in one of the two groups.
            long apart = shot.stream().filter(m -> m.getState() == GuidedMunition.State.DETONATED && m.shotApart()).count();
            long fell = shot.stream().filter(m -> m.getState() == GuidedMunition.State.FALLING).count();
            // Every one shot either went off in the air or fell.
            helper.assertTrue(apart > 0, "none shot apart in the air");
            helper.assertTrue(apart + fell == shot.size(), "shot ones neither went off in the air nor fell");
            // The twelve are discarded on success; the struck one has already detonated.
            shot.forEach(Entity::discard);
        });
    }

    @GameTest(template = "flat", timeoutTicks = 100, batch = "banderolHeight", skyAccess = true)
    public static void banderolFliesAtTheHeightSet(GameTestHelper helper) {
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 60, 8)));
        Vec3 along = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(88, 60, 88)))
                .subtract(site).normalize();

        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());
        orion.moveTo(site.x, site.y, site.z, (float) Math.toDegrees(Math.atan2(-along.x, along.z)), 0);
        helper.getLevel().addFreshEntity(orion);
        // Two Banderols are hung so the two release calls below each have one to let go.
        helper.assertTrue(orion.hangBanderol() && orion.hangBanderol(), "two Banderols did not go on");
        orion.launchAloft(java.util.List.of(), site.add(along.scale(3000)),
                120, java.util.UUID.randomUUID());

        // One released with a height of 85 set, one without: the second
        // keeps its type's own cruise height.
        helper.runAtTickTime(10, () -> {
            // The Banderol read here is the one the next release lets go, so its cruiseAltitude
            // can be checked against the 85 passed to that release.
            GuidedMunition high = orion.carried();
            helper.assertTrue(orion.release(site.add(along.scale(2000)), 85), "the first would not go");
            helper.assertTrue(high.cruiseAltitude() == 85, "it flies at " + high.cruiseAltitude() + ", not the 85 set");
            // Read again after the first release to get the remaining one.
            GuidedMunition own = orion.carried();
            helper.assertTrue(orion.release(site.add(along.scale(2000))), "the second would not go");
            // Without a height argument the cruise altitude must equal spec().cruiseHeight() for
            // its type.
            helper.assertTrue(own.cruiseAltitude() == own.spec().cruiseHeight(),
                    "one let go without a height flies at " + own.cruiseAltitude());
            high.discard();
            own.discard();
            orion.discard();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 20)
    public static void mq9TakesNoBanderols(GameTestHelper helper) {
        // MQ9 entities are OrionEntity instances too, so the same hangBanderol call applies, but
        // it must return false for this type.
        OrionEntity mq9 = ModEntities.MQ9.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 2, 20)));
        mq9.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(mq9);
        helper.assertFalse(mq9.hangBanderol(), "a Banderol went on an MQ-9");
        mq9.discard();
        helper.succeed();
    }

    @GameTest(template = "flat", timeoutTicks = 200)
    public static void salvoLaunchesOnSchedule(GameTestHelper helper) {
        // Game time at test setup; launch times are absolute game times counted from it.
        long now = helper.getLevel().getGameTime();
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(START));
        Vec3 target = Vec3.atBottomCenterOf(helper.absolutePos(TARGET));
        // A fresh owner UUID tags this salvo's drones so the scans below find only them.
        java.util.UUID owner = java.util.UUID.randomUUID();

        // Three GERAN2 launches scheduled 20, 40 and 60 ticks after setup, from points 2 blocks
        // apart in x, all at TARGET. At test tick 15 none is due and at tick 30 only the first.
        for (int i = 0; i < 3; i++)
            SalvoScheduler.schedule(new SalvoScheduler.Launch(helper.getLevel().dimension(),
                    now + 20 + i * 20L, owner, MunitionTypes.GERAN2,
                    null, site.add(i * 2, 0, 0), 0f,
                    java.util.List.of(), target, 20));

        // Set of drone UUIDs seen out of IDLE; a Set so that a drone found on many ticks is
        // counted once.
        Set<UUID> launched = new HashSet<>();
        // Scans a box 200 blocks around the structure origin each tick for this owner's munitions
        // that have left IDLE.
        helper.onEachTick(() -> helper.getLevel()
                .getEntitiesOfClass(GuidedMunition.class,
                        new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(200),
                        m -> m.getState() != GuidedMunition.State.IDLE && owner.equals(m.ownerId()))
                .forEach(m -> launched.add(m.getUUID())));
        // Counted by who it was: a drone seen on many ticks is still one launch.
        IntSupplier flying = launched::size;

        // No launch may happen before its time.
        helper.runAtTickTime(15, () -> helper.assertTrue(flying.getAsInt() == 0, "launched before the start delay"));
        helper.runAtTickTime(30, () -> helper.assertTrue(flying.getAsInt() == 1, "expected 1 launched after 1.5 s"));
        // On success all this owner's munitions in the box are discarded, whatever their state.
        helper.succeedWhen(() -> {
            helper.assertTrue(flying.getAsInt() == 3, "expected all 3 launched");
            helper.getLevel()
                    .getEntitiesOfClass(GuidedMunition.class,
                            new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(200),
                            m -> owner.equals(m.ownerId()))
                    .forEach(Entity::discard);
        });
    }

    @GameTest(template = "flat", timeoutTicks = 500, batch = "strelaShootsDownGeran2", skyAccess = true)
    public static void strelaShootsDownGeran2(GameTestHelper helper) {
        // Drone launched at ground height toward (90, 1, 90), a line that passes over the Strela
        // at (48, 1, 48); mustDown is true.
        strelaShootsDown(helper, ModEntities.GERAN2.get().create(helper.getLevel()),
                0, new BlockPos(90, 1, 90), true);
    }

    @GameTest(template = "flat", timeoutTicks = 500, batch = "strelaShootsDownGeran4", skyAccess = true)
    public static void strelaShootsDownGeran4(GameTestHelper helper) {
        // Same setup as the GERAN2 case, for GERAN4.
        strelaShootsDown(helper, ModEntities.GERAN4.get().create(helper.getLevel()),
                0, new BlockPos(90, 1, 90), true);
    }

    /** Launched seventy blocks up toward a far target; it only has to be fired on. */
    @GameTest(template = "flat", timeoutTicks = 500, batch = "strelaShootsDownGeran5", skyAccess = true)
    public static void strelaShootsDownGeran5(GameTestHelper helper) {
        // Starts 70 blocks up toward a target at (600, 1, 600) with mustDown false, so passing
        // needs only that the Strela fired.
        strelaShootsDown(helper, ModEntities.GERAN5.get().create(helper.getLevel()),
                70, new BlockPos(600, 1, 600), false);
    }

    @GameTest(template = "flat", timeoutTicks = 500, batch = "strelaShootsDownOrion", skyAccess = true)
    public static void strelaShootsDownOrion(GameTestHelper helper) {
        // Same setup as the GERAN2 case, with an Orion as the target.
        strelaShootsDown(helper, ModEntities.ORION.get().create(helper.getLevel()),
                0, new BlockPos(90, 1, 90), true);
    }

    /**
     * An Orion sent to a target circles it at a distance, high up, instead of
     * diving on it.
     */
    @GameTest(template = "flat", timeoutTicks = 1100, batch = "orion", skyAccess = true)
    public static void orionCirclesOverTarget(GameTestHelper helper) {
        // Held as a GuidedMunition; only launch, state and position are used here.
        GuidedMunition orion = ModEntities.ORION.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        // The target is at (48, 1, 48), about 62 blocks in a straight line from START.
        Vec3 target = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        orion.moveTo(start.x, start.y, start.z, -45, 0);
        helper.getLevel().addFreshEntity(orion);
        orion.launch(java.util.List.of(), target, 30, java.util.UUID.randomUUID());

        // Well after the climb.
        helper.runAfterDelay(1000, () -> {
            helper.assertTrue(orion.getState() == GuidedMunition.State.LOITER,
                    "should be circling, is " + orion.getState());
            // Horizontal radius from the target, which must fall between 60 and 100 blocks.
            double r = Math.hypot(orion.getX() - target.x, orion.getZ() - target.z);
            helper.assertTrue(r > 60 && r < 100, "should circle about 80 blocks out, is " + (int) r);
            // Height above the target must be more than 100 blocks.
            helper.assertTrue(orion.getY() - target.y > 100, "should stay high, out of the guns' reach");
            orion.discard();
            helper.succeed();
        });
    }

    /**
     * An operator in the seat aims at a drone and fires once the launcher
     * has a lock.
     */
    @GameTest(template = "flat", timeoutTicks = 500, batch = "strelaOperatorShootsDownGeran2", skyAccess = true)
    public static void strelaOperatorShootsDownGeran2(GameTestHelper helper) {
        Strela10Entity strela = ModEntities.STRELA10.get().create(helper.getLevel());
        // The Strela stands at (48, 1, 48), on the line from START to the drone's target at (90,
        // 1, 90), so the drone flies toward it.
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        // Yaw 135 faces back toward where the drone comes from.
        strela.moveTo(site.x, site.y, site.z, 135, 0);
        helper.getLevel().addFreshEntity(strela);

        Player operator = helper.makeMockPlayer(GameType.SURVIVAL);
        // The operator is spawned two blocks above the site and then seated; startRiding with
        // force true must succeed.
        operator.moveTo(site.x, site.y + 2, site.z);
        helper.assertTrue(operator.startRiding(strela, true), "could not take the operator's seat");

        GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        drone.moveTo(start.x, start.y, start.z, -45, 0);
        helper.getLevel().addFreshEntity(drone);
        // Launched with an empty waypoint list and a random owner UUID, straight at a target
        // beyond the Strela.
        drone.launch(java.util.List.of(),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(90, 1, 90))), 20,
                java.util.UUID.randomUUID());

        // No lock yet, so the operator cannot fire.
        helper.assertFalse(strela.operatorFire(operator), "fired without a lock");

        // The operator keeps looking at the drone and fires once locked.
        boolean[] fired = {false};
        // While the drone is flying and not FALLING, the operator is turned to look from
        // trunnion() at the centre of the drone's box each tick; operatorFire is tried only when
        // locked() and only until a call returns true.
        helper.onEachTick(() -> {
            if (!(drone.isFlying() && drone.getState() != GuidedMunition.State.FALLING)) return;
            Vec3 to = drone.getBoundingBox().getCenter().subtract(strela.trunnion());
            // Yaw from the sight vector as atan2(-x, z) in degrees, the same convention used for
            // placing entities.
            operator.setYRot((float) (Math.atan2(-to.x, to.z) * 180 / Math.PI));
            // Pitch is the negated elevation angle, so a drone above the launcher gives a negative
            // xRot, looking up.
            operator.setXRot((float) (-Math.atan2(to.y, Math.hypot(to.x, to.z)) * 180 / Math.PI));
            if (strela.locked() && !fired[0]) fired[0] = strela.operatorFire(operator);
        });

        helper.succeedWhen(() -> {
            // Passes only if the operator fired and the drone is FALLING, DETONATED or removed.
            helper.assertTrue(fired[0], "the operator never got a lock to fire on");
            GuidedMunition.State state = drone.getState();
            helper.assertTrue(state == GuidedMunition.State.FALLING
                            || state == GuidedMunition.State.DETONATED || drone.isRemoved(),
                    "the drone is still flying");
        });
    }

    @GameTest(template = "flat", timeoutTicks = 80)
    public static void strelaReloadsByItself(GameTestHelper helper) {
        Strela10Entity strela = ModEntities.STRELA10.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        // The position is set before the save below, so the tag carries it and load keeps the
        // Strela at the site.
        strela.moveTo(site.x, site.y, site.z, 0, 0);
        // Off, so that only the clock is allowed to change the count: a round
        // fired would be a loss of ammo, and this is about ammo coming back.
        strela.setMode(Strela10Entity.Mode.OFF);
        // Three rounds and a reload already under way, as loaded from a save.
        CompoundTag tag = strela.saveWithoutId(new CompoundTag());
        // Only Ammo and AutoReload are overwritten; every other saved value is the Strela's own.
        tag.putInt("Ammo", 3);
        tag.putInt("AutoReload", 280);
        strela.load(tag);
        helper.getLevel().addFreshEntity(strela);

        // At tick 5 it must hold three rounds and report 1 from reloadSeconds.
        helper.runAtTickTime(5, () -> helper.assertTrue(
                strela.ammo() == 3 && strela.reloadSeconds() == 1,
                "expected 3 rounds and 1 s to go, got " + strela.ammo() + " and " + strela.reloadSeconds()));
        helper.runAtTickTime(60, () -> {
            // By tick 60 the count must be 4, and reloadSeconds must read 0 once the launcher is
            // full.
            helper.assertTrue(strela.ammo() == 4, "never reloaded: " + strela.ammo());
            helper.assertTrue(strela.reloadSeconds() == 0, "still counting down with a full launcher");
            helper.succeed();
        });
    }

    /** An unmanned Gepard fires on its own and brings a passing drone down. */
    @GameTest(template = "flat", timeoutTicks = 500, batch = "gepardBotShootsDownGeran2")
    public static void gepardBotShootsDownGeran2(GameTestHelper helper) {
        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        // No setMode call here, unlike the other Gepard tests, which switch it OFF.
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        // Unmanned, so the firing is its own.
        helper.getLevel().addFreshEntity(gepard);

        GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        drone.moveTo(start.x, start.y, start.z, -45, 0);
        helper.getLevel().addFreshEntity(drone);
        // The drone is aimed at (90, 1, 90), so its path passes over the Gepard at (48, 1, 48).
        drone.launch(java.util.List.of(),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(90, 1, 90))), 20,
                java.util.UUID.randomUUID());

        helper.succeedWhen(() -> {
            // It fired, and the drone came down.
            helper.assertTrue(gepard.ammo() < 640, "the Gepard never fired");
            GuidedMunition.State state = drone.getState();
            helper.assertTrue(state == GuidedMunition.State.FALLING
                            || state == GuidedMunition.State.DETONATED || drone.isRemoved(),
                    "the drone is still flying");
        });
    }

    @GameTest(template = "flat", timeoutTicks = 60)
    public static void gepardGunnerFiresOnTrigger(GameTestHelper helper) {
        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        // Mode OFF, so any ammo used can only come from the gunner's trigger.
        gepard.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(gepard);

        Player gunner = helper.makeMockPlayer(GameType.SURVIVAL);
        gunner.moveTo(site.x, site.y + 2, site.z);
        // The gunner rides the Gepard; the turret is then read from the gunner's yaw and pitch.
        helper.assertTrue(gunner.startRiding(gepard, true), "could not take the gunner's seat");

        // The gunner looks off to one side and up; the turret must follow.
        gunner.setYRot(-90f);
        gunner.setXRot(-40f);

        // Full load; rounds fired are counted from it.
        final int full = 640;
        // Twenty ticks after setup no rounds may be gone, and turret yaw and gun pitch must each
        // be within 1 degree of the gunner's aim; wrapDegrees handles the wrap, so a turret at 270
        // also counts as -90.
        helper.runAtTickTime(20, () -> {
            helper.assertTrue(gepard.ammo() == full, "fired without the trigger");
            helper.assertTrue(Math.abs(Mth.wrapDegrees(gepard.turretYaw() + 90f)) < 1f
                            && Math.abs(gepard.gunPitch() - 40f) < 1f,
                    "the turret did not follow the aim: " + gepard.turretYaw() + " / " + gepard.gunPitch());
            // Held from tick 20 to tick 40, one second.
            gepard.trigger(gunner, true);
        });
        helper.runAtTickTime(40, () -> {
            int fired = full - gepard.ammo();
            // Between 18 and 21 rounds may go in that second.
            helper.assertTrue(fired >= 18 && fired <= 21,
                    "expected about 20 rounds in a second, got " + fired);
            gepard.trigger(gunner, false);
        });
        helper.runAtTickTime(50, () -> {
            // Ten ticks after the trigger is released the total may not exceed 22, allowing a
            // round or so in flight between the checkpoints.
            helper.assertTrue(full - gepard.ammo() <= 22, "kept firing after release");
            // A slow drone is easier to kill than a fast jet.
            float g2 = GepardEntity.killChance(2.5);
            float jet = GepardEntity.killChance(7.0);
            helper.assertTrue(g2 > 0.01f && jet > 0 && jet < g2, "odds " + g2 + " / " + jet);
            helper.succeed();
        });
    }

    /**
     * A gunner holding the trigger keeps firing until a lorry in front of
     * the gun is wrecked.
     */
    @GameTest(template = "flat", timeoutTicks = 260)
    public static void gepardGunnerKnocksOutALorry(GameTestHelper helper) {
        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        // The Gepard sits at x 16 and the truck at x 46, 30 blocks along +x on the same row.
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(16, 1, 48)));
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        // Mode OFF, so only the gunner's trigger fires.
        gepard.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(gepard);

        // Thirty blocks away across open ground.
        ArmyTruckEntity truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 there = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(46, 1, 48)));
        truck.moveTo(there.x, there.y, there.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);

        Player gunner = helper.makeMockPlayer(GameType.SURVIVAL);
        gunner.moveTo(site.x, site.y + 2, site.z);
        helper.assertTrue(gunner.startRiding(gepard, true), "could not take the gunner's seat");
        // Yaw -90 faces +x, toward the truck; pitch 2 aims slightly down at it.
        gunner.setYRot(-90f);
        gunner.setXRot(2f);

        // The trigger is pressed once and held.
        helper.runAtTickTime(20, () -> gepard.trigger(gunner, true));
        // Polled each tick with the trigger still held; once the truck is a wreck the trigger is
        // released in the same call.
        helper.succeedWhen(() -> {
            helper.assertTrue(truck.isWreck(), "the truck still stands: " + truck.integrity());
            gepard.trigger(gunner, false);
        });
    }

    @GameTest(template = "flat", timeoutTicks = 400)
    public static void gepardKnockedOutByDrone(GameTestHelper helper) {
        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        // Placed at (60, 1, 60), and the drone's target is this exact point.
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(60, 1, 60)));
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        // Mode OFF, so the Gepard does not shoot the drone down before it strikes.
        gepard.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(gepard);

        GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        drone.moveTo(start.x, start.y, start.z, -45, 0);
        helper.getLevel().addFreshEntity(drone);
        drone.launch(java.util.List.of(), site, 20, java.util.UUID.randomUUID());

        helper.succeedWhen(() -> {
            // The strike leaves a wreck that stays in the world, is no longer
            // an air defence site and cannot be sat in.
            helper.assertTrue(gepard.isWreck(), "the Gepard survived the strike");
            helper.assertFalse(gepard.isRemoved(), "the wreck vanished at once");
            helper.assertFalse(AirDefence.LOADED.contains(gepard), "a wreck is still an air defence site");
            Player p = helper.makeMockPlayer(GameType.SURVIVAL);
            // startRiding without force must return false for a wreck.
            helper.assertFalse(p.startRiding(gepard), "a wreck can be sat in");
        });
    }

    @GameTest(template = "flat", timeoutTicks = 100)
    public static void gepardTipsOverAnEdge(GameTestHelper helper) {
        // A one-block shelf behind the spot where the first Gepard stands,
        // so it sits on the shelf's edge with open ground ahead.
        BlockPos base = helper.absolutePos(new BlockPos(48, 2, 20));
        // Stone fills the layer at the Gepard's standing height for 8 blocks behind it and 4 to
        // each side, so the shelf ends at base's z and nothing is under the Gepard ahead of that
        // line.
        for (int back = 1; back <= 8; back++)
            for (int side = -4; side <= 4; side++)
                helper.getLevel().setBlockAndUpdate(base.offset(side, 0, -back),
                        Blocks.STONE.defaultBlockState());

        GepardEntity tipping = ModEntities.GEPARD.get().create(helper.getLevel());
        // The Gepard starts one block up, at shelf height, facing +z with its middle past the
        // shelf's last block.
        Vec3 shelf = Vec3.atBottomCenterOf(base.offset(0, 1, 0));
        tipping.moveTo(shelf.x, shelf.y, shelf.z, 0, 0);
        tipping.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(tipping);

        // And one on flat ground, which must stay level.
        GepardEntity level = ModEntities.GEPARD.get().create(helper.getLevel());
        // Twelve blocks to the side, at ground height, clear of the shelf.
        Vec3 flat = Vec3.atBottomCenterOf(base.offset(12, 0, 0));
        level.moveTo(flat.x, flat.y, flat.z, 0, 0);
        level.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(level);

        // Eighty ticks give both vehicles time to settle before the suspension is read.
        helper.runAtTickTime(80, () -> {
            // suspension.pitch is in radians, converted to degrees here; the tipping hull must
            // read between -6 and -25 degrees.
            float pitch = (float) Math.toDegrees(tipping.suspension.pitch);
            // The middle rests between the shelf and the ground below it.
            double drop = shelf.y - tipping.getY();
            // Its middle must sit lower than the shelf top by more than 0.05 and less than a full
            // block.
            helper.assertTrue(drop > 0.05 && drop < 1.0,
                    "its middle should rest between the shelf and the ground below: dropped " + drop);
            helper.assertTrue(pitch < -6 && pitch > -25, "hull did not tip over the edge: pitch " + pitch);
            // The wheels over the drop hang down.
            double[] t = tipping.suspension.travel;
            // travel holds one value per wheel; entries 1 or 2 must hang more than 0.05 below
            // rest.
            helper.assertTrue(Math.min(t[1], t[2]) < -0.05, "the wheels over the drop did not hang: "
                    + Arrays.toString(t) + " pitch " + pitch);

            float still = (float) Math.toDegrees(level.suspension.pitch);
            // The level Gepard must read under half a degree of pitch, with heave within 0.05 of
            // its own Y.
            helper.assertTrue(Math.abs(still) < 0.5 && Math.abs(level.suspension.heave - level.getY()) < 0.05,
                    "not level on the level: pitch " + still + ", heave " + (level.suspension.heave - level.getY()));
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 200)
    public static void gepardHullCollides(GameTestHelper helper) {
        // A wall two blocks high ten blocks ahead, and a spur along the
        // Gepard's side running up to it.
        BlockPos base = helper.absolutePos(new BlockPos(48, 2, 20));
        // Two layers: a wall 13 blocks wide at 10 ahead, and a spur 3 blocks to the side running
        // the 11 blocks from the start up to the wall.
        BlockState stone = Blocks.STONE.defaultBlockState();
        for (int up = 0; up < 2; up++) {
            for (int side = -6; side <= 6; side++)
                helper.getLevel().setBlockAndUpdate(base.offset(side, up, 10), stone);
            for (int ahead = 0; ahead <= 10; ahead++)
                helper.getLevel().setBlockAndUpdate(base.offset(3, up, ahead), stone);
        }

        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(base);
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        gepard.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(gepard);
        // A pig in its path, which the hull must push aside.
        Pig pig = EntityType.PIG.create(helper.getLevel());
        // The pig stands 5.5 blocks ahead on the Gepard's centre line, between it and the wall.
        pig.moveTo(site.x, site.y, site.z + 5.5, 0, 0);
        helper.getLevel().addFreshEntity(pig);

        // Holds the yaw at the moment the turn is ordered, for the later comparison.
        float[] yaw = new float[1];
        // autopilot(1, 0) drives straight forward from tick 5.
        helper.runAtTickTime(5, () -> gepard.autopilot(1, 0));
        helper.runAtTickTime(110, () -> {
            // The nose is 3.625 blocks ahead of its position: it must stop
            // at the wall, neither inside it nor well short of it.
            double nose = gepard.getZ() + 3.625;
            // The wall block starts at base z plus 10, and its near face is at that coordinate;
            // the nose may reach up to 0.06 past it and must be within a block short of it.
            double wall = base.getZ() + 10;
            helper.assertTrue(nose < wall + 0.06, "nose inside the wall: " + (nose - wall));
            helper.assertTrue(nose > wall - 1.0, "stopped short of the wall: " + (wall - nose));
            // Its x may move under 0.3 from the start, so the spur alongside may not push it
            // sideways.
            helper.assertTrue(Math.abs(gepard.getX() - site.x) < 0.3,
                    "slid sideways: " + (gepard.getX() - site.x));

            // The pig is alive and outside the hull.
            Vec3 p = pig.position().subtract(gepard.position());
            // The pig must be alive and more than 1.6875 from the Gepard's centre in x.
            helper.assertTrue(pig.isAlive() && Math.abs(p.x) > 1.6875,
                    "pig left inside the hull: " + p);

            // autopilot(0, 1) turns on the spot from the stopped position against the wall.
            gepard.autopilot(0, 1);
            yaw[0] = gepard.getYRot();
        });
        helper.runAtTickTime(150, () -> {
            // It can still turn away from the wall without ending up in it.
            float turned = Mth.wrapDegrees(gepard.getYRot() - yaw[0]);
            // Forty ticks later it must have turned more than 10 degrees, and hullBlocked must
            // report false at its current position and yaw.
            helper.assertTrue(Math.abs(turned) > 10,
                    "could not turn even by backing off the wall: " + turned);
            helper.assertFalse(gepard.hullBlocked(gepard.getX(), gepard.getZ(), gepard.getYRot()),
                    "hull ended up inside a wall");
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 260)
    public static void gepardDrivesOnTracks(GameTestHelper helper) {
        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 2, 20)));
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        gepard.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(gepard);

        // A one-block step up, starting ten blocks ahead.
        BlockPos base = BlockPos.containing(site);
        // Stone at standing height from 10 to 60 blocks ahead and 6 to each side: a one-block step
        // up, then a long raised floor.
        for (int ahead = 10; ahead <= 60; ahead++)
            for (int side = -6; side <= 6; side++)
                helper.getLevel().setBlockAndUpdate(base.offset(side, 0, ahead), Blocks.STONE.defaultBlockState());

        // Reused: the first two slots hold x and z at the start of each manoeuvre, the third the
        // yaw at the start of the turn.
        double[] start = new double[3];
        helper.runAtTickTime(5, () -> {
            start[0] = gepard.getX();
            start[1] = gepard.getZ();
            gepard.autopilot(1, 0);
        });
        // After 120 ticks of driving it must be more than 15 blocks further along z, within 0.5 of
        // its starting x, and more than 0.9 above the site, on the step.
        helper.runAtTickTime(125, () -> {
            helper.assertTrue(gepard.getZ() - start[1] > 15, "drove only " + (gepard.getZ() - start[1]) + " blocks");
            helper.assertTrue(Math.abs(gepard.getX() - start[0]) < 0.5, "wandered off its heading");
            helper.assertTrue(gepard.getY() > site.y + 0.9, "did not climb the step: y " + (gepard.getY() - site.y));
            gepard.autopilot(0, 0);
        });

        // Then a turn on the spot: it must turn without moving away.
        helper.runAtTickTime(175, () -> {
            start[0] = gepard.getX();
            start[1] = gepard.getZ();
            start[2] = gepard.getYRot();
            gepard.autopilot(0, 1);
        });
        helper.runAtTickTime(235, () -> {
            // wrapDegrees keeps the difference in -180 to 180, so a turn past the wrap point is
            // measured correctly.
            float turned = Mth.wrapDegrees(gepard.getYRot() - (float) start[2]);
            helper.assertTrue(Math.abs(turned) > 60, "turned only " + turned + " degrees on the spot");
            // The centre may move under 0.5 horizontally during the turn.
            helper.assertTrue(Math.hypot(gepard.getX() - start[0], gepard.getZ() - start[1]) < 0.5,
                    "moved while turning on the spot");
            helper.succeed();
        });
    }

    /**
     * A Strela in the drone's path fires on it; when {@code mustDown} is set
     * the drone must not reach its target unless a missile passed close by.
     */
    private static void strelaShootsDown(GameTestHelper helper, GuidedMunition drone, int height, BlockPos to,
                                         boolean mustDown) {
        // The Strela stands at (48, 1, 48), on the line from START toward the (90, 1, 90) targets
        // used with mustDown true.
        Strela10Entity strela = ModEntities.STRELA10.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        // Yaw 135 faces back toward where the drone comes from.
        strela.moveTo(site.x, site.y, site.z, 135, 0);
        helper.getLevel().addFreshEntity(strela);

        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        Vec3 target = Vec3.atBottomCenterOf(helper.absolutePos(to));
        // height lifts the start above START; the launch value below is at least 20, so the
        // ground-level cases use 20 and the 70-up case uses 70.
        drone.moveTo(start.x, start.y + height, start.z, -45, 0);
        helper.getLevel().addFreshEntity(drone);
        drone.launch(java.util.List.of(), target, Math.max(20, height),
                java.util.UUID.randomUUID());

        // The closest any missile came to the drone, over the next tick of
        // their relative motion.
        double[] nearest = {Double.MAX_VALUE};
        // For every Strela missile within 80 blocks, the closest distance reached over the coming
        // tick, assuming straight motion: with rel the drone centre minus the missile and closing
        // the difference in velocities, the nearest time is -rel·closing/|closing|², clamped to
        // 0..1. For rel (10, 0, 0) and closing (-4, 0, 0), t is 2.5, clamped to 1, giving a
        // distance of 6.
        helper.onEachTick(() -> {
            Vec3 centre = drone.getBoundingBox().getCenter();
            for (StrelaMissileEntity missile : helper.getLevel().getEntitiesOfClass(StrelaMissileEntity.class,
                    drone.getBoundingBox().inflate(80))) {
                Vec3 rel = centre.subtract(missile.position());
                Vec3 closing = drone.getDeltaMovement().subtract(missile.getDeltaMovement());
                // With almost no relative motion, t is 0 and the current distance is used,
                // avoiding a division by a near-zero length.
                double t = closing.lengthSqr() < 1e-9 ? 0
                        : Mth.clamp(-rel.dot(closing) / closing.lengthSqr(), 0, 1);
                nearest[0] = Math.min(nearest[0], rel.add(closing.scale(t)).length());
            }
        });
        // When it goes down, it must not be at its target unless a missile
        // came close.
        boolean[] downed = {false};
        // Checks only once, on the first tick the drone is FALLING, DETONATED or removed: with
        // mustDown set it must either have had a missile within 6 blocks or be more than 6 blocks
        // horizontally from its target.
        helper.onEachTick(() -> {
            GuidedMunition.State state = drone.getState();
            boolean hit = state == GuidedMunition.State.FALLING
                    || state == GuidedMunition.State.DETONATED || drone.isRemoved();
            if (hit && !downed[0]) {
                helper.assertTrue(!mustDown || nearest[0] < 6
                                || Math.hypot(drone.getX() - target.x, drone.getZ() - target.z) > 6,
                        "reached its target instead of being shot down");
                downed[0] = true;
            }
        });
        helper.succeedWhen(() -> {
            // Fewer than 4 rounds left means at least one missile went.
            helper.assertTrue(strela.ammo() < 4, "the Strela never fired");
            // With mustDown set, success also needs the drone downed or a missile within 6 blocks.
            helper.assertTrue(!mustDown || downed[0] || nearest[0] < 6,
                    "the munition is still flying, the nearest missile passed " + (int) nearest[0] + " blocks off");
        });
    }

    /**
     * Some shot-down munitions fall instead of blowing up in the air: about
     * three in ten.
     */
    @GameTest(template = "flat", timeoutTicks = 20)
    public static void shotDownMunitionsSometimesFall(GameTestHelper helper) {
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        // Counts how many of the forty end in FALLING; each drone is created, tested and discarded
        // on the same tick.
        int falls = 0;
        final int total = 40;
        for (int i = 0; i < total; i++) {
            GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
            drone.moveTo(start.x, start.y + 40, start.z, 0, 0);
            helper.getLevel().addFreshEntity(drone);
            // Launched without an owner.
            drone.launch(java.util.List.of(), Vec3.atBottomCenterOf(helper.absolutePos(TARGET)), 40, null);
            // intercept is called right after launch; the explosion follows on the same tick, and
            // the state is read after both.
            drone.intercept();
            Vec3 c = drone.getBoundingBox().getCenter();
            // A small blast at the drone.
            helper.getLevel().explode(null, c.x, c.y, c.z, 1.5F, Level.ExplosionInteraction.NONE);
            if (drone.getState() == GuidedMunition.State.FALLING) falls++;
            drone.discard();
        }
        // Wide bounds around 30%, so chance alone does not fail it.
        helper.assertTrue(falls >= 4 && falls <= 22, falls + " of " + total + " fell, expected about 30%");
        helper.succeed();
    }

    /**
     * The Strela drives forward, climbs a step, turns on the spot, and when
     * knocked out stays as a wreck that cannot be boarded.
     */
    @GameTest(template = "flat", timeoutTicks = 220)
    public static void strelaDrivesAndBurns(GameTestHelper helper) {
        Strela10Entity strela = ModEntities.STRELA10.get().create(helper.getLevel());
        // (48, 2, 20) relative, the same start as the Gepard driving tests.
        BlockPos base = helper.absolutePos(new BlockPos(48, 2, 20));
        Vec3 site = Vec3.atBottomCenterOf(base);
        // Facing south (+z).
        strela.moveTo(site.x, site.y, site.z, 0, 0);
        // Off, so it only drives.
        strela.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(strela);

        // A one-block step up, starting nine blocks ahead.
        for (int ahead = 9; ahead <= 70; ahead++)
            for (int side = -6; side <= 6; side++)
                helper.getLevel().setBlockAndUpdate(base.offset(side, 0, ahead), Blocks.STONE.defaultBlockState());

        // Same reuse as in the Gepard test: x and z at the start of each manoeuvre, then the yaw
        // at the start of the turn.
        double[] start = new double[3];
        helper.runAtTickTime(5, () -> {
            start[0] = strela.getX();
            start[1] = strela.getZ();
            strela.autopilot(1, 0);
        });
        // Within 100 ticks of driving it must make more than 15 blocks, hold its x within 0.5 and
        // get up the step.
        helper.runAtTickTime(105, () -> {
            helper.assertTrue(strela.getZ() - start[1] > 15, "drove only " + (strela.getZ() - start[1]) + " blocks");
            helper.assertTrue(Math.abs(strela.getX() - start[0]) < 0.5, "wandered off its heading");
            helper.assertTrue(strela.getY() > site.y + 0.9, "did not climb the step: y " + (strela.getY() - site.y));
            strela.autopilot(0, 0);
        });

        // Then a turn on the spot: it must turn without moving away.
        helper.runAtTickTime(150, () -> {
            start[0] = strela.getX();
            start[1] = strela.getZ();
            start[2] = strela.getYRot();
            strela.autopilot(0, 1);
        });
        helper.runAtTickTime(190, () -> {
            float turned = Mth.wrapDegrees(strela.getYRot() - (float) start[2]);
            helper.assertTrue(Math.abs(turned) > 60, "turned only " + turned + " degrees on the spot");
            // The turn is allowed to move it up to 0.6, a touch more than the 0.5 allowed the
            // Gepard.
            helper.assertTrue(Math.hypot(strela.getX() - start[0], strela.getZ() - start[1]) < 0.6,
                    "moved while turning on the spot");
            // Stopped before the blast, so the wreck is checked where it stands.
            strela.autopilot(0, 0);
            // Then knocked out by a heavy blast.
            strela.hurt(helper.getLevel().damageSources().explosion(null, null), 500f);
        });
        helper.runAtTickTime(200, () -> {
            // Ten ticks after the blast it must be a wreck and still in the world, and a new
            // player's startRiding must return false.
            helper.assertTrue(strela.isWreck() && !strela.isRemoved(), "knocked out it should stay as a wreck");
            Player p = helper.makeMockPlayer(GameType.SURVIVAL);
            helper.assertFalse(p.startRiding(strela), "a wreck can be climbed into");
            helper.succeed();
        });
    }

    /**
     * The Strela's hull collides along its length and at its sides, at
     * several headings, and does not stick out past its sides.
     */
    @GameTest(template = "flat", timeoutTicks = 60)
    public static void strelaHullIsSolid(GameTestHelper helper) {
        // Four headings, including ones off the axes, so the check covers a hull that is not
        // aligned with the block grid.
        float[] headings = {0, 37, 100, 230};
        Strela10Entity[] strelas = new Strela10Entity[headings.length];
        // Used only as the entity asking for collisions.
        Pig probe = EntityType.PIG.create(helper.getLevel());
        for (int i = 0; i < headings.length; i++) {
            // Each Strela gets its own spot, 16 blocks apart along x.
            Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(16 + i * 16, 1, 48)));
            strelas[i] = ModEntities.STRELA10.get().create(helper.getLevel());
            strelas[i].setMode(Strela10Entity.Mode.OFF);
            // Spawned 3 blocks up so it must fall and settle; the success check waits for
            // onGround.
            strelas[i].moveTo(site.x, site.y + 3, site.z, headings[i], 0);
            helper.getLevel().addFreshEntity(strelas[i]);
        }

        // Polled until all four have settled and every probe agrees.
        helper.succeedWhen(() -> {
            for (int i = 0; i < headings.length; i++) {
                Strela10Entity strela = strelas[i];
                helper.assertTrue(strela.onGround(),
                        "the Strela at " + headings[i] + " deg never settled");
                // Solid at the nose, the tail and the middle.
                Vec3 fwd = Vec3.directionFromRotation(0, strela.getYRot());
                // Probes 3.1 ahead, 3.0 behind and at the centre, each at 0.8 above the base, as a
                // 0.4 cube; each must touch an entity collision shape.
                for (double reach : new double[]{3.1, -3.0, 0.0}) {
                    Vec3 p = strela.position().add(fwd.scale(reach)).add(0, 0.8, 0);
                    boolean solid = !helper.getLevel().getEntityCollisions(probe,
                            new AABB(p, p).inflate(0.2)).isEmpty();
                    helper.assertTrue(solid,
                            "no hull " + reach + " blocks along the heading at " + headings[i] + " deg");
                }
                // Solid at its side, and nothing further out.
                Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
                // 1.4 out to one side and 2.5 forward must be solid, probed with a 0.2 cube.
                helper.assertTrue(!helper.getLevel().getEntityCollisions(probe, new AABB(
                                strela.position().add(right.scale(1.4)).add(fwd.scale(2.5)).add(0, 0.8, 0),
                                strela.position().add(right.scale(1.4)).add(fwd.scale(2.5)).add(0, 0.8, 0)).inflate(0.1))
                        .isEmpty(), "hull side missing");
                // 2.2 out to the same side must be empty; only that side is probed.
                Vec3 side = strela.position().add(right.scale(2.2)).add(0, 0.8, 0);
                helper.assertTrue(helper.getLevel().getEntityCollisions(probe,
                        new AABB(side, side).inflate(0.2)).isEmpty(), "hull sticks out sideways");
            }
        });
    }

    /**
     * A sight line is blocked by a wall, but a line over unloaded land is
     * clear, and checking it loads no chunks.
     */
    @GameTest(template = "flat", skyAccess = true)
    public static void sightLineOverUnloadedLand(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        Player viewer = helper.makeMockPlayer(GameType.SURVIVAL);
        // The eye sits at the centre of a block at relative (10, 3, 10).
        Vec3 eye = Vec3.atCenterOf(helper.absolutePos(new BlockPos(10, 3, 10)));

        // A stone wall ten blocks off.
        for (int y = 2; y < 8; y++)
            helper.setBlock(new BlockPos(20, y, 10), net.minecraft.world.level.block.Blocks.STONE);
        // A 20-block line along +x crosses the wall at x 20, so clearLine must return false.
        helper.assertFalse(Ballistics.clearLine(level, eye, eye.add(20, 0, 0), viewer),
                "seen through a stone wall");

        // A long line up into the sky over land that is not loaded.
        BlockPos mid = BlockPos.containing(eye.add(750, 0, 750));
        // Read before tracing, so a chunk that was already loaded does not count as one loaded by
        // the trace.
        boolean loadedBefore = level.hasChunkAt(mid);
        // Goes 1500 blocks out in x and z and 3000 up; clearLine must return true.
        helper.assertTrue(Ballistics.clearLine(level, eye, eye.add(1500, 3000, 1500), viewer),
                "an open sky over unloaded land not seen through");
        // And nothing was loaded to find that out.
        helper.assertTrue(loadedBefore || !level.hasChunkAt(mid), "tracing the line loaded the land under it");
        helper.succeed();
    }

    /**
     * Shared setup: yaw 0 at START, added to the level, then launched at TARGET with a fresh mock
     * player, using the two-argument launch overload. Returns the same munition so callers can
     * keep a reference.
     */
    private static GuidedMunition launch(GameTestHelper helper, GuidedMunition munition) {
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        munition.moveTo(start.x, start.y, start.z, 0, 0);
        helper.getLevel().addFreshEntity(munition);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        munition.launch(Vec3.atBottomCenterOf(helper.absolutePos(TARGET)), player);
        return munition;
    }

    /**
     * Adds a tracker and a success condition to the test; it registers the success condition
     * itself, so a caller adds only further onEachTick checks.
     */
    private static void hitsTarget(GameTestHelper helper, GuidedMunition munition) {
        Vec3 target = Vec3.atBottomCenterOf(helper.absolutePos(TARGET));
        // Starts at the current position so the success check always has a point to measure from,
        // even if the munition never got to tick alive.
        Vec3[] lastPos = {munition.position()};
        helper.onEachTick(() -> {
            // Once DETONATED or removed the position stops updating, so the miss is taken from the
            // last live tick.
            if (munition.getState() != GuidedMunition.State.DETONATED && !munition.isRemoved())
                lastPos[0] = munition.position();
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(munition.getState() == GuidedMunition.State.DETONATED || munition.isRemoved(),
                    "has not detonated yet");
            // Horizontal distance only; ending 3 blocks off in x and 2 in z gives the square root
            // of 13, about 3.6, inside STRIKE_RADIUS.
            double miss = Math.sqrt(Math.pow(lastPos[0].x - target.x, 2) + Math.pow(lastPos[0].z - target.z, 2));
            helper.assertTrue(miss < STRIKE_RADIUS, "detonated " + (int) miss + " blocks from the target");
        });
    }
}
