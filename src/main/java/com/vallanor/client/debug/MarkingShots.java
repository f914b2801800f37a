/*
 * Runs a scripted screenshot session driven by a client tick counter. At tick 40 it readies the
 * world and lays a stone stage high above the player. From tick 60 each listed vehicle type gets a
 * STEP-tick slot: it is spawned, its rendered model is captured, a sample layout is applied and
 * four photographs are taken. A Tigr then goes through the marking screen and is packed up, and
 * the client stops. World changes are queued on the integrated server with execute, while capture,
 * screens and screenshots run on the client thread, and the static fields carry state between
 * those calls.
 */
package com.vallanor.client.debug;

import com.vallanor.VallaNor;
import com.vallanor.client.MarkingLayer;
import com.vallanor.client.MarkingScreen;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.Markable;
import com.vallanor.entity.Marking;
import com.vallanor.entity.Markings;
import com.vallanor.entity.Packable;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;

/**
 * Screenshot run for markings: each vehicle type gets a sample layout and is
 * photographed from several sides; then a Tigr is opened in the marking
 * screen, laid out, packed up, and the resulting item is checked.
 */
final class MarkingShots {

    /** Half the width of the floor platform. */
    private static final int HALF = 18;
    /** A vehicle occupies this many ticks on the clock. */
    private static final int STEP = 100;

    /**
     * The list order sets each type's slot: index i owns ticks 60 + i*STEP onward, so the 15 types
     * fill 1500 ticks and the Tigr run begins at tick 1560.
     */
    private static final List<Supplier<? extends EntityType<?>>> TYPES = List.of(
            ModEntities.KAMAZ::get, ModEntities.HMMWV::get, ModEntities.TOR::get,
            ModEntities.M109::get, ModEntities.PANTSIR::get, ModEntities.BUK_M3::get,
            ModEntities.GEPARD::get, ModEntities.HIMARS::get, ModEntities.DERIVATSIYA::get,
            ModEntities.STRELA10::get, ModEntities.SU24M::get, ModEntities.AVENGER::get,
            ModEntities.TORNADO::get, ModEntities.SHILKA::get, ModEntities.MAN::get);

    /**
     * Templates shared by every vehicle; vehicleShots passes each through withText (and FRONT also
     * through withFrame) before laying it out.
     */
    private static final Marking SIDES = new Marking("Z", 0, Marking.COLORS[0], 0, 0, 0, -1, 0, 0, 16, 0, true);
    private static final Marking FRONT = new Marking("V", 2, Marking.COLORS[0], 0, 0, 0, 0, 0, -1, 14, 0, false);
    private static final Marking REAR = new Marking("▲", 0, Marking.COLORS[3], 0, 0, 0, 0, 0, 1, 12, 0, false);
    private static final Marking TOP = new Marking("✚", 0, Marking.COLORS[0], 0, 0, 0, 0, 1, 0, 24, 0, false);

    /**
     * Player position captured at setup and restored when the run ends.
     */
    private static Vec3 start;
    /**
     * Centre of the stage, where every vehicle is spawned; null until the setup task has run on
     * the server.
     */
    private static Vec3 site;
    private static Entity vehicle;
    /**
     * Written inside server tasks and read on the client thread at t 15 and t 20, hence volatile.
     */
    private static volatile int vehicleId = -1;
    private static int screenAt = -1;

    private MarkingShots() {}

