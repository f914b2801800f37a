package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.mixin.ChannelAccessor;
import com.vallanor.sound.Acoustics;
import com.mojang.blaze3d.audio.Channel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.event.sound.SoundEngineLoadEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.EXTEfx;

/**
 * Puts the sounds of the world in the room around the listener: a reverb shaped by the measured
 * room, and lowpass filters for walls between a sound and the ear, all through OpenAL's EFX
 * extension.
 *
 * <p>Music, master and relative sounds are left dry. Without EFX on the sound device, sounds
 * play without the room.
 *
 * <p>With {@code sound_physics_remastered} installed it steps aside altogether.
 */
public final class RoomAcoustics {
    private RoomAcoustics() {
    }

    /** Ticks between measurements of the room. */
    private static final int EVERY = 4;
    /** Sounds farther than this are traced for occlusion only this far along the line to them. */
    private static final double OCCLUSION_REACH = 64;
    /** How far the eased room moves toward the measurement each tick. [0, 1] */
    private static final float FOLLOW = 0.2f;

    private static volatile boolean ready;
    private static boolean unsupported;

    private static volatile int reverbSlot;
    private static volatile int filter;
    private static int reverb;
    private static int ticks;

    /** The room around the listener, eased toward whatever is measured. */
    private static float cover;
    private static float size = 40f;
    private static float hard = 1f;
    private static Acoustics.Room measured = Acoustics.Room.OPEN;
    private static boolean underwater;

    /** The filter gains worked out for one sound: its direct path and its send to the reverb. */
    private record Heard(float gain, float gainHf, float send, float sendHf) {
    }

    /** Sounds asked for and not yet started; weak keys, so ones that never start don't linger. */
    private static final Map<SoundInstance, Heard> heard = Collections.synchronizedMap(new WeakHashMap<>());

