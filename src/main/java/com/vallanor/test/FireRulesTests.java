package com.vallanor.test;

import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.FireRules;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.mission.AirDefenceKills;
import com.vallanor.registry.ModEntities;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** FireRules: which munition types the Gepard engages, who sets them,
 *  how they pack and unpack, and how sparing the crew is of its rounds
 *  inside that. */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class FireRulesTests {
    /**
     * Rules go on before the Gepard joins the level, so it already has them on its first tick.
     * Every Gepard made here stands on the same spot, 48 blocks in on both axes.
     */
    private static GepardEntity gepard(GameTestHelper helper, FireRules rules) {
        GepardEntity gepard = ModEntities.GEPARD.get().create(helper.getLevel());
        Vec3 site = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(48, 1, 48)));
        gepard.moveTo(site.x, site.y, site.z, 0, 0);
        gepard.setRules(rules);
        helper.getLevel().addFreshEntity(gepard);
        return gepard;
    }

    private static GuidedMunition geran(GameTestHelper helper, Vec3 start, Vec3 to) {
        GuidedMunition drone = ModEntities.GERAN2.get().create(helper.getLevel());
        drone.moveTo(start.x, start.y, start.z, -45f, 0);
        helper.getLevel().addFreshEntity(drone);
        drone.launch(List.of(), to, 20.0, UUID.randomUUID());
        return drone;
    }

    /** A Gepard told to leave Geran-2s alone does not fire at one flying past. */
    @GameTest(template = "flat", timeoutTicks = 200, batch = "fireRulesLeave",
            skyAccess = true)
    public static void crewLeavesAKindItIsToldToLeave(GameTestHelper helper) {
        // Toggling a type that DEFAULT engages turns it off, so this Gepard leaves Geran-2s and
        // nothing else.
        GepardEntity gepard = gepard(helper, FireRules.DEFAULT.toggled(MunitionTypes.GERAN2));
        GuidedMunition drone = geran(helper,
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4))),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2000, 1, 2000))));
        // 640 is taken as the Gepard's full load. Rounds fired are 640 minus ammo(), and any round
        // spent fails the test even if the drone flies on.
        helper.runAtTickTime(45, () -> {
            helper.assertTrue(drone.isFlying(),
                    "the Geran-2 came down: " + drone.getState() + ", the Gepard fired "
                    + (640 - gepard.ammo()) + " rounds, it at "
                    + drone.position().subtract(gepard.position()));
            helper.assertTrue(gepard.ammo() == 640,
                    "the Gepard fired at a Geran-2 it was told to leave: "
                    + (640 - gepard.ammo()) + " rounds");
            // The drone is headed 2000 blocks away; discarding it keeps it from flying on after
            // the test.
            drone.discard();
            helper.succeed();
        });
    }

    /** A sparing crew holds fire on a drone far out in its reach and fires once
     *  it is nearer; how near depends on the economy setting. */
    @GameTest(template = "flat", timeoutTicks = 20, batch = "fireRulesHold")
    public static void thriftyCrewHoldsFireTillTheDroneIsNear(GameTestHelper helper) {
        GepardEntity gepard = gepard(helper, FireRules.DEFAULT.withEconomy(FireRules.Economy.STRICT));
        // holdFire takes the drone's distance. With 800 as the reach, the checks below are at 560,
        // 320, 720, 560 and 760 blocks, so STRICT must switch between 320 and 560, MEDIUM between
        // 560 and 720, and DEFAULT must still fire at 760.
        double reach = 800.0;
        // holdFire returns true when it holds fire; each message describes the failing case.
        helper.assertTrue(gepard.holdFire(reach * 0.7),
                "strictly sparing rounds, it would fire at a drone 70% of its reach out");
        helper.assertFalse(gepard.holdFire(reach * 0.4),
                "strictly sparing rounds, it would hold fire at a drone near it");
        // sparing a little
        gepard.setRules(FireRules.DEFAULT.withEconomy(FireRules.Economy.MEDIUM));
        helper.assertTrue(gepard.holdFire(reach * 0.9),
                "sparing rounds, it would fire at a drone at the edge of its reach");
        helper.assertFalse(gepard.holdFire(reach * 0.7),
                "sparing rounds a little, it would hold fire at a drone 70% of its reach out");
        // an unsparing gun does not hold
        gepard.setRules(FireRules.DEFAULT);
        helper.assertFalse(gepard.holdFire(reach * 0.95),
                "not sparing rounds, it would hold fire at a drone in its reach");
        gepard.discard();
        helper.succeed();
    }

    /** A sparing crew fires at a drone it may engage in short bursts rather
     *  than a held line. */
    @GameTest(template = "flat", timeoutTicks = 300, batch = "fireRulesBursts",
            skyAccess = true)
    public static void thriftyCrewFiresShortBursts(GameTestHelper helper) {
        GepardEntity gepard = gepard(helper, FireRules.DEFAULT.withEconomy(FireRules.Economy.STRICT));
        GuidedMunition drone = geran(helper,
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4))),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2000, 1, 2000))));
        // These are one-element arrays because the tick lambda cannot assign to captured locals.
        long[] first = {-1};
        int[] atFirst = {0};
        helper.onEachTick(() -> {
            // note the tick and the ammo count of the first round fired
            if (first[0] < 0 && gepard.ammo() < 640) {
                first[0] = helper.getTick();
                // Plus one, so the round that caused the drop is counted: ammo 639 on that tick
                // gives atFirst 640.
                atFirst[0] = gepard.ammo() + 1;
            }
            // a second and a half later, count the rounds fired since
            if (first[0] >= 0 && helper.getTick() == first[0] + 30) {
                int fired = atFirst[0] - gepard.ammo();
                helper.assertTrue(fired >= 1 && fired <= 12,
                        "fired " + fired + " rounds in a second and a half sparing rounds, not a short burst");
                drone.discard();
                helper.succeed();
            }
        });
    }

    /** A command post hands out its rules to its guns, and a gun set down
     *  later is handed the same. */
    @GameTest(template = "flat", timeoutTicks = 40, batch = "fireRulesPost")
    public static void commandPostHandsItsRulesToItsVehicles(GameTestHelper helper) {
        CommandPostEntity post = ModEntities.KAMAZ_KP.get().create(helper.getLevel());
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(20, 1, 20)));
        post.moveTo(at.x, at.y, at.z, 0, 0);
        helper.getLevel().addFreshEntity(post);

        GepardEntity first = gepard(helper, FireRules.DEFAULT);
        // This mask has only ORION's bit set and uses MEDIUM economy, so these rules differ from
        // DEFAULT in both parts.
        FireRules rules = new FireRules(1 << MunitionTypes.ORION.ordinal(), FireRules.Economy.MEDIUM);
        post.setRules(rules);
        // This is checked on the same tick, so setRules on the post must reach a Gepard already in
        // the level at once.
        helper.assertTrue(first.rules().equals(rules),
                "the Gepard did not take the post's rules: " + first.rules());

        // a gun put down after the post was told still takes rules from it
        GepardEntity[] later = {null};
        // This Gepard starts with DEFAULT on the same spot as the first one; it has until tick 20
        // to be given the post's rules.
        helper.runAtTickTime(2, () -> later[0] = gepard(helper, FireRules.DEFAULT));
        helper.runAtTickTime(20, () -> {
            helper.assertTrue(later[0].rules().equals(rules),
                    "the Gepard put down later did not take the post's rules: " + later[0].rules());
            helper.succeed();
        });
    }

    /** The report pages run from eight in the morning: a drone brought down
     *  later in the day belongs to that morning, and only the day after does it
     *  join yesterday. */
    @GameTest(template = "flat", timeoutTicks = 20, batch = "fireRulesReport")
    public static void reportTalliesTheDayFromEightOClock(GameTestHelper helper) {
        // The kill store is the server's and outlives a single test, so a fresh random side keeps
        // other tests' kills out of these counts.
        AirDefenceKills kills = AirDefenceKills.get(helper.getLevel().getServer());
        UUID side = UUID.randomUUID();
        List<UUID> of = List.of(side);
        // 171000 is 3000 ticks into day 7. On the day clock, where 0 is six o'clock and 1000 ticks
        // is an hour, that is nine. Plus 20000 lands at five the next morning, still before eight
        // (194000), so both kills fall on one page; plus 24000 lands past it.
        long morning = 171000L;

        kills.record(side, MunitionTypes.GERAN5, morning);
        kills.record(side, MunitionTypes.GERAN5, morning + 20000);

        // The report arrays are indexed by munition ordinal.
        int jets = MunitionTypes.GERAN5.ordinal();
        AirDefenceKills.Report today = kills.report(of, morning + 20000);
        helper.assertTrue(today.today()[jets] == 2 && today.total()[jets] == 2,
                "two that day: " + Arrays.toString(today.today()));

        AirDefenceKills.Report next = kills.report(of, morning + 24000);   // the page turns over
        helper.assertTrue(next.today()[jets] == 0 && next.before()[jets] == 2
                        && next.total()[jets] == 2,
                "the day after, they are the day before's: " + Arrays.toString(next.before()));

        AirDefenceKills.Report later = kills.report(of, morning + 48000);  // two days on
        helper.assertTrue(later.before()[jets] == 0 && later.total()[jets] == 2,
                "two days on, only in all of them");
        helper.succeed();
    }

    /** A drone the Gepard brings down goes on the report, once. */
    @GameTest(template = "flat", timeoutTicks = 60, batch = "fireRulesKill",
            skyAccess = true)
    public static void killGoesOnTheReport(GameTestHelper helper) {
        AirDefenceKills kills = AirDefenceKills.get(helper.getLevel().getServer());
        // List.of rejects null elements, so the null side goes in through
        // Collections.singletonList.
        List<UUID> nobody = Collections.singletonList(null);   // kills with no owner
        int geran = MunitionTypes.GERAN2.ordinal();
        // The store is shared with other tests, so the count is read first and only the change is
        // checked.
        int before = kills.report(nobody, helper.getLevel().getDayTime()).total()[geran];

        GepardEntity gepard = gepard(helper, FireRules.DEFAULT);
        GuidedMunition drone = geran(helper,
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 1, 4))),
                Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(90, 1, 90))));
        helper.runAtTickTime(20, () -> {
            helper.assertTrue(drone.isFlying(), "the drone is not up");
            drone.intercept(gepard);
            drone.intercept(gepard);   // each drone counts once
            int after = kills.report(nobody, helper.getLevel().getDayTime()).total()[geran];
            helper.assertTrue(after == before + 1,
                    "the report counts " + (after - before) + " Geran-2s brought down, not one");
            drone.discard();
            gepard.discard();
            helper.succeed();
        });
    }

    /** The operator takes on or lets go of a whole type of drone at once, and
     *  a type half taken on is all taken on by its button. */
    @GameTest(template = "flat", timeoutTicks = 10, batch = "fireRulesTypes")
    public static void aTypeIsAllItsModels(GameTestHelper helper) {
        // Toggling a category flips every type in it. STRIKE holds GERAN2 and GERAN4 but not
        // GERAN5.
        FireRules strikeOff = FireRules.DEFAULT.toggled(FireRules.Category.STRIKE);
        helper.assertTrue(!strikeOff.engages(MunitionTypes.GERAN2)
                        && !strikeOff.engages(MunitionTypes.GERAN4)
                        && strikeOff.engages(MunitionTypes.GERAN5),
                "letting the strike drones go let go of the wrong ones");
        helper.assertFalse(strikeOff.engages(FireRules.Category.STRIKE),
                "the strike drones are still taken on");

        // Toggling the same category twice must give back rules equal to DEFAULT.
        FireRules back = strikeOff.toggled(FireRules.Category.STRIKE);
        helper.assertTrue(back.equals(FireRules.DEFAULT),
                "taken on again, it is not as it was: " + back);

        // With ORION off, RECON is half on. Its toggle then turns the whole category on instead of
        // flipping each type, so ORION comes back.
        FireRules oneOff = FireRules.DEFAULT.toggled(MunitionTypes.ORION).toggled(FireRules.Category.RECON);
        helper.assertTrue(oneOff.engages(MunitionTypes.ORION)
                        && oneOff.engages(MunitionTypes.MQ9),
                "a type half taken on is not all taken on by its button");
        helper.succeed();
    }

    /** Which munitions each vehicle takes is a table: toggling a type for one
     *  vehicle changes only that, and the rules pack and unpack unchanged. */
    @GameTest(template = "flat", timeoutTicks = 10, batch = "fireRulesTable")
    public static void onlyTheStrelasGoAfterCruiseMissiles(GameTestHelper helper) {
        FireRules rules = FireRules.DEFAULT;
        // Indexes 1 to 3 leave cruise missiles and index 0, the Strela, keeps them; the messages
        // name 1 the Gepard and 3 the Derivatsiya.
        for (byte gun : new byte[] {1, 2, 3}) {
            rules = rules.toggled(gun, FireRules.Category.CRUISE);
        }
        helper.assertTrue(rules.engages((byte) 0, MunitionTypes.BANDEROL),
                "the Strela leaves cruise missiles");
        helper.assertFalse(rules.engages((byte) 1, MunitionTypes.BANDEROL),
                "the Gepard still goes after cruise missiles");
        helper.assertFalse(rules.engages((byte) 3, MunitionTypes.BANDEROL),
                "the Derivatsiya still goes after them");
        helper.assertTrue(rules.engages((byte) 1, MunitionTypes.GERAN2),
                "the Gepard leaves the strike drones too");

        // unpack must read back exactly what pack wrote, including the per-vehicle table and the
        // economy.
        helper.assertTrue(FireRules.unpack(rules.pack()).equals(rules),
                "the rules did not come back as they went");

        // rules saved before the per-vehicle table apply to every kind of vehicle
        FireRules old = FireRules.unpack(65599L);
        helper.assertTrue(old.engages((byte) 3, MunitionTypes.MQ9)
                        && old.economy() == FireRules.Economy.MEDIUM,
                "rules saved before the table did not come back for every kind of vehicle: " + old);
        helper.succeed();
    }
}
