package com.vallanor.client;

import com.vallanor.entity.Su24mEntity;
import com.vallanor.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

/**
 * A jet's sound that follows the jet: the near or far engine layer, the one-shot flyby roar, or
 * the falling howl of a doomed jet. Engine layers loop while the engine runs; players riding the
 * jet hear them quieter.
 */
public class JetSound extends AbstractTickableSoundInstance {
    /**
     * Full distance of the engine layers: the squared falloff in tick() reaches zero at 1500
     * blocks.
     */
    private static final double RANGE = 1500.0;
    private static final double NEAR = 160.0;     // the far-layer fade window
    private static final double FLYBY_RANGE = 90.0; // how close a pass has to be for the flyby layer
    private static final double FLYBY_SPEED = 1.8; // jets above this speed sound when they pass
    private static final int FLYBY_GAP = 160;     // ticks a jet waits before it can roar past again (8 s)

    private final Su24mEntity jet;
    private final boolean far;
    /** One-shot roar of a close pass, not looped. */
    private boolean flyby;
    /** The falling howl of a doomed jet, kept only while the jet is doomed. */
    private boolean dive;
    private int age;

    private JetSound(Su24mEntity jet, SoundEvent event, boolean far) {
        super(event, SoundSource.NEUTRAL, SoundInstance.createUnseededRandom());
        this.jet = jet;
        this.far = far;
        this.looping = true;
        this.delay = 0;
        this.attenuation = Attenuation.NONE; // volume is worked out by distance in tick()
        // Starts near silent; tick() sets the real volume, and never lets it fall below 0.001.
        this.volume = 0.001F;
        this.x = jet.getX();
        this.y = jet.getY();
        this.z = jet.getZ();
    }

    /** Called each client tick per jet: checks for a flyby and starts the falling howl and the
     *  engine layers whenever they should play but aren't. */
    static void keepPlaying(Su24mEntity jet) {
        flyby(jet);

        // The falling howl — its own object, its own gate; restarted once a previous one stopped.
        if (jet.doomed() && (!(jet.clientFallSound instanceof JetSound fall) || fall.isStopped())) {
            JetSound fall = new JetSound(jet, ModSounds.BANDEROL_ENGINE_WHISTLE.get(), false);
            fall.dive = true;
            jet.clientFallSound = fall;
            Minecraft.getInstance().getSoundManager().play(fall);
        }

        // Only the first layer is checked: both are created together and share one stop condition
        // in tick(), since far plays no part in it.
        if (jet.engineRunning() && (!(jet.clientSound instanceof JetSound[] sounds) || sounds[0].isStopped())) {
            JetSound[] sounds = {
                    new JetSound(jet, ModSounds.JET_ENGINE.get(), false),
                    new JetSound(jet, ModSounds.JET_ENGINE_FAR.get(), true)};
            jet.clientSound = sounds;
            for (JetSound s : sounds) Minecraft.getInstance().getSoundManager().play(s);
        }
    }

    /** Plays a one-shot roar when a fast, flying jet that was closing in on the player starts to
     *  recede within close range. The jet's own rider never hears it. */
    private static void flyby(Su24mEntity jet) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Riding the jet, or having no player, clears the last distance, so the next reading
        // starts fresh rather than counting as a pass.
        if (player == null || player.getVehicle() == jet) {
            jet.lastHeard = -1.0;
            return;
        }
        double d = player.distanceTo(jet);
        // Counted down once per call, i.e. once per client tick; 160 ticks is 8 s at 20 ticks per
        // second.
        if (jet.flybyCooldown > 0) jet.flybyCooldown--;

        // Receding needs a previous reading and a gain of more than 0.05 blocks since it.
        boolean receding = jet.lastHeard >= 0.0 && d > jet.lastHeard + 0.05;
        if (receding && jet.wasApproaching && d < FLYBY_RANGE && jet.seenSpeed > FLYBY_SPEED
                && jet.flying() && jet.flybyCooldown == 0 && !jet.isWreck() && !jet.doomed()) {
            JetSound s = new JetSound(jet, ModSounds.JET_FLYBY.get(), false);
            s.flyby = true;
            s.looping = false;
            Minecraft.getInstance().getSoundManager().play(s);
            jet.flybyCooldown = FLYBY_GAP;
        }
        // Distance changes under 0.05 blocks keep the previous approach state.
        if (jet.lastHeard >= 0.0) jet.wasApproaching = d < jet.lastHeard - 0.05 || (!receding && jet.wasApproaching);
        jet.lastHeard = d;
    }

    @Override
    public void tick() {
        // A flyby ignores the engine state; the howl also ends as soon as the jet stops being
        // doomed.
        if (jet.isRemoved() || jet.isWreck() || !(flyby || jet.engineRunning()) || (dive && !jet.doomed())) {
            stop();
            return;
        }
        age++;
        x = jet.getX();
        y = jet.getY() + Su24mEntity.CENTER_Y; // sound origin raised above the jet's base
        z = jet.getZ();

        LocalPlayer player = Minecraft.getInstance().player;
        // With no player the sound is treated as at the listener, at full loudness.
        double d = player == null ? 0.0 : Math.sqrt(player.distanceToSqr(x, y, z));
        float throttle = jet.throttleShown();
        float loud = (float) Mth.clamp(1.0 - d / RANGE, 0.0, 1.0);
        // Example: d 750 gives 0.5, squared 0.25; from 1500 on it is 0.
        loud *= loud; // squared falloff: most of the roar is gone long before the outer edge

        if (dive) {
            // The howl rises with how fast the jet is falling.
            double falling = Mth.clamp((jet.yo - jet.getY()) / 2.5, 0.0, 1.0);
            volume = Math.max(0.001F, loud * (0.35F + 1.3F * (float) falling));
            pitch = 0.7F + 0.65F * (float) falling;
            return;
        }
        if (flyby) {
            // The flyby roar fades out over a much shorter distance than the engine.
            volume = Math.max(0.001F, (float) Mth.clamp(1.0 - d / 270.0, 0.0, 1.0) * 1.6F);
            pitch = 1.0F;
            return;
        }
        // 0 at the jet, 1 from 160 blocks on; the far layer fades in with it while the near layer
        // drops to 0.2 of its level.
        float mix = (float) Mth.clamp(d / NEAR, 0.0, 1.0);
        // Throttle 0 gives 0.45, full throttle 1.0, and 1.25 with afterburner.
        float level = (0.45F + 0.55F * throttle) * (jet.afterburner() ? 1.25F : 1.0F);
        // Riders inside the jet hear it quieter than onlookers.
        boolean inside = player != null && player.getVehicle() == jet;
        volume = Math.max(0.001F, loud * level * (far ? mix : (1.0F - mix * 0.8F)) * (inside ? 0.45F : 1.4F));
        // Runs from 0.8 at idle to 1.04 at full throttle, plus 0.06 with afterburner.
        pitch = 0.8F + 0.24F * throttle + (jet.afterburner() ? 0.06F : 0.0F);
        if (jet.doomed()) {
            // A dying engine is a stutter, not a dial: the pitch slides a little and flutters, and
            // the roar beats in pulses instead of standing still in the mix.
            pitch = 0.62F + 0.09F * Mth.sin(age * 0.41F) + 0.05F * Mth.sin(age * 1.7F);
            float gasp = Mth.sin(age * 0.9F);
            volume *= 0.6F + 0.4F * gasp * gasp;
        }
    }
}
