package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.item.ControlTabletItem;
import com.vallanor.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedItemGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * The control tablet's client side: its GeckoLib item renderer. Taken into hand, the laptop opens
 * its lid over a second; its screen glows through its glow mask, so it reads in the dark.
 */
public final class LaptopClient {
    /** Ticks the lid takes to open once the tablet is in hand. */
    private static final int OPEN_TICKS = 24;

    private static int open, openO;
    /** Whether the tablet being drawn is the one in the player's own hands. */
    private static boolean inHand;

    private LaptopClient() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterClientExtensionsEvent event) ->
                event.registerItem(new IClientItemExtensions() {
                    @Nullable private Renderer renderer;

                    @Override
                    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                        if (renderer == null) renderer = new Renderer();
                        return renderer;
                    }
                }, ModItems.CONTROL_TABLET.get()));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void tick() {
        LocalPlayer player = Minecraft.getInstance().player;
        openO = open;
        open = player != null && ControlTabletItem.held(player) ? Math.min(open + 1, OPEN_TICKS) : 0;
        if (open == 0) openO = 0;
    }

    /** How far the lid in the player's hands is open, 0 shut to 1 open. */
    static float opened(float partialTick) {
        float t = Mth.lerp(partialTick, openO, open) / OPEN_TICKS;
        return t * t * (3 - 2 * t);
    }

    /** The tablet, its lid opening in first person and open everywhere else. */
    private static final class Renderer extends GeoItemRenderer<ControlTabletItem> {
        Renderer() {
            super(new DefaultedItemGeoModel<ControlTabletItem>(VallaNor.id("control_tablet")) {
                @Override
                public void setCustomAnimations(ControlTabletItem item, long instanceId,
                                                AnimationState<ControlTabletItem> state) {
                    super.setCustomAnimations(item, instanceId, state);
                    float shut = inHand ? 1 - opened(state.getPartialTick()) : 0;
                    getBone("lid").ifPresent(b -> b.setRotX(b.getInitialSnapshot().getRotX() + shut * Mth.HALF_PI));
                }
            });
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                                 MultiBufferSource buffers, int light, int overlay) {
            inHand = context.firstPerson();
            super.renderByItem(stack, context, pose, buffers, light, overlay);
            inHand = false;
        }
    }
}
