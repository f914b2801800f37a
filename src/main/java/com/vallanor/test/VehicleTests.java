package com.vallanor.test;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.registry.ModEntities;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the vehicles: driving, climbing and steering, flat tyres, rolling over and back,
 * boarding, loading and launching drones, and air defence. Each test builds its ground in the test
 * room; {@code onEachTick} watches a quantity across ticks and {@code succeedWhen} waits for a
 * condition rather than assuming when the vehicle will get there.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class VehicleTests {

    /**
     * A flat tyre pulls the truck aside. Both trucks are commanded straight ahead at full throttle: the
     * sound one holds its heading, the one with a flat curves away, sags toward its bad corner and
     * falls behind.
     */
    @GameTest(template = "flat", timeoutTicks = 120)
    public static void kamazWithAFlatTyrePullsAsideAndLags(GameTestHelper helper) {
        var flat = ModEntities.KAMAZ.get().create(helper.getLevel());
        var sound = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 flatStart = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(12, 2, 6)));
        Vec3 soundStart = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(40, 2, 6)));
        flat.moveTo(flatStart.x, flatStart.y, flatStart.z, 0, 0);
        sound.moveTo(soundStart.x, soundStart.y, soundStart.z, 0, 0);
        helper.getLevel().addFreshEntity(flat);
        helper.getLevel().addFreshEntity(sound);

        helper.runAtTickTime(5, () -> {
            // Wheel 0 is the front left one, going by the MAN test below. With yaw 0 facing +Z,
            // left is +X, and turning left lowers the yaw, hence the negative bound below.
            flat.puncture(0);
            flat.autopilot(1, 0);
            sound.autopilot(1, 0);
        });
        // Roll is in radians: 0.003 is about 0.17 degrees.
        helper.runAtTickTime(15, () -> helper.assertTrue(flat.suspension.roll > 0.003,
            "the flat corner did not sag: roll " + Math.toDegrees(flat.suspension.roll)));
        helper.runAtTickTime(70, () -> {
            // Wrapped so a heading that has gone past ±180 still reads near zero.
            float turned = Mth.wrapDegrees(flat.getYRot());
            helper.assertTrue(turned < -3, "the flat tyre pulled it only " + turned + " degrees");
            helper.assertTrue(Math.abs(Mth.wrapDegrees(sound.getYRot())) < 0.5,
                "the sound truck wandered off its heading");
            double went = flat.position().subtract(flatStart).horizontalDistance();
            double soundWent = sound.position().subtract(soundStart).horizontalDistance();
            // The flat one must cover under 95% of the sound one's distance in the same 65 ticks.
            helper.assertTrue(went < soundWent * 0.95,
                "with a flat tyre it went " + went + " blocks, the sound one " + soundWent);
            flat.autopilot(0, 0);
            sound.autopilot(0, 0);
            helper.succeed();
        });
    }

    /** Drives straight ahead and up a one-block step, then turns at full left lock: the heading
     *  follows the wheels and the truck swings around rather than turning on the spot. */
    @GameTest(template = "flat", timeoutTicks = 180)
    public static void kamazDrivesClimbsAndSteers(GameTestHelper helper) {
        var truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 2, 10)));
        truck.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        BlockPos base = BlockPos.containing(site);
        // A one-block step across the path, reaching out to the end of the pad.
        for (int ahead = 6; ahead <= 80; ahead++) {
            for (int side = -24; side <= 12; side++) {
                helper.getLevel().setBlockAndUpdate(base.offset(side, 0, ahead), Blocks.STONE.defaultBlockState());
            }
        }
        // An array, so the tick lambdas can write it. Phase two samples it again.
        double[] start = new double[3]; // x, z, heading

        // Straight ahead and up the step.
        helper.runAtTickTime(5, () -> {
            start[0] = truck.getX();
            start[1] = truck.getZ();
            truck.autopilot(1, 0);
        });
        helper.runAtTickTime(70, () -> {
            helper.assertTrue(truck.getZ() - start[1] > 10,
                "drove only " + (truck.getZ() - start[1]) + " blocks");
            helper.assertTrue(Math.abs(truck.getX() - start[0]) < 0.5, "wandered off its heading");
            helper.assertTrue(truck.getY() > site.y + 0.9,
                "did not climb the step: y " + (truck.getY() - site.y));
            truck.autopilot(-1, 0); // back for the lock test
        });

        // Hard left: swings around the wheels, no spin on the spot.
        helper.runAtTickTime(78, () -> {
            start[0] = truck.getX();
            start[1] = truck.getZ();
            start[2] = truck.getYRot();
            truck.autopilot(0, 1);
        });
        helper.runAtTickTime(125, () -> {
            helper.assertFalse(truck.overturned(), "rolled over in a slow turn");
            // The start heading is subtracted before wrapping, so the turn is measured from where
            // the reverse left the truck.
            float turned = Mth.wrapDegrees(truck.getYRot() - (float) start[2]);
            helper.assertTrue(turned < -30, "turned " + turned + " degrees at full left lock");
            helper.assertTrue(truck.getX() - start[0] > 1,
                "did not swing left: x " + (truck.getX() - start[0]));
            // More than 4 blocks of travel separates swinging around the wheels from pivoting in
            // place.
            helper.assertTrue(Math.hypot(truck.getX() - start[0], truck.getZ() - start[1]) > 4,
                "turned on the spot like a tank");
            truck.autopilot(0, 0);
            helper.succeed();
        });
    }

    /**
     * Rough ground in a row: diagonal steps driven over at full throttle must never roll the truck
     * over, and it must get across them.
     */
    @GameTest(template = "flat", timeoutTicks = 200)
    public static void kamazStaysUpOverSlantedSteps(GameTestHelper helper) {
        var truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(10, 2, 8)));
        truck.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        BlockPos base = BlockPos.containing(site);
        // Four diagonal ridges, each one block high and four blocks wide, fourteen blocks apart,
        // so one side of the truck meets each ridge before the other.
        for (int k = 0; k < 4; k++) for (int i = -30; i <= 30; i++) {
            for (int w = 0; w < 4; w++) {
                // The ridge's z shifts one block for each block of x, so it runs at 45 degrees.
                // For k = 0: i = 0 fills z 20 to 23, and i = −2 fills z 18 to 21.
                helper.getLevel().setBlockAndUpdate(base.offset(i, 0, 20 + k * 14 + i + w), Blocks.STONE.defaultBlockState());
            }
        }
        float[] worst = new float[]{0};
        helper.runAtTickTime(5, () -> truck.autopilot(1, 0));
        // The worst roll is kept only for the failure message; overturned() decides the test.
        helper.onEachTick(() -> worst[0] = Math.max(worst[0], Math.abs(truck.rollDegrees())));
        helper.runAtTickTime(160, () -> {
            helper.assertFalse(truck.overturned(), "went over on rough ground (rolled " + worst[0] + " degrees)");
            // Past z 30 on its centreline means it has crossed at least the first ridge, which
            // spans z 20 to 23 there.
            helper.assertTrue(truck.getZ() - site.z > 30,
                "did not get across: " + (truck.getZ() - site.z));
            truck.autopilot(0, 0);
            helper.succeed();
        });
    }

    /**
     * Full throttle, then full lock held: the truck must stay on its wheels through the turn.
     */
    @GameTest(template = "flat", timeoutTicks = 200)
    public static void kamazHoldsAHardTurn(GameTestHelper helper) {
        var truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 2, 40)));
        truck.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        helper.runAtTickTime(5, () -> truck.autopilot(1, 0));
        // Fifty ticks of straight running build speed before full left lock comes on at full
        // throttle.
        helper.runAtTickTime(55, () -> truck.autopilot(1, 1));
        helper.runAtTickTime(180, () -> {
            helper.assertTrue(!truck.overturned(),
                "went over in the turn: roll " + truck.rollDegrees());
            helper.succeed();
        });
    }

    /**
     * Tipped to fifty degrees with a rider aboard, a Kamaz goes over: the rider comes out, it takes
     * damage, its parts lie out on its right side, and a click puts it back on its wheels.
     */
    @GameTest(template = "flat", timeoutTicks = 160)
    public static void kamazRollsOverOnceTipped(GameTestHelper helper) {
        var truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 2, 10)));
        truck.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        Player rider = helper.makeMockPlayer(GameType.SURVIVAL);
        helper.runAtTickTime(5, () -> helper.assertTrue(truck.board(rider, 1), "could not get in"));
        // Radians; the negative sign tips it over to its right.
        helper.runAtTickTime(20, () -> truck.suspension.setRoll(Math.toRadians(-50)));
        // Retried each tick until every check passes. The click at the end only happens once the
        // checks before it pass in that same tick.
        helper.succeedWhen(() -> {
            helper.assertTrue(truck.overturned(), "still on its wheels");
            helper.assertTrue(truck.rollDegrees() < -60,
                "went over the wrong way: " + truck.rollDegrees());
            helper.assertFalse(truck.hasPassenger(rider), "the rider stayed in");
            helper.assertTrue(truck.integrity() < 1, "no damage");
            // Lying over, the hull's own box no longer collides; only its parts do.
            helper.assertFalse(truck.canBeCollidedWith(), "its own box still stands in the middle");
            // And it rests on its side — its blocks put out to the right, not left standing.
            double out = 0;
            // Yaw plus 90 points to the truck's right: at yaw 0 the truck faces +Z and this vector
            // points to −X.
            Vec3 right = Vec3.directionFromRotation(0, truck.getYRot() + 90);
            for (var part : truck.getParts()) {
                // No part may reach 2.9 blocks above the hull's y, the height it has when upright.
                helper.assertTrue(part.getBoundingBox().maxY < truck.getY() + 2.9,
                    "a block stands as high as an upright truck");
                Vec3 d = part.getBoundingBox().getCenter().subtract(truck.position());
                // Averages each part's offset along the right vector. A mean above 0.3 means the
                // parts lie over on the right, where a −50 degree roll should tip it.
                out += (d.x * right.x + d.z * right.z) / truck.getParts().length;
            }
            helper.assertTrue(out > 0.3, "its blocks are not out on its right side: " + out);
            // The player clicks the hull to get it back on its wheels.
            truck.interact(rider, InteractionHand.MAIN_HAND);
            helper.assertFalse(truck.overturned(), "a click did not put it back on its wheels");
        });
    }

    /**
     * A click from beside the cab toward the driver's seat first opens the door without letting the
     * player in; the same click again puts the player at the wheel, and the door shuts behind him.
     */
    @GameTest(template = "flat", timeoutTicks = 80)
    public static void kamazDoorOpensThenSeatTakes(GameTestHelper helper) {
        var truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 2, 20)));
        // A 30 degree yaw keeps the hull axes off the world axes, so onHull's rotation is
        // exercised.
        truck.moveTo(site.x, site.y, site.z, 30, 0);
        helper.getLevel().addFreshEntity(truck);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Function<Vec3, Vec3> world = v -> truck.position().add(truck.onHull(v.x, v.y, v.z));
        helper.runAtTickTime(10, () -> {
            Vec3 eye = world.apply(new Vec3(-2.2, 2.0, 2.8));
            Vec3 seat = world.apply(new Vec3(-0.65, 1.75, 2.85625));
            Vec3 look = seat.subtract(eye).normalize();
            // The same eye and ray are used twice. The first use must stop at the door; the second
            // passes through it to the seat.
            helper.assertTrue(truck.useAt(player, eye, look), "the click reached nothing");
            helper.assertTrue(truck.doorOpen(0), "the driver's door did not open");
            helper.assertTrue(truck.driver() == null, "got in through a shut door");
            // The same click again, now through the open door, reaches the seat.
            helper.assertTrue(truck.useAt(player, eye, look), "the second click reached nothing");
            helper.assertTrue(truck.driver() == player, "not at the wheel after clicking the seat");
        });
        helper.runAtTickTime(40, () -> {
            helper.assertFalse(truck.doorOpen(0), "the door did not shut behind the driver");
            player.stopRiding();
            helper.succeed();
        });
    }

    /**
     * The launcher throws its drone: a Geran-2 riding the truck leaves its ramp at launch, rearward,
     * without damaging the truck, and hits within four blocks of its target.
     */
    @GameTest(template = "flat", timeoutTicks = 400)
    public static void launcherThrowsGeranOffItsRamp(GameTestHelper helper) {
        var truck = ModEntities.KAMAZ_UAV.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 2, 60)));
        truck.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        var drone = ModEntities.GERAN2.get().create(helper.getLevel());
        // Yaw 180 faces −Z, toward the target behind the truck.
        drone.moveTo(site.x, site.y + 2, site.z, 180, 0);
        helper.getLevel().addFreshEntity(drone);
        helper.assertTrue(drone.startRiding(truck), "could not put the drone on a ramp");
        // 45 blocks in −Z from the truck.
        Vec3 target = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 15)));
        // Sampled before launch; the check below needs it exactly unchanged.
        float integrity = truck.integrity();
        helper.runAtTickTime(10, () -> drone.launch(List.of(), target, 20, UUID.randomUUID()));
        helper.runAtTickTime(70, () -> {
            helper.assertFalse(drone.isPassenger(), "still on its ramp");
            helper.assertTrue(drone.isFlying(), "not flying: " + drone.getState());
            // By tick 70 the drone must be over 4 blocks toward −Z, the side the target lies on.
            helper.assertTrue(drone.getZ() < site.z - 4,
                "not thrown off rearward: z " + (drone.getZ() - site.z));
            helper.assertTrue(truck.integrity() == integrity && !truck.isWreck(),
                "the launch damaged the truck");
        });
        // The drone's last position before it detonated or was removed.
        Vec3[] last = new Vec3[]{drone.position()};
        helper.onEachTick(() -> {
            if (drone.getState() != GuidedMunition.State.DETONATED && !drone.isRemoved()) last[0] = drone.position();
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(drone.getState() == GuidedMunition.State.DETONATED || drone.isRemoved(),
                "has not hit yet");
            // Only the horizontal miss is checked; height is ignored.
            double miss = Math.hypot(last[0].x - target.x, last[0].z - target.z);
            helper.assertTrue(miss < 4, "hit " + (int) miss + " blocks from the target");
        });
    }

    /**
     * Loading: a ramp takes one Geran-2 and no Orion, the launcher takes two drones and no third,
     * and the loaded drones sit on the vehicle as passengers.
     */
    @GameTest(template = "flat", timeoutTicks = 40)
    public static void rampsAndLauncherAreLoadedFromTheLaptop(GameTestHelper helper) {
        var ramp = ModEntities.LAUNCH_RAMP.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 1, 6)));
        ramp.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(ramp);
        var truck = ModEntities.KAMAZ_UAV.get().create(helper.getLevel());
        Vec3 bay = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 2, 30)));
        truck.moveTo(bay.x, bay.y, bay.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);

        // Tried while the ramp is still empty, so a refusal here comes from the type, not from
        // lack of room.
        helper.assertFalse(ramp.loadNew(MunitionTypes.ORION), "an Orion went on a ramp's rail");
        helper.assertTrue(ramp.hasRoom() && ramp.loadNew(MunitionTypes.GERAN2), "the empty ramp took no drone");
        helper.assertTrue(ramp.getFirstPassenger() instanceof GuidedMunition m && MunitionTypes.of(m) == MunitionTypes.GERAN2,
            "no Geran-2 sits on the ramp");
        // If hasRoom is true, loadNew is never called and the assertion fails. Both must be false
        // to pass.
        helper.assertFalse(ramp.hasRoom() || ramp.loadNew(MunitionTypes.GERAN2), "a second drone went on the ramp");

        // Two different types must both go on; the second is only tried if the first was taken.
        helper.assertTrue(truck.loadNew(MunitionTypes.GERAN4) && truck.loadNew(MunitionTypes.GERAN2),
            "the launcher took fewer than two");
        // The third load is tried only once no rails are free and no room is reported.
        helper.assertTrue(truck.freeRails() == 0 && !truck.hasRoom() && !truck.loadNew(MunitionTypes.GERAN2),
            "the launcher took a third");
        helper.assertTrue(truck.getPassengers().size() >= 2, "the launcher's drones are not on it");
        helper.succeed();
    }

    /** A Geran-2 riding a ramp climbs off its rail at launch and hits within four blocks of its
     *  target. */
    @GameTest(template = "flat", timeoutTicks = 400)
    public static void rampLaunchesGeranUpItsRail(GameTestHelper helper) {
        var ramp = ModEntities.LAUNCH_RAMP.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 1, 6)));
        // Yaw −45 faces +X and +Z, toward the target at (56, 1, 56) from (6, 1, 6).
        ramp.moveTo(site.x, site.y, site.z, -45, 0);
        helper.getLevel().addFreshEntity(ramp);
        var drone = ModEntities.GERAN2.get().create(helper.getLevel());
        drone.moveTo(site.x, site.y + 1, site.z, -45, 0);
        helper.getLevel().addFreshEntity(drone);
        helper.assertTrue(drone.startRiding(ramp), "could not put the drone on the ramp");
        Vec3 target = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(56, 1, 56)));
        helper.runAtTickTime(10, () -> drone.launch(List.of(), target, 20, UUID.randomUUID()));
        helper.runAtTickTime(20, () -> {
            helper.assertFalse(drone.isPassenger(), "still on the rail");
            // Ten ticks after launch it must be over 1.5 blocks up, having started 1 block up.
            helper.assertTrue(drone.getY() > site.y + 1.5, "not climbing off the rail: y " + (drone.getY() - site.y));
        });
        Vec3[] last = new Vec3[]{drone.position()};
        helper.onEachTick(() -> {
            if (drone.getState() != GuidedMunition.State.DETONATED && !drone.isRemoved()) last[0] = drone.position();
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(drone.getState() == GuidedMunition.State.DETONATED || drone.isRemoved(),
                "has not hit yet");
            double miss = Math.hypot(last[0].x - target.x, last[0].z - target.z);
            helper.assertTrue(miss < 4, "hit " + (int) miss + " blocks from the target");
        });
    }

    /**
     * Ordered onto its jacks while the throttle is open, the Skynex holds its place, is deployed by
     * tick 90, and then shoots down a Geran-2 flying past.
     */
    @GameTest(template = "flat", timeoutTicks = 500, batch = "skynexDeploysAndShootsDownGeran2")
    public static void skynexDeploysAndShootsDownGeran2(GameTestHelper helper) {
        // Its own batch name puts it in a batch of its own, so no other test runs alongside its
        // drone and gunfire.
        var skynex = ModEntities.SKYNEX.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        skynex.moveTo(site.x, site.y, site.z, 135, 0);
        helper.getLevel().addFreshEntity(skynex);

        // The jacks and full throttle are ordered in the same tick. The next check needs the jacks
        // to win.
        helper.runAtTickTime(5, () -> { skynex.deploy(true); skynex.autopilot(1, 0); });
        // The hull must not move while the jacks go down.
        helper.runAtTickTime(60, () -> helper.assertTrue(
            Math.hypot(skynex.getX() - site.x, skynex.getZ() - site.z) < 0.2,
            "drove off while going onto its jacks: " + skynex.position().subtract(site)));
        // Created here so the checks below can reach it. It only enters the level at tick 90.
        var drone = ModEntities.GERAN2.get().create(helper.getLevel());
        helper.runAtTickTime(90, () -> {
            skynex.autopilot(0, 0);
            // Ticks 5 to 90 are 85 ticks, about 4.25 seconds at 20 ticks a second.
            helper.assertTrue(skynex.deployed(), "not on its jacks after four seconds: " + skynex.stance());
            // The drone starts at (4, 1, 4) and heads for (90, 1, 90), so it passes over the
            // Skynex at (48, 1, 48) on the x = z diagonal.
            Vec3 spawn = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4)));
            drone.moveTo(spawn.x, spawn.y, spawn.z, -45, 0);
            helper.getLevel().addFreshEntity(drone);
            drone.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(90, 1, 90))),
                20, UUID.randomUUID());
        });
        helper.succeedWhen(() -> {
            // Holds the checks until the drone has been launched.
            helper.assertTrue(helper.getTick() > 90, "not yet");
            helper.assertTrue(skynex.ammo() < 252, "the Skynex never fired");
            var state = drone.getState();
            // A drone that is falling counts as shot down, as well as one that detonated or was
            // removed.
            helper.assertTrue(state == GuidedMunition.State.FALLING || state == GuidedMunition.State.DETONATED
                || drone.isRemoved(), "the drone is still flying");
        });
    }

    /** Cars ride through a hard turn the way the Kamaz does: at full throttle into lock they must
     *  circle and never go over — for either the UAZ or the HMMWV. */
    @GameTest(template = "flat", timeoutTicks = 220)
    public static void carsTakeHardTurnsUpright(GameTestHelper helper) {
        var uaz = ModEntities.UAZ_PATRIOT.get().create(helper.getLevel());
        var hmmwv = ModEntities.HMMWV.get().create(helper.getLevel());
        Vec3 uazStart = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(24, 1, 70)));
        Vec3 hmmwvStart = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(70, 1, 70)));
        uaz.moveTo(uazStart.x, uazStart.y, uazStart.z, 0, 0);
        hmmwv.moveTo(hmmwvStart.x, hmmwvStart.y, hmmwvStart.z, 0, 0);
        helper.getLevel().addFreshEntity(uaz);
        helper.getLevel().addFreshEntity(hmmwv);
        helper.runAtTickTime(5, () -> {
            // Opposite locks on two cars 46 blocks apart, so their circles stay apart.
            uaz.autopilot(1, 1);
            hmmwv.autopilot(1, -1);
        });
        helper.runAtTickTime(200, () -> {
            helper.assertTrue(!uaz.overturned(), "the UAZ went over in a turn: roll " + uaz.rollDegrees());
            helper.assertTrue(!hmmwv.overturned(), "the HMMWV went over in a turn: roll " + hmmwv.rollDegrees());
            helper.succeed();
        });
    }

    /** A row of blocks under the wheels on one side: each car drives along its own lane with the
     *  row under one track and must not overturn. */
    @GameTest(template = "flat", timeoutTicks = 160)
    public static void carsRideOverBlocksOnOneSideUpright(GameTestHelper helper) {
        var uaz = ModEntities.UAZ_PATRIOT.get().create(helper.getLevel());
        var hmmwv = ModEntities.HMMWV.get().create(helper.getLevel());
        ArmyTruckEntity[] cars = {uaz, hmmwv};
        int[] columns = {30, 60};
        for (int i = 0; i < 2; i++) {
            var car = cars[i];
            Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(columns[i], 1, 4)));
            car.moveTo(site.x, site.y, site.z, 0, 0);
            helper.getLevel().addFreshEntity(car);
            // One column under the +X wheels, which are on the left side at yaw 0. The row runs
            // from 6 to 29 blocks ahead, at ground level, so it stands one block high.
            int x = Mth.floor(site.x + car.axles.halfTrack());
            for (int z = Mth.floor(site.z) + 6; z < Mth.floor(site.z) + 30; z++) {
                helper.getLevel().setBlockAndUpdate(new BlockPos(x, Mth.floor(site.y), z),
                    Blocks.STONE.defaultBlockState());
            }
        }
        helper.runAtTickTime(5, () -> {
            uaz.autopilot(1, 0);
            hmmwv.autopilot(1, 0);
        });
        helper.runAtTickTime(150, () -> {
            helper.assertTrue(!uaz.overturned(), "the UAZ went over on the blocks: roll " + uaz.rollDegrees());
            helper.assertTrue(!hmmwv.overturned(), "the HMMWV went over on the blocks: roll " + hmmwv.rollDegrees());
            helper.succeed();
        });
    }

    /**
     * An overturned car comes to rest on its roof: placed upside-down with its roof below the top of
     * the ground, it ends up with the roof on the ground, not sunk into it.
     */
    @GameTest(template = "flat", timeoutTicks = 100)
    public static void overturnedCarNotInTheGround(GameTestHelper helper) {
        var car = ModEntities.UAZ_PATRIOT.get().create(helper.getLevel());
        BlockPos at = helper.absolutePos(new BlockPos(60, 1, 20));
        double ground = helper.getLevel().getHeight(
            Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ());
        // Placed upside-down, its roof 0.6 below the top of the ground.
        double roofOff = 2.0 * car.kind.massHeight - car.body.height();
        // Puts the flipped roof 0.6 below the ground's top, so the test needs the car to be pushed
        // up out of the ground.
        car.moveTo(at.getX() + 0.5, ground - 0.6 - roofOff, at.getZ() + 0.5, 0, 0);
        car.suspension.setRoll(Math.PI); // 180 degrees: upside-down
        helper.getLevel().addFreshEntity(car);
        helper.runAtTickTime(60, () -> {
            double roofY = car.getY() + roofOff - ground;
            helper.assertTrue(car.overturned(), "it did not stay on its roof");
            helper.assertTrue(roofY > -0.2 && roofY < 0.4,
                "its roof " + String.format(Locale.ROOT, "%.2f", roofY)
                + " from the top of the ground");
            helper.succeed();
        });
    }

    /**
     * A car set just past the edge of a ledge comes down and rests: after the settle it turns less
     * than a degree a tick, stands on something, and lies below the ledge's top.
     */
    @GameTest(template = "flat", timeoutTicks = 200)
    public static void carsOverAnEdgeComeToRest(GameTestHelper helper) {
        var uaz = ModEntities.UAZ_PATRIOT.get().create(helper.getLevel());
        var hmmwv = ModEntities.HMMWV.get().create(helper.getLevel());
        ArmyTruckEntity[] cars = {uaz, hmmwv};
        int[] rows = {16, 50};
        for (int i = 0; i < 2; i++) {
            // A ledge five blocks high. Its top is at relative y 6 and its edge faces +X at x 35.
            for (int x = 20; x < 35; x++) for (int z = rows[i] - 6; z < rows[i] + 7; z++) {
                for (int y = 1; y <= 5; y++) helper.setBlock(new BlockPos(x, y, z), Blocks.STONE);
            }
            // A quarter block past the ledge's edge, at the height of its top.
            Vec3 site = Vec3.atLowerCornerOf(helper.absolutePos(new BlockPos(35, 6, rows[i]))).add(0.25, 0, 0.5);
            cars[i].moveTo(site.x, site.y, site.z, 0, 0);
            helper.getLevel().addFreshEntity(cars[i]);
        }
        float[][] turned = new float[2][1]; // worst one-tick turn after the settle
        helper.onEachTick(() -> {
            // Only ticks after 140 count, so the fall itself is not measured.
            if (helper.getTick() > 140) for (int n = 0; n < 2; n++) {
                var s = cars[n].suspension;
                // Wraps the roll change so a swing across ±180 degrees reads as a small turn, not
                // nearly 360; 0.017453292 is π/180, so it goes to radians and back, giving
                // degrees. Pitch change is added, so one number covers both axes.
                turned[n][0] = Math.max(turned[n][0],
                    (float) Math.toDegrees(Math.abs(Mth.wrapDegrees(Math.toDegrees(s.roll - s.rollO)) * 0.017453292f))
                        + (float) Math.toDegrees(Math.abs(s.pitch - s.pitchO)));
            }
        });
        helper.runAtTickTime(180, () -> {
            for (int n = 0; n < 2; n++) {
                String name = n == 0 ? "the UAZ" : "the HMMWV";
                // Relative y 1, the ground at the ledge's foot. Resting under 2.5 above it means
                // it came down.
                double floor = helper.absolutePos(new BlockPos(35, 1, rows[n])).getY();
                helper.assertTrue(turned[n][0] < 1.0f,
                    name + " still turns over at the edge: " + turned[n][0] + " degrees a tick, roll "
                        + cars[n].rollDegrees());
                helper.assertTrue(cars[n].suspension.rests(), name + " rests on nothing");
                helper.assertTrue(cars[n].getY() < floor + 2.5,
                    name + " did not come down off the ledge: y " + (cars[n].getY() - floor));
            }
            helper.succeed();
        });
    }

    /**
     * A block under the MAN's front left wheel alone: that wheel's travel rises while the truck stays
     * on its wheels and the body does not jump onto the block.
     */
    @GameTest(template = "flat", timeoutTicks = 60)
    public static void manWheelRidesOverABlock(GameTestHelper helper) {
        var truck = ModEntities.MAN.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 2, 40)));
        truck.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        double forward = truck.axles.forward()[0];
        double half = truck.axles.halfTrack();
        // The block sits at the first axle's offset ahead, on the +X side: under the front left
        // wheel.
        helper.getLevel().setBlockAndUpdate(
            BlockPos.containing(site.x + half, site.y, site.z + forward), Blocks.STONE.defaultBlockState());
        helper.runAtTickTime(50, () -> {
            double[] t = truck.suspension.travel;
            // Wheel 0 must have risen more than 0.1 relative to wheel 1.
            helper.assertTrue(t[0] - t[1] > 0.1, "the front left wheel did not ride up: " + Arrays.toString(t));
            helper.assertTrue(truck.suspension.grounded(), "not standing on its wheels");
            // The hull may move at most 0.6 from its start height.
            helper.assertTrue(Math.abs(truck.getY() - site.y) < 0.6,
                "the body jumped onto the block: y " + (truck.getY() - site.y));
            helper.succeed();
        });
    }
}