    public static void register(IEventBus modBus) {
        // That mod does this job itself.
        if (ModList.get().isLoaded("sound_physics_remastered")) return;

        modBus.addListener((SoundEngineLoadEvent e) -> { ready = false; unsupported = false; });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> tick());
        // LOWEST so the other listeners have run before this.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (PlaySoundEvent e) -> asked(e.getSound()));
        NeoForge.EVENT_BUS.addListener((PlaySoundSourceEvent e) -> started(e.getSound(), e.getChannel()));
        NeoForge.EVENT_BUS.addListener((PlayStreamingSourceEvent e) -> started(e.getSound(), e.getChannel()));
    }

    /**
     * How open to the world your hearing is just now, [0.3, 1].
     */
    public static float openAir() {
        return 1f - 0.7f * enclosed();
    }

    /** How enclosed the listener is, a smoothstep of the cover, [0, 1]. */
    private static float enclosed() {
        float t = Mth.clamp((cover - 0.55f) / 0.4f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!ready && !unsupported) setUp();

        Camera camera = mc.gameRenderer.getMainCamera();
        if (ticks++ % EVERY == 0) measured = Acoustics.measure(mc.level, camera.getPosition());
        underwater = camera.getFluidInCamera() == FogType.WATER;
        cover = Acoustics.ease(cover, measured.cover(), FOLLOW);
        size = Acoustics.ease(size, measured.size(), FOLLOW);
        hard = Acoustics.ease(hard, measured.hard(), FOLLOW);
        if (!ready || ticks % 2 != 0) return;
        try { tune(); } catch (Throwable t) { giveUp(t); }
    }

    /** Creates the reverb effect, its slot and the lowpass filter; gives up for good if the device has no effects. */
    private static void setUp() {
        try {
            long context = ALC10.alcGetCurrentContext();
            long device = context == 0L ? 0L : ALC10.alcGetContextsDevice(context);
            if (device == 0L) return; // sound not up yet, asked again
            if (!ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX")
                    || ALC10.alcGetInteger(device, EXTEfx.ALC_MAX_AUXILIARY_SENDS) < 1) {
                unsupported = true;
                VallaNor.LOGGER.info("The sound device has no effects: sounds without the room's reverb");
                return;
            }

            reverb = EXTEfx.alGenEffects();
            EXTEfx.alEffecti(reverb, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
            reverbSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            filter = EXTEfx.alGenFilters();
            EXTEfx.alFilteri(filter, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);

            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) throw new IllegalStateException("OpenAL error " + error);
            ready = true;
            tune();
        } catch (Throwable t) {
            giveUp(t);
        }
    }

    private static void giveUp(Throwable t) {
        ready = false;
        unsupported = true;
        VallaNor.LOGGER.warn("Sound effects for the room failed, sounds go on without them", t);
    }

    /** Sets the reverb from the eased room; it is silent in the open and underwater. */
    private static void tune() {
        float wet = underwater ? 0f : enclosed();
        float room = Mth.clamp(size, 1.5f, 30f);
        float tail = Mth.clamp(room / 16f, 0.1f, 1f);

        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DENSITY, tail);
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DIFFUSION, 0.9f);
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_GAIN, Mth.clamp(0.3f * wet, 0f, 1f));
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_GAINHF, 0.45f + 0.5f * hard);
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DECAY_TIME,
                Mth.clamp(0.25f + 0.1f * room * (0.4f + hard), 0.2f, 6f));
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_DECAY_HFRATIO, Mth.clamp(0.3f + 0.65f * hard, 0.1f, 2f));
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, Mth.clamp(0.05f + 0.6f * wet * hard, 0f, 3.16f));
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, Mth.clamp(room / 343f, 0.002f, 0.3f));
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, Mth.clamp(0.5f + 0.6f * wet, 0f, 10f));
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, Mth.clamp(room * 1.5f / 343f, 0f, 0.1f));
        EXTEfx.alEffectf(reverb, EXTEfx.AL_REVERB_AIR_ABSORPTION_GAINHF, 0.994f);
        EXTEfx.alEffecti(reverb, EXTEfx.AL_REVERB_DECAY_HFLIMIT, 1);

        EXTEfx.alAuxiliaryEffectSloti(reverbSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverb);
        EXTEfx.alAuxiliaryEffectSlotf(reverbSlot, EXTEfx.AL_EFFECTSLOT_GAIN, wet > 0f ? 1f : 0f);
    }

    /** Works out a sound's filtering before it plays and keeps it until the sound has a channel. */
    private static void asked(SoundInstance sound) {
        Minecraft mc = Minecraft.getInstance();
        if (!ready || sound == null || mc.level == null) return;
        // Relative sounds, music and master are left dry.
        if (sound.isRelative() || sound.getSource() == SoundSource.MUSIC || sound.getSource() == SoundSource.MASTER) return;

        Vec3 ear = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 at = new Vec3(sound.getX(), sound.getY(), sound.getZ());
        if (ear.distanceToSqr(at) > OCCLUSION_REACH * OCCLUSION_REACH) {
            at = ear.add(at.subtract(ear).normalize().scale(OCCLUSION_REACH));
        }
        float walls = Acoustics.occlusion(mc.level, ear, at);

        float gainHf = (float) Math.exp(-0.9 * walls);
        float gain = Math.max(0.3f, 1f - 0.12f * walls);               // the drop the direct sound takes
        float send = Mth.clamp(1f - 0.1f * walls, 0.4f, 1f);            // the part sent to the reverb
        float sendHf = Math.max(gainHf, 0.35f);

        // Concussion dulls everything heard.
        float deaf = Concussion.deafness();
        if (deaf > 0f) {
            gainHf *= 1f - 0.95f * deaf;
            gain *= 1f - 0.6f * deaf;
            send *= 1f - deaf;
            sendHf *= 1f - 0.9f * deaf;
        }
        if (underwater) { gainHf *= 0.08f; gain *= 0.8f; send = 0f; } // muffled and dry underwater
        heard.put(sound, new Heard(gain, gainHf, send, sendHf));
    }

    /** Puts the worked-out filters on the sound's OpenAL source once it has one. */
    private static void started(SoundInstance sound, Channel channel) {
        Heard h = heard.remove(sound);
        if (!ready || h == null) return;
        try {
            int source = ((ChannelAccessor) channel).vallanor$source();

            // OpenAL copies a filter's settings when it is attached, so one filter serves both paths.
            int f = filter;
            EXTEfx.alFilterf(f, EXTEfx.AL_LOWPASS_GAIN, h.gain());
            EXTEfx.alFilterf(f, EXTEfx.AL_LOWPASS_GAINHF, h.gainHf());
            AL10.alSourcei(source, EXTEfx.AL_DIRECT_FILTER, f);

            EXTEfx.alFilterf(f, EXTEfx.AL_LOWPASS_GAIN, h.send());
            EXTEfx.alFilterf(f, EXTEfx.AL_LOWPASS_GAINHF, h.sendHf());
            AL11.alSource3i(source, EXTEfx.AL_AUXILIARY_SEND_FILTER, reverbSlot, 0, f);
            AL10.alSourcef(source, EXTEfx.AL_AIR_ABSORPTION_FACTOR, 1f);
        } catch (Throwable t) {
            VallaNor.LOGGER.debug("Room effects not put on a sound", t);
        }
    }
}
