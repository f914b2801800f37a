package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.item.ManpadsItem;
import com.vallanor.network.ManpadsPayload;
import com.vallanor.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/**
 * The client side of the shoulder launcher. Holding the use key raises it to the shoulder, and once
 * it is up the server is told to start its seeker; letting go lowers it again. Raised, an attack
 * click fires. The seeker is followed here as well, over the munitions this client sees, for the
 * sight and its tones. The launcher is drawn by a GeckoLib item renderer, moving from the hip to
 * the eye as it is raised.
 */
public final class ManpadsClient {
    /** Ticks to bring the launcher from the hip to the shoulder. */
    private static final int RAISE_TICKS = 8;
    /** Share of the way up from which the sight is looked through. */
    private static final float UP = 0.9F;

    private static int raise, raiseO;
    /** Whether the server was last told the launcher is up. */
    private static boolean aimSent;
    @Nullable private static ManpadsItem.Seeker seeker;

    private ManpadsClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterClientExtensionsEvent event) ->
                event.registerItem(new Extensions(), ModItems.IGLA.get(), ModItems.STINGER.get()));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
        // Raised, an attack click fires instead of hitting; the use key only raises it.
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null || ManpadsItem.held(player) == null || (!event.isAttack() && !event.isUseItem())) return;
            event.setCanceled(true);
            event.setSwingHand(false);
            if (event.isAttack() && raised(1.0F) >= UP && aimSent) {
                PacketDistributor.sendToServer(new ManpadsPayload(ManpadsPayload.FIRE));
                seeker = null;
            }
        });
    }

    /** How far the launcher is raised, 0 at the hip to 1 at the shoulder. */
    public static float raised(float partialTick) {
        return Mth.lerp(partialTick, raiseO, raise) / RAISE_TICKS;
    }

    /** The seeker while the launcher is up, or null. */
    @Nullable
    public static ManpadsItem.Seeker seeker() {
        return seeker;
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        raiseO = raise;
        if (player == null || mc.level == null) {
            raise = raiseO = 0;
            aimSent = false;
            seeker = null;
            return;
        }
        ManpadsItem item = ManpadsItem.held(player);
        boolean want = item != null && mc.screen == null && !player.isSpectator()
                && mc.options.keyUse.isDown() && !player.getCooldowns().isOnCooldown(item);
        raise = Mth.clamp(raise + (want ? 1 : -1), 0, RAISE_TICKS);

        // Up at the shoulder the seeker runs; anything else lowers it.
        boolean aim = want && raise >= RAISE_TICKS;
        if (aim != aimSent) {
            PacketDistributor.sendToServer(new ManpadsPayload(aim ? ManpadsPayload.AIM : ManpadsPayload.LOWER));
            aimSent = aim;
        }
        if (!aim) {
            seeker = null;
            return;
        }
        ManpadsItem.Seeker was = seeker == null ? ManpadsItem.Seeker.NONE : seeker;
        seeker = was.next(ManpadsItem.seek(mc.level, player, item.kind, targets(mc.level)));
        tone(mc, player);
    }

    /** What the seeker may see: munitions in the air and jets, as this client has them. */
    private static List<Entity> targets(ClientLevel level) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof GuidedMunition || e instanceof Su24mEntity) out.add(e);
        }
        return out;
    }

    /** The seeker's growl: slow while it holds a target, fast once locked. */
    private static void tone(Minecraft mc, LocalPlayer player) {
        if (seeker == null || seeker.target() < 0) return;
        boolean locked = seeker.locked();
        if (player.tickCount % (locked ? 2 : 5) != 0) return;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_BIT.value(), locked ? 1.9F : 1.2F, 0.25F));
    }

    /** The launcher's GeckoLib renderer, and its place in first person: low at the hip, and raised
     *  with its sight point brought onto the line of view. */
    private static final class Extensions implements IClientItemExtensions {
        @Nullable private GeoItemRenderer<ManpadsItem> renderer;

        @Override
        public BlockEntityWithoutLevelRenderer getCustomRenderer() {
            if (renderer == null) renderer = new GeoItemRenderer<>(new Model());
            return renderer;
        }

        @Override
        public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack,
                                               float partialTick, float equipProcess, float swingProcess) {
            if (!(stack.getItem() instanceof ManpadsItem item)) return false;
            float up = raised(partialTick);
            float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
            // The sight point, in blocks: raised, it sits on the line of view.
            Vec3 sight = item.kind.sight.scale(1 / 16.0);
            pose.translate(
                    Mth.lerp(up, side * 0.56F, (float) -sight.x * side),
                    Mth.lerp(up, -0.52F, (float) -sight.y) - equipProcess * 0.6F,
                    Mth.lerp(up, -0.72F, (float) -sight.z));
            pose.mulPose(Axis.XP.rotationDegrees(Mth.lerp(up, -20.0F, item.kind.tilt)));
            return true;
        }
    }

    /** Model, texture and animation are picked by the launcher kind's model name. */
    private static final class Model extends GeoModel<ManpadsItem> {
        @Override
        public ResourceLocation getModelResource(ManpadsItem item) {
            return VallaNor.id("geo/item/" + item.kind.model + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(ManpadsItem item) {
            return VallaNor.id("textures/item/" + item.kind.model + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(ManpadsItem item) {
            return VallaNor.id("animations/item/" + item.kind.model + ".animation.json");
        }
    }
}
