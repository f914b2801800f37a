package com.vallanor.client;

import com.vallanor.entity.ShellEntity;
import com.vallanor.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/// The whistle of an incoming shell, started when the round is a few ticks from falling to the
/// listener's height close enough to them. It gets louder the nearer the round lands and the
/// nearer it is.
public class ShellWhistle extends AbstractTickableSoundInstance {
    private final ShellEntity shell;
    /// Most ticks of flight left for the whistle to start.
    private static final int LENGTH = 15;
    /// Fewest ticks of flight left for the whistle to start.
    private static final int MUTE = 7;
    /// Farthest the landing point may be from the listener, horizontally, in blocks.
    private static final double REACH = 120;
    /// Distance from the shell at which the whistle has faded out, in blocks.
    private static final double HEARD = 520;
    /// Volume factor from how near the listener the round lands.
    private final float landing;

    private ShellWhistle(ShellEntity shell, float landing) {
        super(ModSounds.SHELL_WHISTLE.get(), SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
        this.shell = shell;
        this.landing = landing;
        this.looping = false; // plays once
        this.delay = 0;
        // No built-in fall-off: follow() sets the volume from the distance.
        this.attenuation = SoundInstance.Attenuation.NONE;
        // The pitch falls between 0.95 and 1.05.
        this.pitch = 0.95f + shell.getRandom().nextFloat() * 0.1f; // slight random pitch
        this.volume = 0.001f; // set properly by follow() below
        follow();
    }

    /// Starts the whistle for a shell that will soon come down near this listener.
    static void listen(ShellEntity shell) {
        // Only one whistle per shell, however often this runs.
        if (shell.clientWhistle != null) return;
        Vec3 ear = com.vallanor.client.ClientSounds.listener();
        Vec3 from = shell.muzzle();
        Vec3 v = shell.muzzleVelocity();
        double g = ShellEntity.GRAVITY;
        // Ticks until the arc falls to the listener's height:
        // ( v_y + sqrt(v_y^2 + 2g(from_y - ear_y)) ) / g.
        double under = v.y * v.y + 2 * g * (from.y - ear.y);
        if (under < 0) return; // never reaches the listener's height
        // The "+" root is the later crossing, on the way down. Drag is not modelled. With v_y 2, g
        // 0.05 and equal heights, it is (2 + 2) / 0.05 = 80 ticks.
        double down = (v.y + Math.sqrt(under)) / g;
        // Counted from the muzzle state, so the arc is the launch arc, and flown() is how far
        // along it the shell is.
        double left = down - shell.flown();
        // Only between 15 and 7 ticks before it arrives.
        if (left > LENGTH || left < MUTE) return;
        // Where the arc crosses the listener's level.
        double off = Math.hypot(from.x + v.x * down - ear.x, from.z + v.z * down - ear.z);
        if (off > REACH) return;
        // Louder the nearer it lands.
        ShellWhistle whistle = new ShellWhistle(shell, (float) Math.sqrt(1 - off / REACH));
        shell.clientWhistle = whistle;
        Minecraft.getInstance().getSoundManager().play(whistle);
    }

    /// Moves the sound with the shell and sets its volume from the distance.
    private void follow() {
        x = shell.getX();
        y = shell.getY();
        z = shell.getZ();
        double d = com.vallanor.client.ClientSounds.listener().distanceTo(shell.position());
        double near = Mth.clamp(1 - d / HEARD, 0, 1);
        // Volume never drops below 0.001. At 260 blocks, near is 0.5 and 0.5^1.5 is about 0.35,
        // which is then scaled by landing.
        volume = Math.max(0.001f, landing * (float) Math.pow(near, 1.5));
    }

    @Override
    public void tick() {
        // A removed shell cuts the whistle off at once instead of letting it play out.
        if (shell.isRemoved()) { stop(); return; }
        follow();
    }
}
