/*
 * Game tests for the air defence and route code, run in flat templates. The first two place a
 * command post, a Strela, a Gepard and a radar truck, launch a Geran past them, and poll each tick
 * until the guns' designated targets match what the test expects. The third flies an Orion under a
 * fresh operator id over a Strela and a post, then reads that operator's entries from the server's
 * AirDefenceSites. The fourth calls Detour.route on plain points and checks the geometry itself.
 * Entities are discarded inside the success check, so they are only cleaned up once every
 * assertion passes.
 */
package com.vallanor.test;

import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.Geran2Entity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.mission.Detour;
import com.vallanor.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Air defence as a system rather than loose guns: the KP hands a drone it
 * sees to a gun that can take it, and the Orion writes what it sees of
 * other people's air defence to its own map.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class AirDefenceCommandTests {

    /**
     * Converts the template-relative block to world space and stands the entity on the bottom
     * centre of it, facing yaw and pitch 0, before adding it to the level; returning the same
     * typed entity lets callers keep it in one line.
     */
    private static <T extends Entity> T put(GameTestHelper h, T e, BlockPos at) {
        Vec3 p = Vec3.atBottomCenterOf(h.absolutePos(at));
        e.moveTo(p.x, p.y, p.z, 0, 0);
        h.getLevel().addFreshEntity(e);
        return e;
    }

    /**
     * The Geran is created at one block and launched toward the bottom centre of another under a
     * random owner id.
     */
    private static GuidedMunition geran(GameTestHelper h, BlockPos from, BlockPos target) {
        GuidedMunition drone = put(h, ModEntities.GERAN2.get().create(h.getLevel()), from);
        drone.launch(List.of(), Vec3.atBottomCenterOf(h.absolutePos(target)), 20, UUID.randomUUID());
        return drone;
    }

    /**
     * The Gepard admits the drone and the Strela does not, so the post sets
     * the Gepard on it.
     */
    @GameTest(template = "flat", timeoutTicks = 100, batch = "autoAssignByKind", skyAccess = true)
    public static void commandPostGivesASlowDroneToTheGuns(GameTestHelper h) {
        CommandPostEntity post = put(h, ModEntities.KAMAZ_KP.get().create(h.getLevel()), new BlockPos(20, 1, 20));
        Strela10Entity strela = put(h, ModEntities.STRELA10.get().create(h.getLevel()), new BlockPos(8, 1, 30));
        GepardEntity gepard = put(h, ModEntities.GEPARD.get().create(h.getLevel()), new BlockPos(40, 1, 30));
        strela.setMode(Strela10Entity.Mode.HOSTILE);
        gepard.setMode(Strela10Entity.Mode.HOSTILE);
        post.setAuto(true);
        // The radar comes from the helper in CommandPostTests and is discarded with the rest.
        RadarTruckEntity radar = CommandPostTests.radar(h, new BlockPos(20, 1, 6));
        GuidedMunition drone = geran(h, new BlockPos(24, 1, 70), new BlockPos(90, 1, 70));

        // succeedWhen reruns this block every tick, and any failed assertion just waits for the
        // next tick, so the test passes on the first tick the Gepard holds the drone and the
        // Strela holds nothing. If that never happens within the timeout, the test fails.
        h.succeedWhen(() -> {
            h.assertTrue(gepard.designated() == drone.getId(), "the drone was not handed to the Gepard");
            h.assertTrue(strela.designated() < 0, "the Strela was given it too");
            drone.discard();
            strela.discard();
            gepard.discard();
            post.discard();
            radar.discard();
        });
    }

    /**
     * The post hands the drone over, and hands it on again when the gun it
     * chose is switched off.
     */
    @GameTest(template = "flat", timeoutTicks = 120, batch = "autoAssignHandsOn", skyAccess = true)
    public static void commandPostHandsOnADroneAGunCannotTake(GameTestHelper h) {
        CommandPostEntity post = put(h, ModEntities.KAMAZ_KP.get().create(h.getLevel()), new BlockPos(20, 1, 20));
        // The post is never switched to auto here, so this assertion requires auto assignment to
        // be on for a freshly created post.
        h.assertTrue(post.autoAssign(), "a new post does not hand out targets");
        Strela10Entity strela = put(h, ModEntities.STRELA10.get().create(h.getLevel()), new BlockPos(8, 1, 30));
        GepardEntity gepard = put(h, ModEntities.GEPARD.get().create(h.getLevel()), new BlockPos(40, 1, 30));
        strela.setMode(Strela10Entity.Mode.HOSTILE);
        gepard.setMode(Strela10Entity.Mode.HOSTILE);
        RadarTruckEntity radar = CommandPostTests.radar(h, new BlockPos(20, 1, 6));
        GuidedMunition drone = geran(h, new BlockPos(24, 1, 70), new BlockPos(90, 1, 70));

        // A one-element array because the tick lambda cannot reassign a local; the flag also makes
        // the Gepard switch off once only, on the first tick it is seen holding the drone.
        boolean[] off = {false};
        h.onEachTick(() -> {
            if (!off[0] && gepard.designated() == drone.getId()) {
                off[0] = true;
                gepard.setMode(Strela10Entity.Mode.OFF);
            }
        });
        h.succeedWhen(() -> {
            h.assertTrue(off[0], "the Gepard was never given the drone");
            // A negative designation is what these assertions read as holding no target.
            h.assertTrue(gepard.designated() < 0, "the Gepard switched off still holds the drone");
            h.assertTrue(strela.designated() == drone.getId(), "the drone was not handed on to the Strela");
            drone.discard();
            strela.discard();
            gepard.discard();
            post.discard();
            radar.discard();
        });
    }

    /**
     * The Orion flies over air defence not of its own, and its operator's
     * map learns where it stands: the Strela and the command post. Nobody
     * else's map shows it.
     */
    @GameTest(template = "flat", timeoutTicks = 120, batch = "orionSpots", skyAccess = true)
    public static void orionSpotsSomeoneElsesAirDefence(GameTestHelper h) {
        Strela10Entity strela = put(h, ModEntities.STRELA10.get().create(h.getLevel()), new BlockPos(40, 1, 40));
        strela.setMode(Strela10Entity.Mode.OFF);
        CommandPostEntity post = put(h, ModEntities.KAMAZ_KP.get().create(h.getLevel()), new BlockPos(50, 1, 20));
        OrionEntity orion = put(h, ModEntities.ORION.get().create(h.getLevel()), new BlockPos(8, 1, 8));
        UUID operator = UUID.randomUUID();
        orion.launch(List.of(), Vec3.atBottomCenterOf(h.absolutePos(new BlockPos(60, 1, 60))), 120, operator);
        // The site map is fetched from the server rather than the test structure, so the two
        // entries added here are removed once the checks pass.
        AirDefenceSites sites = AirDefenceSites.get(h.getLevel().getServer());

        h.succeedWhen(() -> {
            AirDefenceSites.Spotted seen = sites.spotted(operator, strela.getUUID());
            h.assertTrue(seen != null, "the Strela is not on the operator's map");
            h.assertTrue(Math.abs(seen.x() - strela.getX()) < 1
                    && Math.abs(seen.z() - strela.getZ()) < 1, "it is on the map in the wrong place");
            // A freshly made operator id must find nothing, which shows the entries are kept per
            // operator.
            h.assertTrue(sites.spotted(UUID.randomUUID(), strela.getUUID()) == null,
                    "someone else's map shows it too");
            AirDefenceSites.Spotted cp = sites.spotted(operator, post.getUUID());
            // Only the kind value 10 is checked for the post, not its position.
            h.assertTrue(cp != null && cp.kind() == 10,
                    "the command post is not on the operator's map");
            sites.remove(strela.getUUID());
            sites.remove(post.getUUID());
            orion.discard();
        });
    }

    /**
     * A route lays around a circle that lies across it, keeps the waypoint
     * already set, and lets alone a route the circle never meets. Marching
     * the legs is the check: no leg may pass nearer a circle's middle than
     * its radius.
     */
    @GameTest(template = "flat", timeoutTicks = 20)
    public static void detourBendsRoundAirDefenceCircles(GameTestHelper h) {
        Detour.Point from = new Detour.Point(0, 0);
        Detour.Point to = new Detour.Point(2000, 0);
        Detour.Point kept = new Detour.Point(1500, 300);
        Detour.Zone across = new Detour.Zone(700, 30, 400);
        // Sitting across the finish line as well.
        Detour.Zone atTarget = new Detour.Zone(2050, 0, 450);

        // The route holds only the points between the endpoints, so more than one point means at
        // least one bend was added besides the kept waypoint.
        List<Detour.Point> route = Detour.route(from, List.of(kept), to, List.of(across, atTarget));
        h.assertTrue(route != null && route.size() > 1, "no way round: " + route);
        h.assertTrue(route.contains(kept), "the waypoint already set was dropped");

        // The endpoints are put back on so the first and last legs are checked too.
        List<Detour.Point> path = new ArrayList<>(List.of(from));
        path.addAll(route);
        path.add(to);
        for (int i = 0; i + 1 < path.size(); i++) {
            Detour.Point a = path.get(i), b = path.get(i + 1);
            double dx = b.x() - a.x(), dz = b.z() - a.z();
            double len2 = dx * dx + dz * dz;
            // Projects the circle's middle onto the leg and clamps to the segment. A straight leg
            // from (0,0) to (2000,0) gives t = 700·2000 / 4,000,000 = 0.35, closest point (700,0),
            // 30 blocks from (700,30), inside the radius of 400, so a route left straight would
            // fail.
            double t = Math.max(0, Math.min(1, ((across.x() - a.x()) * dx + (across.z() - a.z()) * dz) / len2));
            double miss = Math.hypot(a.x() + dx * t - across.x(), a.z() + dz * t - across.z());
            h.assertTrue(miss >= across.radius(), "leg " + i + " passes " + miss + " blocks from the circle's middle");
        }
        // Going from (0,0) to (0,2000), the nearest point of that line to (700,30) is (0,30), 700
        // blocks off and outside the radius of 400, so an empty route is expected.
        h.assertTrue(Detour.route(from, List.of(), new Detour.Point(0, 2000), List.of(across)).isEmpty(),
                "bent a route that was clear");
        h.succeed();
    }
}
