/*
 * Game tests that fly a drone across a flat template and check where Strela missiles and
 * proximity-fused cannon rounds go off against it. Each test gets its drone from the shared drone
 * helper and schedules launches and checks at fixed ticks with runAtTickTime. Values that change
 * across ticks sit in one-element arrays, because the lambdas can capture only effectively final
 * locals. The three missile tests end in succeedWhen, which re-runs its assertions each tick until
 * they all hold or the timeout passes. The two cannon tests assert once at a fixed tick and then
 * call succeed.
 */
package com.vallanor.test;

import com.vallanor.entity.Ballistics;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.StrelaMissileEntity;
import com.vallanor.registry.ModEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks where the Strela's warhead and the cannon's proximity-fused rounds
 * go off against a drone in flight.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class AirburstTests {

    /**
     * START and TARGET are template-relative, and absolutePos turns them into world positions.
     * From (4,1,4) to (56,1,56) the drone's course runs diagonally toward +X and +Z.
     */
    private static final BlockPos START = new BlockPos(4, 1, 4);
    private static final BlockPos TARGET = new BlockPos(56, 1, 56);

    /**
     * Creates a GERAN2 at START's bottom centre and adds it to the level before launching it
     * toward TARGET. It gets a fresh random owner UUID, so it is tied to no player in the test.
     */
    private static GuidedMunition drone(GameTestHelper helper) {
        GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(START));
        drone.moveTo(start.x, start.y, start.z, 0, 0);
        helper.getLevel().addFreshEntity(drone);
        drone.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(TARGET)), 20, UUID.randomUUID());
        return drone;
    }

    /**
     * A missile whose drone is gone flies on for a while and then goes off in
     * the air, well above the ground.
     */
    @GameTest(template = "flat", timeoutTicks = 200, batch = "strelaSelfDestruct", skyAccess = true)
    public static void strelaSelfDestructsWhenItsTargetIsGone(GameTestHelper helper) {
        GuidedMunition drone = drone(helper);
        StrelaMissileEntity[] missile = {null};
        // Stays -1 until the drone is discarded, then holds the tick of that discard.
        int[] gone = {-1};
        double[] lastY = {0};
        // One block above the template's origin, the same y = 1 that the launch points use.
        double ground = helper.absolutePos(BlockPos.ZERO).getY() + 1;
        // At tick 40 the missile is fired from (48,2,48), near the end of the drone's course,
        // along the unit vector toward the drone's current centre.
        helper.runAtTickTime(40, () -> {
            missile[0] = ModEntities.STRELA_MISSILE.get().create(helper.getLevel());
            Vec3 from = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 2, 48)));
            missile[0].fire(from, drone.getBoundingBox().getCenter().subtract(from).normalize(), drone);
            helper.getLevel().addFreshEntity(missile[0]);
        });
        // The drone is removed four ticks after the missile leaves, and that tick is recorded to
        // measure the missile's flight without a target.
        helper.runAtTickTime(44, () -> {
            drone.discard();
            gone[0] = (int) helper.getTick();
        });
        // Updated only while the missile exists, so after removal lastY keeps its height on the
        // last tick it flew, where it went off.
        helper.onEachTick(() -> {
            if (missile[0] != null && !missile[0].isRemoved()) lastY[0] = missile[0].getY();
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(missile[0] != null && missile[0].isRemoved(), "the missile is still flying");
            // For example, removal at tick 60 after the drone went at tick 44 gives 16 ticks,
            // which passes.
            helper.assertTrue(helper.getTick() - gone[0] >= 10,
                    "flew on only " + (helper.getTick() - gone[0]) + " ticks without a target");
            // The burst must be more than four blocks above the floor.
            helper.assertTrue(lastY[0] > ground + 4, "it went off on the ground, not in the air");
        });
    }

    /**
     * A Strela-10 missile fired at a flying drone brings it down.
     */
    @GameTest(template = "flat", timeoutTicks = 200, batch = "strelaStrikes", skyAccess = true)
    public static void strelaMissileStrikesItsDrone(GameTestHelper helper) {
        // The missile is fired at tick 40 from (60,2,20), to the side of the drone's diagonal
        // course.
        GuidedMunition drone = drone(helper);
        StrelaMissileEntity[] missile = {null};
        helper.runAtTickTime(40, () -> {
            missile[0] = ModEntities.STRELA_MISSILE.get().create(helper.getLevel());
            Vec3 from = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(60, 2, 20)));
            missile[0].fire(from, drone.getBoundingBox().getCenter().subtract(from).normalize(), drone);
            helper.getLevel().addFreshEntity(missile[0]);
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(missile[0] != null && missile[0].isRemoved(), "the missile is still flying");
            // This check passes if the drone is gone or in either of the two downed states. The
            // discard below runs only once every assertion has held, since a failing assertTrue
            // throws.
            GuidedMunition.State st = drone.getState();
            helper.assertTrue(drone.isRemoved() || st == GuidedMunition.State.FALLING
                    || st == GuidedMunition.State.DETONATED,
                    "the missile went off and the drone flies on: " + st);
            drone.discard();
        });
    }

    /**
     * A Strela-10 missile homing on a drone that is coming down goes off on it
     * rather than flying on.
     */
    @GameTest(template = "flat", timeoutTicks = 200, batch = "strelaWreck", skyAccess = true)
    public static void strelaMissileGoesOffOnAFallingDrone(GameTestHelper helper) {
        GuidedMunition drone = drone(helper);
        StrelaMissileEntity[] missile = {null};
        Vec3[] wreck = {null};
        helper.runAtTickTime(40, () -> {
            // The drone is crippled in the same tick as, and just before, the missile fires, so
            // the missile homes on a drone that is already hit.
            drone.cripple();
            missile[0] = ModEntities.STRELA_MISSILE.get().create(helper.getLevel());
            Vec3 from = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(60, 2, 20)));
            missile[0].fire(from, drone.getBoundingBox().getCenter().subtract(from).normalize(), drone);
            helper.getLevel().addFreshEntity(missile[0]);
        });
        // Follow the drone for as long as the missile is in flight.
        helper.onEachTick(() -> {
            // wreck keeps the drone's centre from the last tick on which both the missile and the
            // drone still existed.
            if (missile[0] != null && !missile[0].isRemoved() && !drone.isRemoved())
                wreck[0] = drone.getBoundingBox().getCenter();
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(missile[0] != null && missile[0].isRemoved(), "the missile is still flying");
            // The last position StrelaMissileEntity recorded for a warhead, compared below with
            // the drone's last tracked centre.
            Vec3 at = StrelaMissileEntity.lastWarhead();
            // The test passes only if both points are known and lie less than 5 blocks apart. The
            // message rounds the miss distance, or says none if either point is missing.
            helper.assertTrue(at != null && wreck[0] != null && at.distanceTo(wreck[0]) < 5,
                    "the warhead did not go off on the falling drone: "
                            + (at == null || wreck[0] == null ? "none" : (Math.round(at.distanceTo(wreck[0]))
                            + " blocks off")));
            drone.discard();
        });
    }

    /**
     * A round aimed 1.8 blocks above the drone's predicted position must trip its 2.5-block fuse
     * on the drone within four ticks of firing.
     */
    @GameTest(template = "flat", timeoutTicks = 120, batch = "airburst", skyAccess = true)
    public static void roundBurstsBesideADroneItMisses(GameTestHelper helper) {
        GuidedMunition drone = drone(helper);
        // A mock survival player serves as the shooter passed to Ballistics.fire.
        Player gun = helper.makeMockPlayer(GameType.SURVIVAL);
        boolean[] burst = {false};
        helper.runAtTickTime(40, () -> {
            Vec3 c = drone.getBoundingBox().getCenter();
            Vec3 v = drone.getDeltaMovement();
            // A round aimed 1.8 blocks above where the drone will be, so it
            // misses narrowly.
            Vec3 from = c.add(12, 1.8, -12);
            // The lead takes the distance over 40, the figure also passed to Ballistics.fire,
            // times the drone's per-tick motion. The muzzle is offset (12, 1.8, -12), so the
            // distance is about 17.07 and the lead is about 0.43 ticks of motion.
            Vec3 aim = c.add(v.scale(from.distanceTo(c) / 40.0)).add(0, 1.8, 0);
            // The entity filter rejects every entity and the hit callback does nothing. Only the
            // fuse callback records anything, setting burst when the entity it reports is this
            // drone.
            Ballistics.fire(helper.getLevel(), gun, from, aim.subtract(from), 40.0, 100.0,
                    e -> false, (e, at) -> {},
                    new Ballistics.Fuse(2.5, (m, at) -> burst[0] |= m == drone));
        });
        // Checked at tick 44, four ticks after firing.
        helper.runAtTickTime(44, () -> {
            helper.assertTrue(burst[0], "the round flew past the drone without bursting");
            drone.discard();
            helper.succeed();
        });
    }

    /**
     * A round that passes well clear of the drone bursts about a hundred
     * blocks past it, short of the end of its range.
     */
    @GameTest(template = "flat", timeoutTicks = 120, batch = "airburstMiss", skyAccess = true)
    public static void roundThatMissesBurstsAHundredBlocksOn(GameTestHelper helper) {
        // A round aimed 8 blocks above the drone's predicted position, well outside the 2.5 fuse,
        // must burst roughly a hundred blocks further on.
        GuidedMunition drone = drone(helper);
        Player gun = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3[] from = {null};
        Vec3[] passed = {null};
        helper.runAtTickTime(40, () -> {
            Vec3 c = drone.getBoundingBox().getCenter();
            Vec3 v = drone.getDeltaMovement();
            from[0] = c.add(12, 1, -12);
            // The same lead as in the near-miss test, but 8 blocks high. passed is the point the
            // round crosses near the drone, and it is the reference for the burst distance.
            passed[0] = c.add(v.scale(from[0].distanceTo(c) / 40.0)).add(0, 8, 0);
            Ballistics.fire(helper.getLevel(), gun, from[0], passed[0].subtract(from[0]),
                    40.0, 400.0, e -> false, (e, at) -> {}, new Ballistics.Fuse(2.5, (m, at) -> {}));
        });
        // Checked at tick 52, twelve ticks after firing.
        helper.runAtTickTime(52, () -> {
            // The last burst position Ballistics recorded. The first assertion rejects null before
            // distanceTo is called on it.
            Vec3 at = Ballistics.lastBurst();
            // A burst closer than 300 blocks to the muzzle, with 400.0 given as the range figure,
            // means the round did not fly to its end.
            helper.assertTrue(at != null && at.distanceTo(from[0]) < 300,
                    "the round flew on to the end of its range");
            double on = at.distanceTo(passed[0]);
            // The burst must land between 50 and 170 blocks past the drone.
            helper.assertTrue(on > 50 && on < 170,
                    "burst " + Math.round(on) + " blocks past the drone, not about a hundred");
            drone.discard();
            helper.succeed();
        });
    }
}
