package com.vallanor.client;

import com.vallanor.entity.GroundVehicle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * The looped engine sound of a crewed vehicle.
 *
 * <p>It fades in when crew board and fades out after they leave. Volume follows distance and speed;
 * pitch follows speed.
 */
public class VehicleEngineSound extends AbstractTickableSoundInstance {

    /** Distance at which the engine falls silent. */
    private static final double RANGE = 170.0;

    private final GroundVehicle vehicle;
    private float running;

    private VehicleEngineSound(GroundVehicle vehicle, SoundEvent event) {
        super(event, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.vehicle = vehicle;
        this.looping = true;
        this.delay = 0;
        this.attenuation = Attenuation.NONE;
        this.volume = 0.001f;
        this.x = vehicle.getX();
        this.y = vehicle.getY();
        this.z = vehicle.getZ();
    }

    /** Keep the hull's engine note going, starting one only where it has gone missing. */
    static void keepRunning(GroundVehicle vehicle, SoundEvent event) {
        if (!crewed(vehicle)) {
            return;
        }
        if (!(vehicle.clientEngineSound instanceof VehicleEngineSound playing) || playing.isStopped()) {
            VehicleEngineSound sound = new VehicleEngineSound(vehicle, event);
            vehicle.clientEngineSound = sound;
            Minecraft.getInstance().getSoundManager().play(sound);
        }
    }

    private static boolean crewed(GroundVehicle vehicle) {
        return !vehicle.isWreck() && !vehicle.isRemoved() && !vehicle.getPassengers().isEmpty();
    }

    @Override
    public void tick() {
        if (vehicle.isRemoved()) {
            stop();
            return;
        }
        // Ease in and out so getting on and off does not click.
        running = Mth.approach(running, crewed(vehicle) ? 1f : 0f, 0.06f);
        if (running <= 0f) {
            stop();
            return;
        }
        float pace = (float) Mth.clamp(
                Math.abs(vehicle.speed()) / vehicle.body.maxForward(), 0, 1);
        // Attenuation is off, so fade with distance from the hull here.
        double d = ClientSounds.listener().distanceTo(vehicle.position());
        float near = (float) Math.pow(Mth.clamp(1 - d / RANGE, 0, 1), 1.3);
        this.volume = Math.max(0.001f, running * near * (0.5f + 0.5f * pace));
        this.pitch = vehicle.engineTone() * (0.82f + 0.36f * pace);
        this.x = vehicle.getX();
        this.y = vehicle.getY() + 1.0;
        this.z = vehicle.getZ();
    }
}
