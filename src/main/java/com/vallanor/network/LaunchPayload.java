/*
 * Serves the control tablet's launch request on the server. The payload is decoded and its
 * settings clamped, then the plan is saved on the tablet and the target is checked. One of three
 * launch paths is chosen, in this order: selected rails, the munition paired with the tablet (plus
 * its truck mates), or new munitions spawned from the player's inventory with their mixed stores.
 * Each path queues one SalvoScheduler launch per munition, staggered by the salvo interval. The
 * shared helpers give the ground height and apply the horizontal range limits.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.JetAutopilot;
import com.vallanor.entity.LaunchRail;
import com.vallanor.entity.LauncherTruckEntity;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Stores;
import com.vallanor.item.MissionPlan;
import com.vallanor.item.TabletLink;
import com.vallanor.mission.SalvoScheduler;
import com.vallanor.registry.ModComponents;
import com.vallanor.registry.ModItems;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: launch request from the control tablet. Carries the mission
 * plan (stored back on the tablet), the selected ramps, the store load and the
 * jet settings, plus which hand holds the tablet.
 */
public record LaunchPayload(boolean mainHand, MissionPlan plan, List<UUID> ramps,
        List<Integer> load, int speed, int jetAltitude, int jetMission) implements CustomPacketPayload {
    public static final Type<LaunchPayload> TYPE = new Type<>(VallaNor.id("launch"));

    /**
     * Caps both the UUID list the codec will accept and the number of rails one request can fire.
     */
    public static final int MAX_RAMPS = 32;
    /**
     * The list codec is bounded by MAX_RAMPS, so a request naming more than 32 rails fails to
     * decode.
     */
    private static final StreamCodec<ByteBuf, List<UUID>> RAMPS =
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_RAMPS));
    /** Mixed-store loading: counts per store kind for each launch. */
    private static final StreamCodec<ByteBuf, List<Integer>> LOAD =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(8));

    /**
     * The encoder and decoder must handle the fields in the same order, because the buffer carries
     * no field tags.
     */
    public static final StreamCodec<ByteBuf, LaunchPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.BOOL.encode(buf, p.mainHand());
                MissionPlan.STREAM_CODEC.encode(buf, p.plan());
                RAMPS.encode(buf, p.ramps());
                LOAD.encode(buf, p.load());
                ByteBufCodecs.VAR_INT.encode(buf, p.speed());
                ByteBufCodecs.VAR_INT.encode(buf, p.jetAltitude());
                ByteBufCodecs.VAR_INT.encode(buf, p.jetMission());
            },
            buf -> new LaunchPayload(
                    ByteBufCodecs.BOOL.decode(buf),
                    MissionPlan.STREAM_CODEC.decode(buf),
                    RAMPS.decode(buf),
                    LOAD.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));

    /** Horizontal range from the player, in blocks, for targets and launch sites. */
    public static final int MAX_RANGE = 30000;
    /** Minimum horizontal distance between launch site and target for munitions without a camera. */
    public static final int MIN_RANGE = 200;
    /** Sideways spacing between launch positions of a salvo. */
    private static final double SALVO_SPREAD = 2.0;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The work is queued onto the server thread before it touches the world. Speed is clamped to
     * 0..1000 and jet altitude to 250..1000. The mission index is clamped into the enum's range,
     * so a negative index becomes the first mission and one past the end becomes the last.
     */
    public static void handle(LaunchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                InteractionHand hand = payload.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                launch(player, hand, payload.plan(), payload.ramps(), payload.load(),
                        Mth.clamp(payload.speed(), 0, 1000), Mth.clamp(payload.jetAltitude(), 250, 1000),
                        JetAutopilot.Mission.values()[Mth.clamp(payload.jetMission(), 0, JetAutopilot.Mission.values().length - 1)]);
            }
        });
    }

    /**
     * The checks run in a fixed order: the tablet is still held, a target exists, and the target
     * is in range. After that, the first launch path that applies handles the request and the
     * others are skipped.
     */
    private static void launch(ServerPlayer player, InteractionHand hand, MissionPlan plan,
            List<UUID> ramps, List<Integer> load, int speed, int jetAltitude, JetAutopilot.Mission jetMission) {
        ItemStack tablet = player.getItemInHand(hand);
        // The hand may have changed since the client sent the packet; nothing is stored or
        // launched unless the tablet is still there.
        if (!tablet.is(ModItems.CONTROL_TABLET.get())) {
            return;
        }
        // Remember the plan on the tablet.
        tablet.set(ModComponents.MISSION_PLAN.get(), plan);
        // The plan has already been written to the tablet, so it persists even when this launch is
        // rejected.
        if (plan.target().isEmpty()) {
            player.displayClientMessage(Component.translatable("message.vallanor.no_target"), true);
            return;
        }
        ServerLevel level = player.serverLevel();
        // Range is checked on the raw block centre before surface() runs, so a far target never
        // forces a chunk load.
        if (outOfRange(player, Vec3.atCenterOf(plan.target().get()))) {
            player.displayClientMessage(Component.translatable("message.vallanor.too_far", MAX_RANGE), true);
            return;
        }
        // The target's y comes from the heightmap; route waypoints below keep only block-centre x
        // and z, with y set to 0.
        Vec3 target = surface(level, plan.target().get());
        // Mid-course waypoints.
        List<Vec3> route = plan.route().stream()
                .map(p -> new Vec3(p.getX() + 0.5, 0, p.getZ() + 0.5)).toList();
        MissionPlan.Salvo salvo = plan.salvo();
        // The salvo delay is in seconds and converted to ticks, e.g. a delay of 3 starts at the
        // current game time plus 60.
        long start = level.getGameTime() + salvo.delay() * 20L;

        // Selected rails take precedence over the other launch modes.
        if (!ramps.isEmpty()) {
            List<GuidedMunition> going = new ArrayList<>();
            boolean near = false;
            for (UUID id : ramps) {
                // A rail entry counts only if it resolves to an idle munition mounted on a
                // LaunchRail within MAX_RANGE of the player, up to MAX_RAMPS of them.
                if (level.getEntity(id) instanceof GuidedMunition m && m.isIdle()
                        && m.getVehicle() instanceof LaunchRail
                        && !outOfRange(player, m.position()) && going.size() < MAX_RAMPS) {
                    // Rails that are too close are skipped rather than aborting the salvo; the
                    // flag only picks the message if none remain.
                    if (tooClose(MunitionTypes.of(m), m.position(), target)) {
                        near = true;
                    } else {
                        going.add(m);
                    }
                }
            }
            if (going.isEmpty()) {
                player.displayClientMessage(near
                        ? Component.translatable("message.vallanor.too_close", MIN_RANGE)
                        : Component.translatable("message.vallanor.ramps_gone"), true);
                return;
            }
            // Each rail fires interval seconds after the previous one, e.g. with interval 2 the
            // third (i = 2) fires at start + 80 ticks. The munition UUID is passed instead of a
            // type, so the existing entity flies.
            for (int i = 0; i < going.size(); i++) {
                GuidedMunition g = going.get(i);
                SalvoScheduler.schedule(new SalvoScheduler.Launch(level.dimension(),
                        start + (long) i * salvo.interval() * 20L, player.getUUID(), null,
                        g.getUUID(), g.position(), g.getYRot(), route, target, plan.altitude()));
            }
            return;
        }
        int count;
        TabletLink link = tablet.get(ModComponents.TABLET_LINK.get());
        if (link != null) {
            // Launch the munition paired with the tablet.
            tablet.remove(ModComponents.TABLET_LINK.get());
            Entity paired = level.getEntity(link.munition());
            if (!(paired instanceof GuidedMunition m) || !m.isAlive()) {
                player.displayClientMessage(Component.translatable("message.vallanor.out_of_range"), true);
                return;
            }
            if (!m.isIdle()) {
                player.displayClientMessage(Component.translatable("message.vallanor.already_launched"), true);
                return;
            }
            boolean onRail = m.getVehicle() != null;
            // A free-standing munition that cannot ground-launch returns silently, and its link is
            // already gone.
            if (!onRail && !m.groundLaunch()) {
                return;
            }
            if (tooClose(MunitionTypes.of(m), m.position(), target)) {
                tablet.set(ModComponents.TABLET_LINK.get(), link); // keep the link for another try
                player.displayClientMessage(Component.translatable("message.vallanor.too_close", MIN_RANGE), true);
                return;
            }
            List<GuidedMunition> going = new ArrayList<>(List.of(m));
            // On a launcher truck, the truck's other idle munitions go along,
            // up to the salvo count.
            if (m.getVehicle() instanceof LauncherTruckEntity launcher) {
                // salvo.count() caps the total including the paired munition, so a count of 1
                // fires only that one.
                for (Entity e : launcher.getPassengers()) {
                    if (going.size() < salvo.count() && e instanceof GuidedMunition other
                            && other != m && other.isIdle()) {
                        going.add(other);
                    }
                }
            }
            for (int i = 0; i < going.size(); i++) {
                GuidedMunition g = going.get(i);
                SalvoScheduler.schedule(new SalvoScheduler.Launch(level.dimension(),
                        start + (long) i * salvo.interval() * 20L, player.getUUID(), null,
                        g.getUUID(), g.position(), g.getYRot(), route, target, plan.altitude()));
            }
            return;
        }

        // Spawning path: the plan's munition type is created fresh at the launch site, or at the
        // player's position when the plan has none.
        MunitionTypes type = MunitionTypes.byId(plan.munition());
        Vec3 site = plan.launch().map(Vec3::atCenterOf).orElse(player.position());
        if (outOfRange(player, site)) {
            player.displayClientMessage(Component.translatable("message.vallanor.too_far", MAX_RANGE), true);
            return;
        }
        // Only an explicit launch block is snapped to the ground; the player's own position is
        // used as it is.
        site = plan.launch().map(p -> surface(level, p)).orElse(site);
        if (tooClose(type, site, target)) {
            player.displayClientMessage(Component.translatable("message.vallanor.too_close", MIN_RANGE), true);
            return;
        }
        count = salvo.count();
        // Creative players skip the inventory check and nothing is taken from them.
        if (!player.getAbilities().instabuild) {
            // Launch only as many as the inventory holds.
            count = Math.min(count, player.getInventory().countItem(type.item()));
            if (count == 0) {
                player.displayClientMessage(Component.translatable("message.vallanor.no_munition",
                        type.item().getDescription()), true);
                return;
            }
            take(player, type, count);
        }

        // Mixed stores: the client's load split is clamped by the spec, and the
        // stock of each kind is drawn from the inventory.
        Stores.Spec spec = Stores.of(type);
        // each holds the per-launch count of every store kind after the spec clamps the client's
        // split. A type without a spec gets no stores.
        int[] each = spec == null ? new int[0]
                : spec.clamp(load.stream().mapToInt(Integer::intValue).toArray());
        int[] stock = new int[each.length];
        for (int k = 0; k < each.length; k++) {
            // Total stock is the per-launch count times the launches, capped by the inventory in
            // survival. For example, 2 per launch over 3 launches needs 6, and with 4 in the
            // inventory stock is 4.
            stock[k] = each[k] * count;
            if (stock[k] > 0 && !player.getAbilities().instabuild) {
                MunitionTypes kind = spec.kinds().get(k);
                stock[k] = Math.min(stock[k], player.getInventory().countItem(kind.item()));
                take(player, kind, stock[k]);
            }
        }

        // Launches face the first waypoint, or the target when there is no route.
        BlockPos first = plan.route().isEmpty() ? plan.target().get() : plan.route().get(0);
        double dx = first.getX() + 0.5 - site.x;
        double dz = first.getZ() + 0.5 - site.z;
        // For example, dx = 0 with dz > 0 gives yaw 0, and dz = 0 with dx > 0 gives -90 degrees.
        float yaw = (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG);
        // The floor on len avoids dividing by zero when the site sits on the first waypoint.
        double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        // across is the horizontal unit vector at right angles to the heading, used to space
        // launches sideways.
        Vec3 across = new Vec3(dz / len, 0, -dx / len);
        for (int i = 0; i < count; i++) {
            // Offsets cycle -2, 0, +2 for i = 0, 1, 2 and then repeat, so launches 0 and 3 share a
            // position.
            double offset = (i % 3 - 1) * SALVO_SPREAD;
            Vec3 at = site.add(across.scale(offset));
            // Each spread position gets its own ground height, so uneven terrain is followed.
            Vec3 ground = surface(level, BlockPos.containing(at));
            // Each launch carries its share of every kind while stock lasts.
            List<MunitionTypes> stores = new ArrayList<>();
            for (int k = 0; k < each.length; k++) {
                // Stores are dealt out in launch order while stock lasts: with 2 per launch and a
                // stock of 4, three launches get 2, 2 and 0.
                int n = Math.min(each[k], stock[k]);
                stock[k] -= n;
                for (int j = 0; j < n; j++) {
                    stores.add(spec.kinds().get(k));
                }
            }
            // The spawn type and stores are passed with no entity UUID, so the scheduler creates
            // the munition.
            SalvoScheduler.schedule(new SalvoScheduler.Launch(level.dimension(),
                    start + (long) i * salvo.interval() * 20L,
                    player.getUUID(), type, null, ground, yaw, route, target,
                    // A jet climbs to its altitude setting; a missile flies
                    // the plan.
                    type == MunitionTypes.SU24M ? jetAltitude : plan.altitude(),
                    stores, speed, jetMission.ordinal()));
        }
    }

    /** Take up to {@code count} munitions of one kind out of the inventory. */
    private static void take(ServerPlayer player, MunitionTypes type, int count) {
        // Slots are walked from the first, stopping once count reaches zero. If the inventory
        // holds fewer items, all that exist are taken.
        for (int slot = 0; slot < player.getInventory().getContainerSize() && count > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(type.item())) {
                int n = Math.min(count, stack.getCount());
                stack.shrink(n);
                count -= n;
            }
        }
    }

    /** Target marker y = surface. Forces the chunk so an unloaded target
     *  can't read a 0 heightmap. */
    static Vec3 surface(ServerLevel level, BlockPos pos) {
        // Chunk coordinates are the block coordinates shifted right by 4; loading the chunk here
        // gives the heightmap real data.
        level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        // MOTION_BLOCKING gives the first y above the highest motion-blocking block, so the
        // returned point rests on top of the terrain.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        return new Vec3(pos.getX() + 0.5, y, pos.getZ() + 0.5);
    }

    /** True when the target is within minimum range of the launch site;
     *  munitions with a camera are exempt. */
    public static boolean tooClose(MunitionTypes type, Vec3 site, Vec3 target) {
        // Only horizontal distance counts, e.g. a target 150 blocks away in x and z is too close
        // for a camera-less munition regardless of height.
        return !type.hasCamera() && Math.hypot(target.x - site.x, target.z - site.z) < MIN_RANGE;
    }

    private static boolean outOfRange(ServerPlayer player, Vec3 point) {
        double dx = point.x - player.getX();
        double dz = point.z - player.getZ();
        // Squared distances are compared in double with no square root; a point exactly MAX_RANGE
        // away still counts as in range.
        return dx * dx + dz * dz > (double) MAX_RANGE * MAX_RANGE;
    }
}
