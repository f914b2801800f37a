package com.vallanor.test;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.Ballistics;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.HullPart;
import com.vallanor.network.ImpactPayload;
import com.vallanor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** A fired shot is resolved where it strikes: the impact payload gets the
 *  real hit point. */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class ImpactTests {

    /** A round fired into the ground strikes it where it was aimed, and one
     *  fired at a truck's side strikes the side. */
    @GameTest(template = "flat", timeoutTicks = 40, batch = "impacts",
            skyAccess = true)
    public static void roundsStrikeTheGroundAndArmour(GameTestHelper helper) {
        Player gun = helper.makeMockPlayer(GameType.SURVIVAL);
        Vec3 floor = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 2, 20)));

        ArmyTruckEntity truck = ModEntities.KAMAZ.get().create(helper.getLevel());
        Vec3 parked = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(50, 2, 50)));
        truck.moveTo(parked.x, parked.y, parked.z, 0, 0);
        helper.getLevel().addFreshEntity(truck);

        // down into the ground: the impact is where it went in
        helper.runAtTickTime(2, () -> {
            // The shot starts 12 up and 6 back from the aim point, so the round comes down at a
            // slant. The direction is the exact offset to the floor point, and the round must land
            // within 0.6 of it.
            Vec3 from = floor.add(0, 12, -6);
            // The entity filter accepts nothing, so only the ground can stop this round.
            Ballistics.fire(helper.getLevel(), gun, from, floor.subtract(from),
                    40, 100, e -> false, (e, at) -> {}, GepardEntity.fuse(gun));
            // This is read right after fire returns, so the impact must be recorded within that
            // call.
            Vec3 at = ImpactPayload.last();
            helper.assertTrue(at != null && at.distanceTo(floor) < 0.6,
                    "the round did not strike the ground where it went in: " + at);
        });

        // level into the truck's flank: the impact lands on the side
        helper.runAtTickTime(6, () -> {
            Vec3 side = truck.getBoundingBox().getCenter();
            // The shot starts 30 blocks out on -x, level with the box centre, so the near face is
            // the one with x below the centre.
            Vec3 from = side.add(-30, 0, 0);
            boolean[] struck = {false};
            // A hit counts on the truck itself or on any of its hull parts.
            Ballistics.fire(helper.getLevel(), gun, from, side.subtract(from),
                    40, 100, e -> e == truck || HullPart.of(e, truck),
                    (e, at) -> struck[0] = true, GepardEntity.fuse(gun));
            Vec3 at = ImpactPayload.last();
            helper.assertTrue(struck[0], "the round missed the truck");
            helper.assertTrue(at != null && at.distanceTo(side) < 4 && at.x < side.x,
                    "the round did not strike the truck's side: " + at);
            truck.discard();
            helper.succeed();
        });
    }
}
