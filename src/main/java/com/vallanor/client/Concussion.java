package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.registry.ModSounds;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * What a near blast does to the player: the camera shakes, the screen edges darken, and a strong
 * enough hit stuns — a white flash, a grey veil and a ringing tone that fade over several seconds.
 *
 * <p>Client-only: this is what one player sees and hears.
 */
public final class Concussion {

    /** Ticks the strongest stun lasts. */
    private static final int LONGEST_STUN = 220;

    /** Fraction of the suppression lost each tick. */
    private static final float EASE = 0.012f;

    /** Lingering suppression, {@code [0..1]}: darkens the screen edges and adds to the shake. */
    private static float suppressed;
    /** The sharp shake of the latest hit; it dies off first. */
    private static float jolt;
    /** The white flash of a stunning hit. */
    private static float flash;
    /** The stun's strength, and how many ticks of it are left out of how many. */
    private static float stun;
    private static int stunLeft;
    private static int stunTicks;

    /** The tone the stun plays for, while it plays for anything ({@code null} until the first of these). */
    private static Ringing ringing;

    private Concussion() {}

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterGuiLayersEvent e) ->
                e.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                        VallaNor.id("concussion"), Concussion::render));
        NeoForge.EVENT_BUS.addListener(
                (ClientTickEvent.Post e) -> tick());
        NeoForge.EVENT_BUS.addListener(Concussion::shake);
    }

    /**
     * Feed a blast's shock: {@code by} is how hard the shake hits; {@code stunned} in {@code [0..1]}
     * starts a new stun if it is stronger than the current one — {@code 0} starts none.
     */
    static void hit(float by, float stunned) {
        // A fresh hit never softens what is already here: it stacks to a little above the larger of
        // the two.
        suppressed = Math.min(1, Math.max(suppressed, by) + 0.25f * by * suppressed);
        jolt = Math.max(jolt, by);
        if (stunned > stunLevel()) {
            stun = stunned;
            stunTicks = stunLeft = Math.round(LONGEST_STUN * (0.3f + 0.7f * stunned));
            flash = Math.max(flash, 0.4f + 0.6f * stunned);
            if (ringing == null || ringing.isStopped()) {
                ringing = new Ringing();
                Minecraft.getInstance().getSoundManager().play(ringing);
            }
        }
    }

    /** 0 when clear, up to 1 at the worst stun; full for its first third, then fading out. */
    public static float stunLevel() {
        return stunLeft <= 0 ? 0 : stun * Math.min(1, 1.5f * stunLeft / stunTicks);
    }

    /** Deafness from the stun, saturating a little before the stun does. */
    public static float deafness() { return Math.min(1, stunLevel() * 1.2f); }

    private static void tick() {
        if (Minecraft.getInstance().level == null) { stun = flash = jolt = suppressed = 0; stunLeft = 0; return; }
        suppressed = Math.max(0, suppressed * (1 - EASE) - 0.0015f);
        jolt *= 0.72f;
        flash *= 0.82f;
        if (stunLeft > 0) stunLeft--;
    }

    /**
     * Shake the camera with the jolt and suppression, and let a stun sway it slowly.
     */
    private static void shake(ViewportEvent.ComputeCameraAngles e) {
        float stunned = stunLevel();
        if (jolt < 0.01f && suppressed < 0.02f && stunned < 0.01f) return;   // nothing to shake
        double t = (Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime())
                + e.getPartialTick();
        // the jolt dominates, squared; suppression adds a little
        float rattle = 3.2f * jolt * jolt + 0.5f * suppressed * suppressed;
        float yaw = rattle * (float) (Math.sin(t * 2.7) * 0.6 + Math.sin(t * 4.9 + 1.3) * 0.4);
        float pitch = rattle * (float) (Math.sin(t * 3.4 + 0.7) * 0.6 + Math.sin(t * 5.6 + 2.1) * 0.4);
        // a stun adds a slow roll and pitch sway on top of the rattle
        float reel = rattle * 1.4f * (float) Math.sin(t * 3.9 + 2.6) + stunned * 4f * (float) Math.sin(t * 0.09);
        e.setYaw(e.getYaw() + yaw);
        e.setPitch(e.getPitch() + pitch + stunned * 1.5f * (float) Math.sin(t * 0.13 + 1.0));
        e.setRoll(e.getRoll() + reel);
    }

    private static void render(GuiGraphics gg, DeltaTracker dt) {
        float stunned = stunLevel();
        float strength = Math.min(0.85f, 0.6f * suppressed + 0.35f * stunned);
        int w = gg.guiWidth(), h = gg.guiHeight();
        if (strength > 0.01f) {
            // dark vignette drawn as nested frames, strongest at the edges
            int rings = 24, maxInset = Math.min(w, h) / 2;
            for (int i = 0; i < rings; i++) {
                float depth = 1 - (float) i / rings;
                float a = strength * (float) Math.pow(depth, 2.2);
                int x0 = i * maxInset / rings, x1 = (i + 1) * maxInset / rings;
                int color = Math.min(255, Math.round(a * 255)) << 24 | 0x0a0806;
                gg.fill(x0, x0, w - x0, x1, color);
                gg.fill(x0, h - x1, w - x0, h - x0, color);
                gg.fill(x0, x1, x1, h - x1, color);
                gg.fill(w - x1, x1, w - x0, h - x1, color);
            }
        }
        // a grey veil while stunned, and the white flash on top
        if (stunned > 0.01f) gg.fill(0, 0, w, h, Math.round(0.22f * stunned * 255) << 24 | 0x8a8478);
        if (flash > 0.01f) gg.fill(0, 0, w, h, Math.min(255, Math.round(0.85f * flash * 255)) << 24 | 0xfff8ec);
    }

    /**
     * The ringing: one tone, as loud as the stun is strong, fading with it and stopping once the stun
     * is nearly over.
     */
    private static final class Ringing extends AbstractTickableSoundInstance {

        Ringing() {
            super(ModSounds.CONCUSSION_RINGING.get(), SoundSource.MASTER, SoundInstance.createUnseededRandom());
            this.relative = true;                    // inside your head
            this.attenuation = Attenuation.NONE;
            // never start at zero volume
            this.looping = false;
            this.x = this.y = this.z = 0;
            this.volume = Math.max(0.001f, 0.8f * stunLevel());
        }

        @Override
        public void tick() {
            float s = stunLevel();
            if (s < 0.02f) { stop(); return; }                         // stun over
            this.volume = 0.8f * Mth.clamp(s, 0, 1);               // tracks the fading stun
        }
    }

}