    /** Sets up the stage, then gives each vehicle type STEP ticks, then runs the screen shots. */
    static void tick(Minecraft mc, int ticks) {
        IntegratedServer server = mc.getSingleplayerServer();
        UUID uuid = mc.player.getUUID();

        if (ticks == 40) { // settle, then put the stage up
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = true;
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                ServerLevel lvl = sp.serverLevel();
                lvl.setDayTime(6000);
                lvl.setWeatherParameters(6000, 0, false, false);
                sp.setGameMode(GameType.CREATIVE);
                sp.getAbilities().flying = true;
                sp.onUpdateAbilities();
                sp.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MARKING_KIT.get()));
                start = sp.position();
                // The offsets are aligned to block centres; for a player at (10.3, 64, -5.7) this
                // gives (10.5, 104, -19.5), 40 above and 14 blocks toward -z.
                site = new Vec3(Mth.floor(start.x) + 0.5, Mth.floor(start.y) + 40, Mth.floor(start.z) - 14 + 0.5);
                floor(lvl, true);
            });
            return;
        }
        // The null check holds the schedule until the queued setup task has actually set site.
        int k = ticks - 60;
        if (k < 0 || site == null) return;

        // For example, tick 385 gives k 325, i 3 (M109) and t 25, the layout step.
        int i = k / STEP;
        int t = k % STEP;
        if (i < TYPES.size()) {
            vehicleShots(mc, server, uuid, i, t);
        } else {
            // Rebases the tick so the screen run starts at its own t 0.
            screenShots(mc, server, uuid, k - TYPES.size() * STEP);
        }
    }

    /** 0 spawn · 15 capture · 25 lay out · 45, 60, 75, 88 photographs · 88 clear away. */
    private static void vehicleShots(Minecraft mc, MinecraftServer server, UUID uuid, int i, int t) {
        // Registry path, used both in log lines and in screenshot file names.
        String name = EntityType.getKey(TYPES.get(i).get()).getPath();
        if (t == 0) {
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                vehicle = TYPES.get(i).get().create(sp.serverLevel());
                vehicle.moveTo(site.x, site.y, site.z, 180, 0);
                if (vehicle instanceof Strela10Entity s) s.setMode(Strela10Entity.Mode.OFF);
                sp.serverLevel().addFreshEntity(vehicle);
                // The id lets the client thread find its copy of the vehicle at t 15.
                vehicleId = vehicle.getId();
                // Each position set here and in later steps is photographed at the next step: this
                // view becomes "_fl" at t 45, the one set at t 45 becomes "_rr" at t 60, and so
                // on.
                look(sp, eye(-0.55, 0.35, -0.75), site.add(0, 1.5, 0));
            });
        } else if (t == 15) {
            // capture the model of the client-side entity when it is next rendered
            Entity seen = mc.level.getEntity(vehicleId);
            MarkingLayer.capture(seen);
        } else if (t == 25) {
            BakedGeoModel model = MarkingLayer.capturedModel();
            // Returning skips the layout only; the photographs still run, showing the vehicle
            // bare.
            if (model == null) { // not rendered yet
                VallaNor.LOGGER.warn("markings: {} not drawn yet, no model", name);
                return;
            }
            // Signs vary by index: for i 5, the emblem is the character at 15 modulo the table
            // length, and the front reads the flag followed by "6".
            char emblem = Marking.EMBLEMS.charAt(i * 3 % Marking.EMBLEMS.length());
            char flag = Marking.FLAGS.charAt(i % Marking.FLAGS.length());
            char picto = Marking.PICTOGRAMS.charAt(i % Marking.PICTOGRAMS.length());
            Markings laid = MarkingLayer.laidOut(model, MarkingLayer.capturedTexture(),
                    SIDES.withText(String.valueOf(emblem)),
                    FRONT.withText(flag + String.valueOf(i + 1)).withFrame(0),
                    REAR.withText(String.valueOf(picto)),
                    TOP);
            VallaNor.LOGGER.info("markings: {} laid {} signs: {}", name, laid.signs().size(), laid.signs());
            // The layout is built on the client from the captured model but applied to the server
            // entity.
            server.execute(() -> ((Markable) vehicle).setMarkings(laid));
        } else if (t == 45) {
            grab(mc, "markings_" + name + "_fl");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid),
                    eye(0.6, 0.3, 0.8), site.add(0, 1.5, 0)));
        } else if (t == 60) {
            grab(mc, "markings_" + name + "_rr");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid),
                    eye(-0.05, 1.6, 0.4), site.add(0, 0.5, 0)));
        } else if (t == 75) {
            grab(mc, "markings_" + name + "_top");
            server.execute(() -> look(server.getPlayerList().getPlayer(uuid),
                    eye(-1.0, 0.25, 0.02), site.add(0, 1.5, 0)));
        } else if (t == 88) {
            grab(mc, "markings_" + name + "_left");
            // Clearing the capture here keeps the next vehicle's t 15 from reusing this model.
            MarkingLayer.capture(null); // stop capturing
            server.execute(() -> { if (vehicle != null) vehicle.discard(); });
        }
    }

    /** A camera point around the site, scaled to the vehicle's length. */
    private static Vec3 eye(double right, double up, double back) {
        // The view distance scales with the body: front 3.5 and rear 2.5 give size 6, so
        // eye(-0.55, 0.35, -0.75) sits at site plus (-3.3, 2.1, -4.5). Non-GroundVehicle entities
        // use 18. Because it reads vehicle, it must run after that vehicle's spawn.
        double size = vehicle instanceof GroundVehicle v ? Math.max(v.body.front() + v.body.rear(), 4) : 18;
        return site.add(right * size, up * size, back * size);
    }

    /** The Tigr in the marking screen: empty, laid out, closed, then packed up. */
    private static void screenShots(Minecraft mc, MinecraftServer server, UUID uuid, int t) {
        if (t == 0) {
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                vehicle = ModEntities.TIGR.get().create(sp.serverLevel());
                vehicle.moveTo(site.x, site.y, site.z, 180, 0);
                sp.serverLevel().addFreshEntity(vehicle);
                vehicleId = vehicle.getId();
                // These offsets are fixed rather than scaled by eye.
                look(sp, site.add(-4, 0.2, -5), site.add(0, 1.2, 0));
            });
        } else if (t == 20) {
            // the entity must have reached the client before the screen opens
            Entity seen = mc.level.getEntity(vehicleId);
            // The GUI stays visible from here on so the screen appears in the shots.
            mc.options.hideGui = false;
            if (seen != null) {
                MarkingScreen.showTab(5);
                mc.setScreen(new MarkingScreen(seen));
                screenAt = t;
            } else {
                VallaNor.LOGGER.warn("markings: the Tigr is not here on the client");
            }
        } else if (t == 60) {
            grab(mc, "markings_screen_empty");
            // The empty shot is taken before layOutAll; the laid shot follows 20 ticks later.
            if (mc.screen instanceof MarkingScreen s) s.layOutAll();
        } else if (t == 80) {
            grab(mc, "markings_screen_laid");
        } else if (t == 95) {
            if (mc.screen instanceof MarkingScreen s) s.onClose();
        } else if (t == 115) {
            grab(mc, "markings_tigr_done");
            server.execute(() -> {
                // This reads the server entity 20 ticks after the screen closed, so the log shows
                // what the server holds; it assumes the Tigr implements Markable and Packable.
                Markings onServer = ((Markable) vehicle).markings();
                VallaNor.LOGGER.info("markings: the server's Tigr carries {} signs", onServer.signs().size());
                ((Packable) vehicle).packUp();
            });
        } else if (t == 125) {
            server.execute(() -> {
                ServerPlayer sp = server.getPlayerList().getPlayer(uuid);
                // A zero-size box inflated by 8 covers a 16-block cube centred on the site.
                for (ItemEntity e : sp.serverLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(site, site).inflate(8))) {
                    ItemStack stack = e.getItem();
                    VallaNor.LOGGER.info("markings: packed up into {} carrying {} signs", stack,
                            Markings.of(stack).signs().size());
                    e.discard();
                }
                floor(sp.serverLevel(), false);
                // Pitch is reset to 0 while the current yaw is kept.
                sp.teleportTo(sp.serverLevel(), start.x, start.y, start.z, sp.getYRot(), 0);
            });
        } else if (t == 135) {
            // Stop comes 135 ticks into the screen run, at tick 1695.
            mc.stop();
        }
    }

    /**
     * Sets a 37 by 37 square (-HALF to HALF) one block below the site to smooth stone, or back to
     * air; flag 3 updates neighbours and sends the change to clients.
     */
    private static void floor(ServerLevel lvl, boolean on) {
        BlockPos c = BlockPos.containing(site.x, site.y - 1, site.z);
        for (int x = -HALF; x <= HALF; x++)
            for (int z = -HALF; z <= HALF; z++)
                lvl.setBlock(c.offset(x, 0, z), on ? Blocks.SMOOTH_STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 3);
    }

    private static void look(ServerPlayer sp, Vec3 feet, Vec3 at) {
        // Aims from the eye, feet plus eye height, not from the feet. A target straight along +z
        // gives yaw 0 and one along -x gives yaw 90. The pitch is negative when the target is
        // above.
        Vec3 d = at.subtract(feet.add(0, sp.getEyeHeight(), 0));
        float yaw = (float) (Mth.atan2(-d.x, d.z) * Mth.RAD_TO_DEG);
        float pitch = (float) (-Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        sp.teleportTo(sp.serverLevel(), feet.x, feet.y, feet.z, yaw, pitch);
    }

    /**
     * The PNG goes into the screenshots folder under the game directory, and the result message is
     * logged.
     */
    private static void grab(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, name + ".png", mc.getMainRenderTarget(),
                msg -> VallaNor.LOGGER.info("UI screenshot: {}", msg.getString()));
    }
}
