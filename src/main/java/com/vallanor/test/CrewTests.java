/*
 * Game tests that spawn the mod's vehicles, drones and air-defence pieces in a flat template and
 * drive them through the same calls a player's clicks and held items would make. Most tests turn
 * hull-local offsets into world points with the vehicle's onHull, aim a mock player from one such
 * point at another, and then click with useAt or interact. Steps run at fixed ticks through
 * runAtTickTime, so each check depends on the ticks that have passed since the entities were
 * added. Tests that wait on a flight use succeedWhen, and those clean up only once every assertion
 * in the polled block has passed. Players are unseated and spawned drones discarded at the end.
 */
package com.vallanor.test;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.DerivatsiyaEntity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.ManpadsMissileEntity;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.item.CamoNetItem;
import com.vallanor.item.ManpadsItem;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for crewing the vehicles, camo nets and air defence.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class CrewTests {

    /** Turn a player to look from an eye position at a point. */
    private static void aim(Player player, Vec3 eye, Vec3 at) {
        // The look vector runs from the eye to the point. Yaw is atan2(-dx, dz) in degrees, so a
        // point straight along +z gives yaw 0 and one along +x gives atan2(-1, 0) = -90. Pitch is
        // the negated elevation angle, so a point above the eye gives a negative pitch.
        Vec3 d = at.subtract(eye);
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        // moveTo places the player's feet, so the eye height is taken off to put the eye exactly
        // at the requested point. The head rotation is then set to match the body yaw.
        player.moveTo(eye.x, eye.y - player.getEyeHeight(), eye.z, yaw, pitch);
        player.setYHeadRot(yaw);
    }

    @GameTest(template = "flat", timeoutTicks = 40)
    public static void gepardTakenByClickingItsSeats(GameTestHelper helper) {
        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 1, 30)));
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        // The Gepard is switched to OFF before it joins the level, so it starts in that mode from
        // its first tick.
        gepard.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(gepard);

        Player driver = helper.makeMockPlayer(GameType.SURVIVAL);
        Player gunner = helper.makeMockPlayer(GameType.SURVIVAL);
        // Reads the vehicle's position each time it is applied, so every hull offset is turned
        // into world space from where the entity actually is when the click happens.
        Function<Vec3, Vec3> world = v -> gepard.position().add(gepard.onHull(v.x, v.y, v.z));

        helper.runAtTickTime(5, () -> {
            // Both players are aimed from the same eye point at the same hull point. The seat each
            // of them gets therefore depends only on which seats are already taken, not on where
            // they click.
            aim(gunner, world.apply(new Vec3(2.6, 2.2, 3.4)), world.apply(new Vec3(0.6875, 1.8, 2.5)));
            gepard.interact(gunner, InteractionHand.MAIN_HAND);
            helper.assertTrue(gepard.operator() == gunner,
                    "a click on the hatch did not put them at the guns");
            // With only the gunner aboard, controller() falls back to the gunner.
            helper.assertTrue(gepard.controller() == gunner, "alone aboard, the gunner does not drive");

            aim(driver, world.apply(new Vec3(2.6, 2.2, 3.4)), world.apply(new Vec3(0.6875, 1.8, 2.5)));
            gepard.interact(driver, InteractionHand.MAIN_HAND);
            helper.assertTrue(gepard.driver() == driver,
                    "a second click on the hatch did not put another at the levers");
            // Once someone sits at the levers, control passes to the driver while the gunner stays
            // at the guns.
            helper.assertTrue(gepard.controller() == driver, "the gunner drives although the driver is at the levers");

            // With the driver out, control must return to the gunner. The gunner is then unseated
            // so no player is left riding when the test ends.
            driver.stopRiding();
            helper.assertTrue(gepard.controller() == gunner, "with the levers empty the gunner does not drive");
            gunner.stopRiding();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 40)
    public static void skynexDoorsThenSeats(GameTestHelper helper) {
        SkynexEntity skynex = ModEntities.SKYNEX.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(40, 1, 20)));
        skynex.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(skynex);

        Player gunner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player driver = helper.makeMockPlayer(GameType.SURVIVAL);
        Function<Vec3, Vec3> world = v -> skynex.position().add(skynex.onHull(v.x, v.y, v.z));

        helper.runAtTickTime(10, () -> {
            // On the right, the doors are shut: the first click opens them.
            Vec3 eye = world.apply(new Vec3(2.6, 2.4, 3.4));
            // Hull points for the right side use positive x. The matching left-side check below
            // mirrors them to negative x.
            Vec3 seat = world.apply(new Vec3(0.6, 2.2, 3.3));
            Vec3 look = seat.subtract(eye).normalize();
            // useAt takes an eye position and a unit look direction, and returns true when the
            // click hit something on the hull. Door indices put the right door at 1 and the left
            // door at 0.
            helper.assertTrue(skynex.useAt(gunner, eye, look) && skynex.doorOpen(1),
                    "the right door did not open");
            helper.assertTrue(skynex.operator() == null, "got in through a shut door");

            // The second click goes to the seat it opened the way to.
            helper.assertTrue(skynex.useAt(gunner, eye, look) && skynex.operator() == gunner,
                    "not at the computer after clicking its seat");

            // The same on the left, for the driver.
            eye = world.apply(new Vec3(-2.6, 2.4, 3.4));
            seat = world.apply(new Vec3(-0.6, 2.2, 3.3));
            look = seat.subtract(eye).normalize();
            helper.assertTrue(skynex.useAt(driver, eye, look) && skynex.doorOpen(0),
                    "the left door did not open");
            helper.assertTrue(skynex.useAt(driver, eye, look) && skynex.driver() == driver,
                    "not at the wheel after clicking its seat");

            // Both seats taken: a move to the wheel does not steal it...
            helper.assertTrue(!skynex.board(gunner, 1) && skynex.operator() == gunner,
                    "the gunner took the wheel from the driver");
            // ...but they may change seats once the other has left it.
            driver.stopRiding();
            // A seat change moves the player rather than adding a second seat, so the operator
            // seat is empty afterwards.
            helper.assertTrue(skynex.board(gunner, 1) && skynex.driver() == gunner && skynex.operator() == null,
                    "the gunner could not change to the empty wheel");
            gunner.stopRiding();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 270)
    public static void skynexGunMeetsTheCab(GameTestHelper helper) {
        SkynexEntity skynex = ModEntities.SKYNEX.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 1, 40)));
        skynex.moveTo(site.x, site.y, site.z, 0, 0);
        // The mode is set to OFF here as well, so the turret follows only the gunner's look during
        // the test.
        skynex.setMode(Strela10Entity.Mode.OFF);
        helper.getLevel().addFreshEntity(skynex);

        Player gunner = helper.makeMockPlayer(GameType.SURVIVAL);
        // Turns the gunner to look at the given yaw and pitch.
        BiConsumer<Float, Float> look = (yaw, pitch) -> {
            gunner.setYRot(yaw);
            gunner.setYHeadRot(yaw);
            gunner.setXRot(pitch);
        };

        // On her jacks she turns towards where her crewman looks.
        helper.runAtTickTime(5, () -> skynex.deploy(true));
        // Ninety ticks after deploy(true) the vehicle must report itself on its jacks. Boarding
        // seat 0 then makes the player the one whose look the turret follows.
        helper.runAtTickTime(95, () -> {
            helper.assertTrue(skynex.deployed(), "not on its jacks: " + skynex.stance());
            helper.assertTrue(skynex.board(gunner, 0), "the gunner did not get in");
            look.accept(90F, 0F);
        });
        helper.runAtTickTime(130, () -> {
            // Thirty-five ticks after the gunner turns to yaw 90, the turret must be within 2
            // degrees of 90.
            helper.assertTrue(Math.abs(skynex.turretYaw() - 90) < 2F,
                    "the turret did not turn to the side: " + skynex.turretYaw());

            // Lowered, it stops against the cab.
            look.accept(0F, 15F);
        });
        helper.runAtTickTime(165, () -> {
            // The absolute turret yaw is checked, so stopping about 38 degrees to either side
            // passes. The tolerance is 0.5 degrees.
            helper.assertTrue(Math.abs(Math.abs(skynex.turretYaw()) - 38) < 0.5 && skynex.gunPitch() < -9,
                    "the barrel did not stop against the cab: turret " + skynex.turretYaw()
                            + ", gun " + skynex.gunPitch());

            // And raised it goes on over, the turret coming back to its middle...
            look.accept(0F, -40F);
        });
        helper.runAtTickTime(200, () -> {
            // Raised to -40, the gun clears the cab, and the turret must then reach within 1
            // degree of centre.
            helper.assertTrue(Math.abs(skynex.turretYaw()) < 1 && skynex.gunPitch() > 30,
                    "raised, it did not go on over the cab: turret " + skynex.turretYaw()
                            + ", gun " + skynex.gunPitch());

            // ...and lowered again it comes to rest on the roof.
            look.accept(0F, 15F);
        });
        helper.runAtTickTime(225, () -> {
            // Looking down 15 degrees with the turret centred now ends with the gun resting at
            // about 26 degrees, within 0.5.
            helper.assertTrue(Math.abs(skynex.turretYaw()) < 1 && Math.abs(skynex.gunPitch() - 26) < 0.5,
                    "it did not come to rest on the roof: turret " + skynex.turretYaw()
                            + ", gun " + skynex.gunPitch());

            // With the aim held, the gunner looking somewhere else must not move the gun.
            skynex.holdAim(gunner, true);
            look.accept(90F, 0F);
        });
        helper.runAtTickTime(255, () -> {
            helper.assertTrue(Math.abs(skynex.turretYaw()) < 1,
                    "the gun followed the gunner looking round from outside: " + skynex.turretYaw());
            // The gunner is unseated before succeed so the player is not left riding.
            gunner.stopRiding();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 40)
    public static void uazDoorThenSeat(GameTestHelper helper) {
        ArmyTruckEntity car = ModEntities.UAZ_PATRIOT.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 2, 20)));
        // The car is placed turned 30 degrees. Every eye and seat point is derived through onHull
        // from this placed car, so the clicks are set relative to its body.
        car.moveTo(site.x, site.y, site.z, 30, 0);
        helper.getLevel().addFreshEntity(car);

        Player driver = helper.makeMockPlayer(GameType.SURVIVAL);
        Player passenger = helper.makeMockPlayer(GameType.SURVIVAL);
        Function<Vec3, Vec3> world = v -> car.position().add(car.onHull(v.x, v.y, v.z));

        helper.runAtTickTime(10, () -> {
            // Level with the driver's door: the first click opens it.
            Vec3 eye = world.apply(new Vec3(-2.0, 1.5, 0.3));
            // The eye is left of the driver's door and aimed at the driver's seat. The first click
            // must open door 0 without seating anyone, and the identical second click must seat
            // the driver.
            Vec3 seat = world.apply(new Vec3(-0.42375, 0.823125, 0.17375));
            Vec3 look = seat.subtract(eye).normalize();
            helper.assertTrue(car.useAt(driver, eye, look), "the click reached nothing");
            helper.assertTrue(car.doorOpen(0), "the driver's door did not open");
            helper.assertTrue(car.driver() == null, "got in through a shut door");

            // The second click goes where the first opened the way to.
            helper.assertTrue(car.useAt(driver, eye, look), "the second click reached nothing");
            helper.assertTrue(car.driver() == driver, "not at the wheel after clicking the seat");

            // And the rear right door works the same for a passenger.
            eye = world.apply(new Vec3(2.0, 1.5, -0.7));
            // The rear right seat mirrors the driver's seat in x and lies further back in z. Its
            // door and its seat both use index 3.
            seat = world.apply(new Vec3(0.42375, 0.823125, -0.684375));
            look = seat.subtract(eye).normalize();
            helper.assertTrue(car.useAt(passenger, eye, look) && car.doorOpen(3),
                    "the rear right door did not open");
            helper.assertTrue(car.useAt(passenger, eye, look) && car.seatOf(passenger) == 3,
                    "not on the back seat on the right");
            driver.stopRiding();
            passenger.stopRiding();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 40)
    public static void kamazDoorwayClickSitsThePlayer(GameTestHelper helper) {
        ArmyTruckEntity truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 2, 20)));
        // The Kamaz is set at yaw 45, and the click is aimed at the door itself rather than a
        // seat. The second click, along the same line through the now-open doorway, must still put
        // the player at the wheel.
        truck.moveTo(site.x, site.y, site.z, 45, 0);
        helper.getLevel().addFreshEntity(truck);

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        Function<Vec3, Vec3> world = v -> truck.position().add(truck.onHull(v.x, v.y, v.z));

        helper.runAtTickTime(10, () -> {
            // Before the door: the first click opens it.
            Vec3 eye = world.apply(new Vec3(-2.6, 1.62, 2.4));
            Vec3 door = world.apply(new Vec3(-1.18, 1.6, 2.6));
            Vec3 look = door.subtract(eye).normalize();
            helper.assertTrue(truck.useAt(player, eye, look) && truck.doorOpen(0),
                    "the cab door did not open");

            // A click into the open doorway sits you down.
            helper.assertTrue(truck.useAt(player, eye, look) && truck.driver() == player,
                    "a click into the open doorway did not seat the player");
            player.stopRiding();
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 60)
    public static void ridersGetOutByTheirDoors(GameTestHelper helper) {
        // The two vehicles face different yaws (30 and -60), so the exit checks are made in each
        // vehicle's hull frame through toHull rather than on world coordinates.
        ArmyTruckEntity car = ModEntities.UAZ_PATRIOT.get().create(helper.getLevel());
        ArmyTruckEntity truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 2, 20)));
        Vec3 b = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(50, 2, 40)));
        car.moveTo(a.x, a.y, a.z, 30, 0);
        truck.moveTo(b.x, b.y, b.z, -60, 0);
        helper.getLevel().addFreshEntity(car);
        helper.getLevel().addFreshEntity(truck);

        Player driver = helper.makeMockPlayer(GameType.SURVIVAL);
        Player back = helper.makeMockPlayer(GameType.SURVIVAL);
        Player soldier = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAtTickTime(10, () -> {
            // board places each rider straight into a seat index without any clicks: 0 is the
            // car's driver, 3 its rear right, and 4 a seat in the truck.
            helper.assertTrue(car.board(driver, 0) && car.board(back, 3)
                    && truck.board(soldier, 4), "could not get them in");
            driver.stopRiding();
            back.stopRiding();
            soldier.stopRiding();

            // Each gets out by the door of the seat they rode in.
            Vec3 d = car.toHull(driver.position());
            Vec3 r = car.toHull(back.position());
            Vec3 s = truck.toHull(soldier.position());
            // Negative hull x is the left side. The driver must land more than 0.9 out to the left
            // and within 1.2 of z 0.35, beside the front left door.
            helper.assertTrue(d.x < -0.9 && Math.abs(d.z - 0.35) < 1.2,
                    "the driver got out at " + d + ", not by the front left door");
            helper.assertTrue(r.x > 0.9 && Math.abs(r.z + 0.62) < 1.2,
                    "the one behind on the right got out at " + r + ", not by their door");
            // Negative hull z is the rear. The soldier must land more than 4.4 behind centre and
            // within 1.3 of the centreline, that is, behind the tailgate.
            helper.assertTrue(s.z < -4.4 && Math.abs(s.x) < 1.3,
                    "the soldier in the back got out at " + s + ", not over the tailgate");
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 40)
    public static void wrenchPacksAVehicleUp(GameTestHelper helper) {
        ArmyTruckEntity car = ModEntities.UAZ_PATRIOT.get().create(helper.getLevel());
        Vec3 a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 2, 20)));
        car.moveTo(a.x, a.y, a.z, 0, 0);
        helper.getLevel().addFreshEntity(car);

        Player driver = helper.makeMockPlayer(GameType.SURVIVAL);
        Player mechanic = helper.makeMockPlayer(GameType.SURVIVAL);

        helper.runAtTickTime(5, () -> {
            car.board(driver, 0);
            // A crouching click does not pack it up.
            mechanic.setShiftKeyDown(true);
            car.interact(mechanic, InteractionHand.MAIN_HAND);
            helper.assertFalse(car.isRemoved(), "sneak + right-click still packs it up");
            mechanic.setShiftKeyDown(false);
            // A click with the wrench in hand does.
            mechanic.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WRENCH.get()));
            // The wrench is tried by posting the entity-interact event on the NeoForge bus instead
            // of calling car.interact, so the packing must be done by a handler of that event. It
            // must remove the car and unseat the driver in the same tick.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(mechanic,
                    InteractionHand.MAIN_HAND, car));
            helper.assertTrue(car.isRemoved(), "the wrench did not pack it up");
            helper.assertFalse(driver.isPassenger(), "the driver is still aboard");
            helper.succeed();
        });
    }

    @GameTest(template = "flat", timeoutTicks = 120)
    public static void camoNetTiesAVehicleDown(GameTestHelper helper) {
        ArmyTruckEntity truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 2, 10)));
        truck.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);

        // Two nets, so one is left over once the truck is covered.
        ItemStack nets = new ItemStack(ModItems.CAMO_NET.get(), 2);
        // A one-element array lets the tick-5 lambda record the start z for the later lambdas to
        // read.
        double[] start = new double[1];
        helper.runAtTickTime(5, () -> {
            // cover takes one net from the given stack, leaving 1 of the 2. It must also mark the
            // truck netted.
            helper.assertTrue(CamoNetItem.cover(player, truck, nets),
                    "the net did not go over");
            helper.assertTrue(truck.netted() && nets.getCount() == 1,
                    "the truck is not under the net, or the net was not used up");
            start[0] = truck.getZ();
            // The forward autopilot stays on from tick 5 through tick 100. The truck must hold
            // still while netted and move only after the net comes off.
            truck.autopilot(1F, 0F);
        });
        helper.runAtTickTime(45, () -> {
            // Over 40 ticks under the net, drift in z must stay below 0.05 blocks.
            helper.assertTrue(Math.abs(truck.getZ() - start[0]) < 0.05, "drove "
                    + (truck.getZ() - start[0]) + " blocks under its net");
            helper.assertTrue(CamoNetItem.uncover(player, truck), "the net did not come off");
            // uncover returns the net to the player's inventory. That is separate from the nets
            // stack used to cover, so the inventory count must be exactly 1.
            helper.assertTrue(!truck.netted() && player.getInventory().countItem(ModItems.CAMO_NET.get()) == 1,
                    "the net did not come back to the player");
        });
        helper.runAtTickTime(100, () -> {
            // Heading yaw 0 and the checks on z expect the truck to move along +z. Fifty-five
            // ticks with the net off must cover more than 2 blocks, after which the autopilot is
            // stopped.
            helper.assertTrue(truck.getZ() - start[0] > 2, "it does not drive with the net off");
            truck.autopilot(0F, 0F);
            helper.succeed();
        });
    }

    /**
     * A net hides less the longer a drone watches, the answer is the same each time it is asked,
     * and once a drone has made the target out it stays made out.
     */
    @GameTest(template = "flat", timeoutTicks = 20)
    public static void aNetHidesLessTheLongerADroneWatches(GameTestHelper helper) {
        // The fixed seed makes the 4000 id pairs the same on every run, so the statistical checks
        // below pass or fail the same way each time.
        Random random = new Random(7);
        int n = 4000;
        int[] seconds = {1, 60, 120, 300};
        int[] hidden = new int[seconds.length];
        for (int i = 0; i < n; i++) {
            UUID drone = new UUID(random.nextLong(), random.nextLong());
            UUID target = new UUID(random.nextLong(), random.nextLong());
            // netHides is called twice with the same arguments and must agree, so the result
            // depends only on the drone id, the target id and the seconds.
            helper.assertTrue(OrionEntity.netHides(drone, target, 1) == OrionEntity.netHides(drone, target, 1),
                    "not the same answer twice");
            for (int k = 0; k < seconds.length; k++) {
                boolean hides = OrionEntity.netHides(drone, target, seconds[k]);
                // Once made out, the target is never hidden again later on.
                helper.assertTrue(k == 0 || !hides || OrionEntity.netHides(drone, target, seconds[k - 1]),
                        "made out at " + seconds[k - (k < 1 ? 0 : 1)] + " s, hidden again at " + seconds[k] + " s");
                hidden[k] += hides ? 1 : 0;
            }
        }
        for (int k = 0; k < seconds.length; k++) {
            double share = (double) hidden[k] / n;
            // The observed share of hidden pairs must match 1 - seenThrough(seconds) within 0.03,
            // which is 120 of the 4000 pairs.
            double want = 1 - OrionEntity.seenThrough(seconds[k]);
            helper.assertTrue(Math.abs(share - want) < 0.03, "after " + seconds[k] + " s nets hid "
                    + share + " of the time, not " + want);
        }
        // More than 77 percent must be hidden after 1 s, and fewer than 15 percent after 300 s.
        helper.assertTrue(hidden[0] > n * 0.77 && hidden[3] < n * 0.15,
                "first look " + hidden[0] + ", after five minutes " + hidden[3]);
        helper.succeed();
    }

    /**
     * An Orion on patrol finds a Strela in the open and one whose net it sees through, but not
     * one its net hides.
     */
    @GameTest(template = "flat", timeoutTicks = 120, batch = "orionMissesNettedStrela", skyAccess = true)
    public static void orionMissesWhatIsUnderANet(GameTestHelper helper) {
        Strela10Entity open = ModEntities.STRELA10.get().create(helper.getLevel());
        Strela10Entity netted = ModEntities.STRELA10.get().create(helper.getLevel());
        Strela10Entity seen = ModEntities.STRELA10.get().create(helper.getLevel());
        OrionEntity orion = ModEntities.ORION.get().create(helper.getLevel());

        // Draw ids until the net hides the one and not the other, whatever the hash gives.
        while (!OrionEntity.netHides(orion.getUUID(), netted.getUUID(), 60)) netted.setUUID(UUID.randomUUID());
        while (OrionEntity.netHides(orion.getUUID(), seen.getUUID(), 1)) seen.setUUID(UUID.randomUUID());

        Vec3 a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(30, 1, 40)));
        Vec3 b = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(60, 1, 40)));
        Vec3 c = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(45, 1, 60)));
        open.moveTo(a.x, a.y, a.z, 0, 0);
        netted.moveTo(b.x, b.y, b.z, 0, 0);
        seen.moveTo(c.x, c.y, c.z, 0, 0);
        for (Strela10Entity s : new Strela10Entity[]{open, netted, seen}) {
            s.setMode(Strela10Entity.Mode.OFF);
            helper.getLevel().addFreshEntity(s);
        }
        // The nets are set after the entities join the level. The open Strela has none.
        netted.setNetted(true);
        seen.setNetted(true);

        Vec3 o = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 1, 8)));
        orion.moveTo(o.x, o.y, o.z, 0, 0);
        helper.getLevel().addFreshEntity(orion);

        UUID operator = UUID.randomUUID();
        // The Orion is launched from near one corner towards a point beyond all three Strelas. The
        // operator UUID passed here is the key its finds are filed under in AirDefenceSites.
        orion.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(60, 1, 60))), 120, operator);
        // AirDefenceSites is fetched from the server, not from this test, so anything it records
        // outlives the test.
        AirDefenceSites sites = AirDefenceSites.get(helper.getLevel().getServer());

        // Polled until the flight has passed over all three.
        helper.succeedWhen(() -> {
            helper.assertTrue(sites.spotted(operator, open.getUUID()) != null,
                    "the Strela in the open was not found");
            helper.assertTrue(sites.spotted(operator, netted.getUUID()) == null,
                    "the Strela its net hides was found");
            helper.assertTrue(sites.spotted(operator, seen.getUUID()) != null,
                    "the Strela its net does not hide was not found");
            // Clear the finds and the drone again.
            sites.remove(open.getUUID());
            sites.remove(seen.getUUID());
            orion.discard();
        });
    }

    /**
     * A MANPADS held on a drone does not lock on in under four seconds, will not launch without a
     * lock, and launches once locked.
     */
    @GameTest(template = "flat", timeoutTicks = 200, batch = "manpadsLocksAndLaunches", skyAccess = true)
    public static void manpadsLocksOnInFourSecondsAndLaunches(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Two tubes are held so a launch can be confirmed by the stack dropping to 1.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.IGLA.get(), 2));

        // The drone is aloft and a long way off.
        GuidedMunition drone = ModEntities.ORION.get().create(helper.getLevel());
        Vec3 a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 100, 90)));
        drone.moveTo(a.x, a.y, a.z, 0, 0);
        helper.getLevel().addFreshEntity(drone);
        drone.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2000, 1, 90))), 120, UUID.randomUUID());

        // Once aiming, keep the look on the drone every tick as it flies on.
        Vec3 eye = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(44, 2, 2)));
        // Holds the tick at which aiming began, or -1 when not aiming. The per-tick handler reads
        // it to decide whether to keep re-aiming.
        int[] aimedAt = {-1};
        // Each tick the player is re-aimed at the drone's current centre and aimTick is called, so
        // the seeker keeps tracking a moving target for as long as aiming lasts.
        helper.onEachTick(() -> {
            if (aimedAt[0] >= 0 && !drone.isRemoved()) {
                aim(player, eye, drone.getBoundingBox().getCenter());
                ManpadsItem.aimTick(player);
            }
        });

        // Start aiming at the drone.
        helper.runAtTickTime(40, () -> {
            aim(player, eye, drone.getBoundingBox().getCenter());
            ManpadsItem.aim(player, true);
            aimedAt[0] = (int) helper.getTick();
        });
        // A second in: the seeker holds the drone, but there is no lock yet and nothing launches.
        helper.runAtTickTime(60, () -> {
            // Twenty ticks after aiming begins, the seeker must hold this drone by entity id. It
            // must not yet be locked, and fire must refuse.
            helper.assertTrue(ManpadsItem.seeker(player) != null && ManpadsItem.seeker(player).target() == drone.getId(),
                    "the seeker lost the drone: " + ManpadsItem.seeker(player) + ", drone " + drone.getState()
                            + " at " + drone.getBoundingBox().getCenter().distanceTo(eye) + " blocks");
            helper.assertFalse(ManpadsItem.seeker(player).locked(), "locked on in under four seconds");
            helper.assertFalse(ManpadsItem.fire(player), "launched without a lock");
        });
        // Later the lock is up and the round goes out.
        helper.runAtTickTime(84, () -> {
            // The lock must be up 44 ticks after aiming began.
            helper.assertTrue(ManpadsItem.seeker(player).locked(), "no lock after four seconds on the target: "
                    + ManpadsItem.seeker(player) + ", drone at "
                    + drone.getBoundingBox().getCenter().distanceTo(eye) + " blocks");
            ManpadsItem.Seeker seeker = ManpadsItem.seeker(player);
            // The cooldown is read before firing only so that the failure message can report it.
            boolean cooling = player.getCooldowns().isOnCooldown(player.getMainHandItem().getItem());
            helper.assertTrue(ManpadsItem.fire(player),
                    "did not launch when locked on: " + seeker + ", drone " + drone.getId()
                            + " " + drone.getState() + (drone.isRemoved() ? " removed" : "")
                            + (cooling ? ", on cooldown" : ""));
            helper.assertTrue(player.getMainHandItem().getCount() == 1, "the tube was not used up");
            // A launched round is looked for within 8 blocks of the firing eye.
            helper.assertTrue(!helper.getLevel().getEntitiesOfClass(ManpadsMissileEntity.class,
                    new AABB(eye, eye).inflate(8)).isEmpty(),
                    "no missile left the tube");
            // Aiming is switched off before the drone is discarded, which ends the per-tick
            // re-aiming.
            aimedAt[0] = -1;
            drone.discard();
            helper.succeed();
        });
    }

    /** Left to itself, the Derivatsiya shoots down a Geran-2 flying past. */
    @GameTest(template = "flat", timeoutTicks = 500, batch = "derivatsiyaBotShootsDownGeran2", skyAccess = true)
    public static void derivatsiyaBotShootsDownGeran2(GameTestHelper helper) {
        DerivatsiyaEntity gun = ModEntities.DERIVATSIYA.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        gun.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(gun);

        // The drone flies from one corner to the other, over the gun.
        GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4)));
        drone.moveTo(start.x, start.y, start.z, -45, 0);
        helper.getLevel().addFreshEntity(drone);
        // The Geran-2 is launched from corner (4, 4) towards (90, 90), a line over the gun at (48,
        // 48), so it passes within the gun's reach without any setup on the gun.
        drone.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(90, 1, 90))), 20, UUID.randomUUID());

        helper.succeedWhen(() -> {
            // An ammo count below 148 is taken as proof that the gun has fired.
            helper.assertTrue(gun.ammo() < 148, "the Derivatsiya never fired");
            GuidedMunition.State state = drone.getState();
            // A falling, detonated or removed drone all count as brought down. The gun is
            // discarded only once this holds.
            helper.assertTrue(state == GuidedMunition.State.FALLING || state == GuidedMunition.State.DETONATED
                            || drone.isRemoved(),
                    "the drone is still flying");
            gun.discard();
        });
    }

    /** The seeker looks exactly where the player looks — at a friend as readily as at an enemy. */
    @GameTest(template = "flat", timeoutTicks = 80, batch = "manpadsSeeker", skyAccess = true)
    public static void manpadsSeesWhatItIsAimedAt(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        GuidedMunition enemy = ModEntities.GERAN2.get().create(helper.getLevel());
        GuidedMunition own = ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 a = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 1, 8)));
        Vec3 b = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(80, 1, 8)));
        enemy.moveTo(a.x, a.y, a.z, 0, 0);
        own.moveTo(b.x, b.y, b.z, 0, 0);
        helper.getLevel().addFreshEntity(enemy);
        helper.getLevel().addFreshEntity(own);
        // The enemy drone is launched under a random operator id and the other under the player's
        // own UUID. Both fly parallel along +z, 72 blocks apart.
        enemy.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(8, 1, 95))), 20, UUID.randomUUID());
        own.launch(List.of(), Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(80, 1, 95))), 20, player.getUUID());

        helper.runAtTickTime(50, () -> {
            Vec3 eye = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(44, 2, 4)));
            // The airborne list is taken once. All three seek calls choose from the same
            // candidates, and only the player's look changes between them.
            List<GuidedMunition> flying = GuidedMunition.airborne(helper.getLevel());

            // Aimed at the enemy's drone, it takes it; aimed at empty sky well above it,
            // it picks nothing at all.
            aim(player, eye, enemy.getBoundingBox().getCenter());
            helper.assertTrue(ManpadsItem.seek(helper.getLevel(), player, ManpadsItem.Kind.IGLA, flying) == enemy,
                    "the seeker does not see the drone it is aimed at");
            // Aiming 40 blocks above the enemy must return null, so seek picks only what lies in
            // the look direction and does not fall back to the nearest airborne drone.
            aim(player, eye, enemy.getBoundingBox().getCenter().add(0, 40, 0));
            helper.assertTrue(ManpadsItem.seek(helper.getLevel(), player, ManpadsItem.Kind.IGLA, flying) == null,
                    "the seeker sees a drone well outside its view");
            // And aimed at the player's own, it takes that one too.
            aim(player, eye, own.getBoundingBox().getCenter());
            // seek returns the player's own drone when aimed at it. The seeker does not filter by
            // owner.
            helper.assertTrue(ManpadsItem.seek(helper.getLevel(), player, ManpadsItem.Kind.IGLA, flying) == own,
                    "the seeker does not see the player's own drone");

            enemy.discard();
            own.discard();
            helper.succeed();
        });
    }
}
