package com.vallanor.client;

import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.network.FarDronesPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Drones too far away to be loaded on this client: each is shown by a stand-in entity moved from the
 * server's reports and drawn here directly. See {@link FarDronesPayload} and {@link GuidedMunition#standIn}.
 */
public final class FarDrones {
    private static final float UPDATE_TICKS = 4;
    // Ticks without a report after which a stand-in is dropped.
    private static final int LOST_TICKS = 12;
    // How much of the remaining correction offset is kept each tick.
    private static final double SETTLE = 0.7;

    private static final class StandIn {
        final Entity drone;
        Vec3 at;
        Vec3 vel = Vec3.ZERO;
        /** The difference between where the stand-in was drawn and the new prediction, decayed each tick
         *  so a report doesn't make it jump. */
        Vec3 offset = Vec3.ZERO;
        float yawFrom, yawTo, pitch, bank;
        GuidedMunition.State state;
        int raw;
        int since;
        /** Whether a report for this stand-in has been received. */
        boolean heard;

        StandIn(Entity drone, Vec3 at, float yaw) {
            this.drone = drone;
            this.at = at;
            this.yawFrom = this.yawTo = yaw;
        }
    }

    private static final Map<Integer, StandIn> standIns = new HashMap<>();

    private FarDrones() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // Drawn after the level's own entities.
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES)
                draw(e.getCamera().getPosition(), e.getPartialTick().getGameTimeDeltaPartialTick(false));
        });
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> clear());
    }

    /** The stand-ins that are guided munitions. */
    public static List<GuidedMunition> drones() {
        return standIns.values().stream().filter(s -> s.drone instanceof GuidedMunition)
                .map(s -> (GuidedMunition) s.drone)
                .toList();
    }

    /** A report of the far drones: new ones get a stand-in, known ones are updated, and heard ones
     *  missing from the report are dropped. */
    public static void accept(List<FarDronesPayload.Drone> drones) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        Set<Integer> sent = new HashSet<>();
        for (var d : drones) {
            // Already loaded in the level: no stand-in needed.
            if (level.getEntity(d.id()) != null) continue;
            var pos = new Vec3(d.x(), d.y(), d.z());
            StandIn s = standIns.get(d.id());
            if (s == null) {
                var type = BuiltInRegistries.ENTITY_TYPE.byId(d.type());
                Entity drone = type.create(level);
                if (!(drone instanceof GuidedMunition) && !(drone instanceof Su24mEntity)) continue;
                drone.moveTo(pos.x, pos.y, pos.z, d.yaw(), d.pitch());
                s = new StandIn(drone, pos, d.yaw());
                standIns.put(d.id(), s);
            }
            // Where the stand-in is currently drawn.
            Vec3 shown = s.drone.position();
            // Velocity from the last two reports; before the first report there is none to take.
            if (s.heard) s.vel = pos.subtract(s.at).scale(1 / UPDATE_TICKS);
            sent.add(d.id());
            s.at = pos;
            s.since = 0;
            // Keep the stand-in where it was drawn and let the offset decay toward the new prediction.
            s.offset = s.heard || s.vel.lengthSqr() > 0 ? shown.subtract(reckoned(s)) : Vec3.ZERO;
            s.heard = true;
            s.yawFrom = s.drone.getYRot();
            s.yawTo = d.yaw();
            s.pitch = d.pitch();
            s.bank = d.roll();
            s.state = GuidedMunition.State.values()[Mth.clamp(d.state(), 0, GuidedMunition.State.values().length - 1)];
            s.raw = d.state();
        }

        // Drop the reported stand-ins that were left out of this report.
        for (var it = standIns.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            if (!sent.contains(e.getKey()) && e.getValue().heard) {
                e.getValue().drone.discard();
                it.remove();
            }
        }
    }

    /**
     * A loaded drone is leaving the loaded range: a stand-in takes its place, starting from its position
     * and velocity, and takes over its engine sound.
     */
    public static void handOff(GuidedMunition m) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || m.level() != level || standIns.containsKey(m.getId())) return;
        if (!(m.getType().create(level) instanceof GuidedMunition drone)) return;
        drone.moveTo(m.getX(), m.getY(), m.getZ(), m.getYRot(), m.getXRot());
        // The last tick's motion, carried on until reports arrive.
        Vec3 vel = m.position().subtract(m.xo, m.yo, m.zo);
        var s = new StandIn(drone, m.position().add(vel.scale(3)), m.getYRot());
        s.vel = vel;
        s.pitch = m.getXRot();
        s.bank = m.bank();
        s.state = m.getState();
        s.raw = m.getState().ordinal();
        standIns.put(m.getId(), s);
        drone.standIn(m.position(), m.getYRot(), m.getXRot(), m.bank(), m.getState());
        EngineSound.handOver(m, drone);
    }

    /**
     * Whether the entity is far enough from the given point to be drawn here rather than by the normal
     * entity rendering: past 85% of the render distance less a margin.
     */
    public static boolean drawnFar(net.minecraft.world.entity.Entity e, double x, double y, double z) {
        float r = Minecraft.getInstance().gameRenderer.getRenderDistance();
        double from = (r - Mth.clamp(r / 10f, 4f, 64f)) * 0.85;
        return e.distanceToSqr(x, y, z) > from * from;
    }

    /**
     * The real drone has loaded: its stand-in is removed, the real drone is told how far from it the
     * stand-in was drawn, and it takes over the stand-in's engine sound.
     */
    public static void takeOver(GuidedMunition real) {
        StandIn s = standIns.remove(real.getId());
        if (s == null) return;
        Entity d = s.drone;
        real.drawnFrom(d.position().subtract(real.position()));
        if (d instanceof GuidedMunition ghost) EngineSound.handOver(ghost, real);
        d.discard();
    }

    /** The predicted position: the last report moved along the velocity, limited to a few ticks ahead. */
    private static Vec3 reckoned(StandIn s) {
        return s.at.add(s.vel.scale(Math.min(s.since, 6) - 3));
    }

    /** Hand a stand-in's playing engine sound back to the real drone, if it has one. */
    static boolean handBack(GuidedMunition real) {
        StandIn s = standIns.get(real.getId());
        if (s != null && s.drone != real && s.drone instanceof GuidedMunition stand
                && EngineSound.handOver(stand, real)) {
            return true;
        }
        return false;
    }

    /** The drone is gone: drop its stand-in. */
    public static void wentOff(int id) {
        StandIn s = standIns.remove(id);
        if (s != null) s.drone.discard();
    }

    private static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) { clear(); return; }
        for (var it = standIns.entrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            StandIn s = e.getValue();
            // Dropped once the real drone is loaded, without a state, or unreported for too long.
            if (level.getEntity(e.getKey()) != null || s.state == null || ++s.since > LOST_TICKS) {
                s.drone.discard();
                it.remove();
                continue;
            }
            s.offset = s.offset.scale(SETTLE);
            Vec3 ride = reckoned(s).add(s.offset);
            float t = Math.min(1, s.since / UPDATE_TICKS);
            if (s.drone instanceof GuidedMunition m) {
                m.standIn(ride, Mth.rotLerp(t, s.yawFrom, s.yawTo), s.pitch, s.bank, s.state);
                EngineSound.keepPlaying(m);
            } else if (s.drone instanceof Su24mEntity jet) {
                jet.standIn(ride, Mth.rotLerp(t, s.yawFrom, s.yawTo), s.pitch, s.bank, s.raw / 100f);
                JetSound.keepPlaying(jet);
            }
        }
    }

    /**
     * Draw the stand-ins, and the loaded drones far enough away, with the fog pushed out so it doesn't
     * hide them.
     */
    private static void draw(Vec3 cam, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        List<Entity> drawn = new ArrayList<>();
        for (StandIn s : standIns.values()) drawn.add(s.drone);
        // Loaded drones beyond the normal drawing range, unless detonated.
        if (mc.level != null) for (Entity e : mc.level.entitiesForRendering())
            if (e instanceof GuidedMunition m && m.getState() != GuidedMunition.State.DETONATED
                    && drawnFar(m, cam.x, cam.y, cam.z)) drawn.add(m);
        if (drawn.isEmpty()) return;

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();
        // Push the fog out while drawing, then restore it.
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        RenderSystem.setShaderFogStart(10_000_000f);
        RenderSystem.setShaderFogEnd(20_000_000f);
        int light = 15728640;
        for (Entity d : drawn) {
            double x = Mth.lerp(partialTick, d.xo, d.getX()) - cam.x;
            double y = Mth.lerp(partialTick, d.yo, d.getY()) - cam.y;
            double z = Mth.lerp(partialTick, d.zo, d.getZ()) - cam.z;
            mc.getEntityRenderDispatcher().render(d, x, y, z,
                    Mth.rotLerp(partialTick, d.yRotO, d.getYRot()), partialTick, pose, buffers, light);
        }
        buffers.endBatch();
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
    }

    private static void clear() {
        for (StandIn s : standIns.values()) s.drone.discard();
        standIns.clear();
    }
}
