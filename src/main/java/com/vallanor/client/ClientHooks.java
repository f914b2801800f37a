/*
 * Static entry points for client-only work: opening screens, reading the local player's input and
 * keys, and forwarding entity ticks, shots, launches and blasts to effect and sound classes.
 * Several methods first fetch the client player or level from Minecraft and do nothing when it is
 * null. The largest, distantSound, sorts a server report by kind, always plays a sound, and draws
 * a far shot or blast only when the source entity is not present in this client's level.
 */
package com.vallanor.client;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.entity.DerivatsiyaEntity;
import com.vallanor.entity.FlareEntity;
import com.vallanor.entity.Fragments;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.ShellEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.StrelaMissileEntity;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.item.MissionPlan;
import com.vallanor.item.TabletLink;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class ClientHooks {

    private ClientHooks() {
    }

    public static void openTablet(InteractionHand hand, @Nullable TabletLink link, MissionPlan plan) {
        Minecraft.getInstance().setScreen(new TabletScreen(hand, link, plan));
    }

    public static void openMarkings(Entity vehicle) {
        Minecraft.getInstance().setScreen(new MarkingScreen(vehicle));
    }

    /**
     * The true flag shows the message in the action bar overlay instead of chat; with no player,
     * nothing is shown.
     */
    public static void hint(Component message) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(message, true);
        }
    }

    /** The seated pilot's control intent as signs: forward, sideways, jump. */
    public static float[] driverInput() {
        // With no player yet, a zeroed array reads as no input on all three axes.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return new float[3];
        }
        Input input = player.input;
        // Signum turns analogue impulses into -1, 0 or 1, so a reduced forward impulse such as 0.3
        // still reports 1; jumping maps to 1 or 0.
        return new float[]{Math.signum(input.forwardImpulse), Math.signum(input.leftImpulse),
                input.jumping ? 1.0F : 0.0F};
    }

    /** Whether the chaff key is held while no screen is open. */
    public static boolean chaffKey() {
        // Requiring no open screen keeps the chaff key from firing while it is pressed inside a
        // menu or the tablet.
        return JetClient.CHAFF.isDown() && Minecraft.getInstance().screen == null;
    }

    public static void flareTick(FlareEntity flare) {
        FlareRenderer.tick(flare);
    }

    public static void jetTick(Su24mEntity jet) {
        JetClient.jetTick(jet);
    }

    public static void airburst(double x, double y, double z, float size) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            MunitionEffects.airburst(level, new Vec3(x, y, z), size);
        }
    }

    public static void cookOffStart(ContainerEntity store) {
        // Uses the container's own level, so unlike the level-based hooks here it has no null
        // guard.
        CookOff.start(store.level(), store.position(), store.goingUpSize());
    }

    public static void cookOffTick(ContainerEntity store, int t) {
        CookOff.tick(store.level(), store.position(), t, store.goingUpTicks(), store.goingUpSize());
    }

    public static void shards(Vec3 from, BlockPos window,
                              BlockState glass, int windows) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            MunitionEffects.shards(level, from, window, glass, windows);
        }
    }

    public static void impact(Vec3 at, Vec3 normal, boolean metal, boolean explosive,
                              @Nullable BlockState ground, float size) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            MunitionEffects.impact(level, at, normal, metal, explosive, ground, size);
        }
    }

    public static void vehicleTick(GroundVehicle vehicle) {
        VehicleEffects.tick(vehicle);
        VehicleEngineSound.keepRunning(vehicle, ModSounds.DERIVATSIYA_ENGINE.get());
    }

    public static void gepardShot(GepardEntity gepard, boolean right, boolean tracer) {
        // The right flag picks which barrel's muzzle both the effect and the sound start from.
        Vec3 muzzle = gepard.muzzle(right);
        MunitionEffects.cannonShot(gepard.level(), muzzle, gepard.gunDirection(), tracer);
        ClientSounds.cannon(gepard, muzzle.x, muzzle.y, muzzle.z);
    }

    public static void cannonShot(Entity gun, Vec3 muzzle, Vec3 dir, boolean tracer) {
        boolean heavy = gun instanceof DerivatsiyaEntity;
        // Derivatsiya shots pass 50.0 and 1200.0, other guns 58.0 and 1000.0; distantSound picks
        // the same pair for CANNON_57 reports, so near and far shots of a gun match.
        MunitionEffects.cannonShot(gun.level(), muzzle, dir, tracer, heavy ? 50.0 : 58.0, heavy ? 1200.0 : 1000.0);
        ClientSounds.cannon(gun, muzzle.x, muzzle.y, muzzle.z, gunSounds(gun));
    }

    /** The report matching the calibre a gun fires. */
    private static ClientSounds.GunSounds gunSounds(Entity gun) {
        // Pantsir is tested inside the Skynex branch, so a Pantsir gets CANNON_35, not the Skynex
        // report; any gun that is neither Derivatsiya nor Skynex also falls to CANNON_35.
        return gun instanceof DerivatsiyaEntity ? ClientSounds.CANNON_57
                : gun instanceof SkynexEntity && !(gun instanceof PantsirEntity) ? ClientSounds.CANNON_SKYNEX
                : ClientSounds.CANNON_35;
    }

    public static void munitionTracked(GuidedMunition munition) {
        // Paired with munitionUntracked, which passes the same munition to FarDrones.handOff.
        FarDrones.takeOver(munition);
    }

    public static void munitionUntracked(GuidedMunition munition) {
        FarDrones.handOff(munition);
    }

    public static void munitionTick(GuidedMunition munition) {
        // Runs effects before the engine sound, both on every call.
        MunitionEffects.tick(munition);
        EngineSound.keepPlaying(munition);
    }

    public static void motorSmoke(Entity source,
                                   double lift, double back, double size, double flame) {
        SmokeTrails.feed(source, lift, back, size, flame);
    }

    public static void motorSmoke(Entity source,
                                   double lift, double back, double size, double flame, double thick) {
        // Same as the five-argument overload but also passes a thickness to SmokeTrails.
        SmokeTrails.feed(source, lift, back, size, flame, thick);
    }

    public static void strelaMissileTick(StrelaMissileEntity missile) {
        MissileSound.keepPlaying(missile);
    }

    public static void distantSound(DistantSoundPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        // Whether the source entity is absent on this client (or there is none).
        boolean unseen = level != null
                && (payload.source() < 0 || level.getEntity(payload.source()) == null);
        Vec3 at = new Vec3(payload.x(), payload.y(), payload.z());
        // Kinds are tested in order and only the first match plays; Tor and Roland share
        // samLaunch, told apart by its boolean.
        if (payload.kind() == DistantSoundPayload.LAUNCH) {
            ClientSounds.launch(payload.x(), payload.y(), payload.z());
        } else if (payload.kind() == DistantSoundPayload.DRONE_LAUNCH) {
            ClientSounds.droneLaunch(payload.x(), payload.y(), payload.z());
        } else if (payload.kind() == DistantSoundPayload.HIMARS_LAUNCH) {
            ClientSounds.himarsLaunch(payload.x(), payload.y(), payload.z());
        } else if (payload.kind() == DistantSoundPayload.TOR_LAUNCH) {
            ClientSounds.samLaunch(false, payload.x(), payload.y(), payload.z());
        } else if (payload.kind() == DistantSoundPayload.ROLAND_LAUNCH) {
            ClientSounds.samLaunch(true, payload.x(), payload.y(), payload.z());
        } else if (payload.kind() == DistantSoundPayload.STINGER_LAUNCH) {
            ClientSounds.stingerLaunch(payload.x(), payload.y(), payload.z());
        } else if (payload.kind() == DistantSoundPayload.HOWITZER) {
            ClientSounds.howitzer(payload.x(), payload.y(), payload.z(), payload.power());
        } else if (payload.kind() == DistantSoundPayload.CANNON_35 || payload.kind() == DistantSoundPayload.CANNON_57 || payload.kind() == DistantSoundPayload.CANNON_SKYNEX) {
            // Cannon reports only for guns this client does not track; tracked ones sound locally.
            if (unseen) {
                // The kind picks the sound set the same way gunSounds does for tracked guns.
                ClientSounds.cannon(payload.source(), payload.x(), payload.y(), payload.z(),
                        payload.kind() == DistantSoundPayload.CANNON_57 ? ClientSounds.CANNON_57
                                : payload.kind() == DistantSoundPayload.CANNON_SKYNEX ? ClientSounds.CANNON_SKYNEX : ClientSounds.CANNON_35);
                // Show the round flying from the far gun.
                Vec3 dir = new Vec3(payload.dx(), payload.dy(), payload.dz());
                // A squared length at or under 1.0e-6 means the report carried no usable
                // direction, so no round is drawn; normalize is only reached with a real
                // direction.
                if (dir.lengthSqr() > 1.0e-6) {
                    boolean heavy = payload.kind() == DistantSoundPayload.CANNON_57;
                    // The tracer flag comes from power being above zero, so power carries that
                    // flag here.
                    MunitionEffects.farShot(level, at, dir.normalize(), payload.power() > 0.0F,
                            heavy ? 50.0 : 58.0, heavy ? 1200.0 : 1000.0);
                }
            }
        } else {
            // Any kind not matched above ends here and counts as a detonation: SHELL_BLAST gets
            // its own sound, every other kind the generic explosion.
            if (payload.kind() == DistantSoundPayload.SHELL_BLAST) {
                ClientSounds.shellBlast(payload.x(), payload.y(), payload.z(), payload.power());
            } else {
                ClientSounds.explosion(payload.x(), payload.y(), payload.z(), payload.power());
            }
            // A detonation of an untracked source: draw its blast here.
            if (unseen && payload.source() >= 0) {
                FarDrones.wentOff(payload.source());
                // The fourth argument is true when dy is positive and the fifth when the kind is
                // not SHELL_BLAST and dz is exactly zero, so here dy and dz carry flags rather
                // than a direction.
                MunitionEffects.blast(level, at, payload.power(), null,
                        payload.dy() > 0.0F, payload.kind() != DistantSoundPayload.SHELL_BLAST && payload.dz() == 0.0F);
            }
        }
    }

    public static void munitionEvent(GuidedMunition munition, byte type) {
        MunitionEffects.event(munition, type);
    }

    public static void himarsLaunch(Level level, Vec3 tube, Vec3 dir, double length, Vec3 ground) {
        MunitionEffects.himarsLaunch(level, tube, dir, length, ground);
    }

    public static void howitzerShot(Level level, Vec3 muzzle, Vec3 dir, Vec3 ground) {
        MunitionEffects.howitzerShot(level, muzzle, dir, ground);
    }

    public static void concussion(float suppression, float stun) {
        Concussion.hit(suppression, stun);
    }

    public static void fragments(double x, double y, double z, long seed, byte kind) {
        Level level = Minecraft.getInstance().level;
        Fragments.Kind[] kinds = Fragments.Kind.values();
        // The byte is an index into the Kind values; a negative or too-large index draws nothing,
        // so with three kinds a byte of 3 is dropped.
        if (level != null && kind >= 0 && kind < kinds.length) {
            MunitionEffects.fragments(level, new Vec3(x, y, z), seed, kinds[kind]);
        }
    }

    public static void fallMark(double x, double z) {
        FirePanelScreen.fallMark(x, z);
    }

    public static void roundAdded(Entity round) {
        ShellFlight.add(round);
    }

    public static void shellTick(ShellEntity shell) {
        ShellWhistle.listen(shell);
    }

    public static void clusterOpen(Level level, Vec3 at) {
        MunitionEffects.clusterOpen(level, at);
    }

    public static void rocketMotor(Level level, Vec3 was, Vec3 now, Vec3 forward, int flown, float thrust) {
        MunitionEffects.rocketMotor(level, was, now, forward, flown, thrust);
    }

    public static void missileLaunch(Level level, Vec3 tube, Vec3 dir, Vec3 ground) {
        MunitionEffects.missileLaunch(level, tube, dir, ground);
    }

    public static void vehicleParticle(Entity entity, String particle, @Nullable String locator) {
        // Only names that resolve to a simple particle type spawn anything; other types or unknown
        // names are skipped.
        if (BuiltInRegistries.PARTICLE_TYPE.get(
                ResourceLocation.tryParse(particle)) instanceof SimpleParticleType type) {
            // The fallback origin is two blocks above the entity, used when there is no locator,
            // no Geo renderer or no bone of that name.
            Vec3 origin = entity.position().add(0.0, 2.0, 0.0);
            if (locator != null && !locator.isEmpty()
                    && Minecraft.getInstance().getEntityRenderDispatcher()
                            .getRenderer(entity) instanceof GeoEntityRenderer<?> renderer) {
                GeoBone node =
                        renderer.getGeoModel().getBone(locator).orElse(null);
                if (node != null) {
                    // Every vehicle of the type shares the model: its bone's pivot is turned to this one's yaw.
                    origin = entity.position().add(new Vec3(node.getPivotX(), node.getPivotY(), node.getPivotZ())
                            .scale(1.0 / 16.0).yRot((180.0F - entity.getYRot()) * Mth.DEG_TO_RAD));
                }
            }
            // Forced, always-visible spawn with a slow upward drift of 0.04 and no sideways
            // motion.
            entity.level().addAlwaysVisibleParticle(type, true, origin.x, origin.y, origin.z, 0.0, 0.04, 0.0);
        }
    }

    public static void blast(Level level, Vec3 c, float power) {
        // Passes null for the fourth argument and uses the four-argument overload, unlike
        // distantSound, which adds two flags.
        MunitionEffects.blast(level, c, power, null);
    }
}
