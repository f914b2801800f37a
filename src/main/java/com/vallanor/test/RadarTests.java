/*
 * Runs two radar truck models through a full antenna cycle with a mock player at the wheel, and
 * checks one model's detection range. The shared cycle helper spawns the truck, seats the driver
 * and asks for set-up at tick 60. It then checks stance, whether the truck may drive, and antenna
 * motion at ticks derived from the model's fold duration. The range test places two drones at the
 * same height on either side of the range and calls sees() before and after raising the antenna.
 */
package com.vallanor.test;

import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The radar trucks: the driver sets the antenna up and folds it down, and
 *  the truck does not drive with it up. */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class RadarTests {

    /** Raise and stow with a mock player at the wheel: rising → up (stop driving),
     *  folding → stowed (driving again). */
    @GameTest(template = "flat", timeoutTicks = 600)
    public static void kastaSetsUpAndFolds(GameTestHelper helper) {
        // With fold 164 the checks fall at tick 244 (up), 254 (fold request) and 488 (stowed),
        // inside the 600-tick timeout.
        cycle(helper, ModEntities.KAMAZ_KASTA.get(), new BlockPos(20, 1, 20), 164);
    }

    /** The same cycle on the TRML, which folds faster. */
    @GameTest(template = "flat", timeoutTicks = 400)
    public static void trmlSetsUpAndFolds(GameTestHelper helper) {
        // With fold 72 the checks fall at ticks 152, 162 and 304, inside the 400-tick timeout.
        cycle(helper, ModEntities.MAN_TRML.get(), new BlockPos(40, 1, 40), 72);
    }

    /** Up, the radar sees a drone within its range and not one past it;
     *  folded, it sees none. */
    @GameTest(template = "flat", timeoutTicks = 40)
    public static void radarSeesWithinItsRange(GameTestHelper helper) {
        var model = ModEntities.MAN_TRML.get();
        RadarTruckEntity radar = model.create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(10, 1, 10)));
        radar.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(radar);

        // just within its range and just past it, at the same height
        GuidedMunition near = ModEntities.GERAN2.get().create(helper.getLevel());
        GuidedMunition far = ModEntities.GERAN2.get().create(helper.getLevel());
        near.moveTo(site.x + 6650, site.y + 100, site.z, 0, 0);
        far.moveTo(site.x + 7350, site.y + 100, site.z, 0, 0);

        // This runs before setRadarUp, so a folded antenna must not detect even the nearer drone.
        helper.assertFalse(radar.sees(near), "folded, it sees");
        radar.setRadarUp(true);
        helper.assertTrue(radar.sees(near), "it does not see a drone just within its range");
        helper.assertFalse(radar.sees(far), "it sees a drone past its range");
        radar.discard();
        helper.succeed();
    }

    private static void cycle(GameTestHelper helper, EntityType<RadarTruckEntity> type,
                              BlockPos at, int fold) {
        RadarTruckEntity radar = type.create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(at));
        radar.moveTo(site.x, site.y, site.z, 0, 0);
        helper.getLevel().addFreshEntity(radar);

        Player driver = helper.makeMockPlayer(GameType.SURVIVAL);
        // The fold value also serves as the raising allowance: up is the deploy tick 60 plus fold
        // plus 20 ticks of slack, and done gives 60 more ticks plus fold plus 10 after the fold
        // request.
        int up = 70 + fold + 10;
        int fold2 = up + 10;
        int done = fold2 + 60 + fold + 10;

        helper.runAtTickTime(60, () -> {
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.STOWED,
                    "set up by itself, with nobody in it: " + radar.stance());
            // Set-up is requested only once the mock player holds the wheel, and the truck is
            // expected to stay STOWED until then.
            helper.assertTrue(radar.board(driver, 0) && radar.driver() == driver,
                    "could not take the wheel");
            helper.assertTrue(radar.deploy(true), "would not set up, standing still");
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.RAISING,
                    "not rising: " + radar.stance());
        });

        helper.runAtTickTime(up, () -> {
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.UP
                            && radar.radarUp(), "the antenna is not up: " + radar.stance());
            // While UP the truck must refuse to drive; the same call is expected to return true
            // again once the truck is stowed.
            helper.assertFalse(radar.canDriveNow(), "it would drive with the antenna up");
        });

        // the scan is live once it stands
        helper.runAtTickTime(up + 5, () -> {
            // The test reads differing yaw values at arguments 0 and 1 as proof that the antenna
            // turns.
            helper.assertTrue(radar.antennaYaw(1f) != radar.antennaYaw(0f),
                    "the antenna does not turn");
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.UP,
                    "the antenna folded with someone at the wheel: " + radar.stance());
        });

        helper.runAtTickTime(fold2, () -> {
            // Right after the fold request the stance may be either RETURNING or LOWERING, so both
            // are accepted.
            helper.assertTrue(radar.deploy(false), "would not fold");
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.RETURNING
                            || radar.stance() == RadarTruckEntity.Stance.LOWERING,
                    "not folding: " + radar.stance());
        });

        helper.runAtTickTime(done, () -> {
            helper.assertTrue(radar.stance() == RadarTruckEntity.Stance.STOWED,
                    "the antenna is not folded for the road: " + radar.stance());
            helper.assertTrue(radar.canDriveNow(), "it will not drive folded");
            helper.succeed();
        });
    }
}
