// Stand-in for NeoForge's RenderHandEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

// Before a first-person hand is drawn; cancelling hides it.
public class RenderHandEvent extends Event implements ICancellableEvent {
    private final InteractionHand hand;
    private final ItemStack stack;
    private final float partialTick;

    /**
     * Unlike NeoForge's event, it carries no pose stack, buffers, light, pitch, swing or equip
     * progress.
     */
    public RenderHandEvent(InteractionHand hand, ItemStack stack, float partialTick) {
        this.hand = hand;
        this.stack = stack;
        this.partialTick = partialTick;
    }

    public InteractionHand getHand() { return hand; }
    public ItemStack getItemStack() { return stack; }
    public float getPartialTick() { return partialTick; }
}
