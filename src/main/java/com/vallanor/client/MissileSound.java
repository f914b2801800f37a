package com.vallanor.client;

import com.vallanor.entity.ManpadsMissileEntity;
import com.vallanor.entity.StrelaMissileEntity;
import com.vallanor.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
* Motor sound of a flying missile, played without attenuation from the
* position the listener hears after the sound's travel delay. A near and a
* far layer crossfade by distance.
*/
public class MissileSound extends AbstractTickableSoundInstance {
	private static final int HISTORY = 70;
	private static final int FADE_IN_FROM = 19;
	private static final int FADE_IN_TO = 26;
	private static final int FADE_OUT = 5;

	private final StrelaMissileEntity missile;
	private final boolean far;
	private final Vec3[] history = new Vec3[HISTORY];
	private int age;
	private int sinceBurnout;
	private double lastDistance = -1;
	private float doppler = 1;

	private MissileSound(StrelaMissileEntity missile, boolean far, SoundEvent event) {
		super(event, SoundSource.HOSTILE, SoundInstance.createUnseededRandom());
		this.missile = missile;
		this.far = far;
		this.looping = true;
		this.delay = 0;
		this.attenuation = Attenuation.NONE;
		this.volume = 0.001f;
		this.pitch = 1;
		this.x = missile.getX();
		this.y = missile.getY();
		this.z = missile.getZ();
	}

	/** Start the near and far sounds for a burning missile that has none yet, except the listed kinds. */
	static void keepPlaying(StrelaMissileEntity missile) {
		if (missile instanceof ManpadsMissileEntity m && (m.kind == ManpadsMissileEntity.Kind.TOR
				|| m.kind == ManpadsMissileEntity.Kind.AVENGER || m.kind == ManpadsMissileEntity.Kind.ROLAND
				|| m.kind == ManpadsMissileEntity.Kind.BUK || m.kind == ManpadsMissileEntity.Kind.BUK_M3))
			return;
		// The field guard keeps one pair per missile instead of a new pair every tick.
		if (missile.clientMotorSound != null || !missile.motorBurning()) return;
		MissileSound[] sounds = {new MissileSound(missile, false, ModSounds.STRELA_MOTOR.get()),
				new MissileSound(missile, true, ModSounds.STRELA_MOTOR_FAR.get())};
		missile.clientMotorSound = sounds;
		for (MissileSound sound : sounds)
			Minecraft.getInstance().getSoundManager().play(sound);
	}

	@Override
	public void tick() {
		// Stops once six burnout ticks have passed, one tick after the burn fade reaches zero.
		if (missile.isRemoved() || sinceBurnout > FADE_OUT) {
			stop();
			return;
		}
		if (!missile.motorBurning()) sinceBurnout++;

		// Sound travel delay: play from where the missile was when the heard sound left it.
		Vec3 now = missile.position();
		// Ring buffer of the last 70 positions; age advances after indexing.
		history[age++ % HISTORY] = now;
		Vec3 ear = ClientSounds.listener();
		double d = ear.distanceTo(now);
		// Delay in ticks is distance over speed of sound times 20 ticks per second, so a distance
		// of twice SPEED_OF_SOUND gives 40 ticks.
		Vec3 heard = ClientSounds.heardAt(history, age, d / ClientSounds.SPEED_OF_SOUND * 20.0);
		x = heard.x;
		y = heard.y;
		z = heard.z;

		// Distance rate as a Doppler factor that eases toward its target.
		double dh = ear.distanceTo(heard);
		// Skipped on the first tick, which has no previous distance, so Doppler starts at 1.
		if (lastDistance >= 0) {
			// Per-tick distance change times 20 gives speed away from the listener; receding gives
			// a target below 1 and a lower pitch.
			double radial = (dh - lastDistance) * 20.0;
			float target = (float) (ClientSounds.SPEED_OF_SOUND / (ClientSounds.SPEED_OF_SOUND + radial));
			doppler += (Mth.clamp(target, 0.84f, 1.18f) - doppler) * 0.15f;
		}
		lastDistance = dh;
		pitch = Mth.clamp(doppler, 0.5f, 2.0f);

		// Near layer fades out toward 600 blocks; far layer fades in from 240 to 460 and out past 460.
		float level = far
				? (float) (0.7 * ClientSounds.smooth(dh, 240, 460)
						* Mth.clamp(1 - (dh - 460) / 520, 0.0, 1.0))
				: (float) Math.pow(Mth.clamp(1 - dh / 600, 0, 1), 1.2);
		// Fade in after launch, fade out after burnout.
		float burn = (float) ClientSounds.smooth(missile.tickCount, FADE_IN_FROM, FADE_IN_TO)
				* Mth.clamp(1 - sinceBurnout / (float) FADE_OUT, 0, 1);
		// The far layer peaks at 0.7 near 460 blocks and reaches zero at 980; volume never drops
		// below 0.001, the constructor's start value.
		volume = Math.max(0.001f, level * burn);
	}
}
