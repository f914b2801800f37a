/*
 * Resupplies an air-defence site from a held crate stack when a player right-clicks it. The static
 * interact handler maps a clicked part to its parent entity. It ignores the click unless a crate
 * is in hand and the target is a site that is not a wrecked GroundVehicle. It then cancels the
 * event on both sides and calls load only on the server. load works out how many crates to take
 * and feeds them to the site one at a time, shrinks the stack outside creative, plays a sound and
 * shows a status message.
 */
package com.vallanor.item;

import com.vallanor.entity.AirDefence;
import com.vallanor.entity.GroundVehicle;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Walk-up resupply for air-defence sites. Right-click loads one crate's worth of rounds
 *  ({@link AirDefence#crateRounds}); shift-right-click loads as many crates as the reserve has room for.
 *  Each crate loaded takes one from the stack; a creative player supplies free. */
public class AmmoCrateItem extends Item {
    public AmmoCrateItem(Properties props) { super(props); }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        Tooltips.add(tip, "tooltip.vallanor.ammo_crate");
    }

    /** Resupplies the clicked air-defence site (or the site owning the clicked part). A wreck is skipped. */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        Entity raw = event.getTarget();
        // Clicking any hitbox part counts as clicking the site that owns it.
        Entity target = raw instanceof PartEntity<?> part ? part.getParent() : raw;
        ItemStack held = event.getItemStack();
        if (!(held.getItem() instanceof AmmoCrateItem)) return;
        if (!(target instanceof AirDefence site) || target instanceof GroundVehicle v && v.isWreck()) return;
        Player player = event.getEntity();
        // Cancelling on both sides stops the default interaction; sidedSuccess reports success on
        // the client and consume on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
        if (!player.level().isClientSide) load(player, site, held);
    }

    /**
     * Returns the number of crates the site actually accepted, which is also what the stack loses.
     */
    static int load(Player player, AirDefence site, ItemStack held) {
        int crate = AirDefence.crateRounds(site.siteKind());
        int need = site.maxReserve() - site.reserve();
        int crates = 0;
        if (need > 0) {
            boolean all = player.isShiftKeyDown();
            // Shift asks for enough crates to cover the gap, rounded up: with need 25 and crate
            // 10, (25 + 9) / 10 = 3; otherwise one.
            int want = all ? (need + crate - 1) / crate : 1;
            // A creative player is treated as holding exactly as many crates as wanted.
            int have = player.getAbilities().instabuild ? want : held.getCount();
            for (int i = 0; i < Math.min(want, have); i++) {
                // A non-positive return means the site took nothing, so the loop stops and that
                // crate is not counted or charged.
                if (site.resupply(crate) <= 0) break;
                crates++;
            }
            if (!player.getAbilities().instabuild) held.shrink(crates);
        }
        Entity e = site.entity();
        if (crates > 0) e.level().playSound(null, e.getX(), e.getY() + 1.0, e.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1.0F, 0.8F);
        // With zero crates, including a site already at full reserve, the full message is shown;
        // the remaining arguments report ammo and reserve after loading.
        player.displayClientMessage(Component.translatable(
                crates > 0 ? "message.vallanor.crate.loaded" : "message.vallanor.crate.full",
                crates, site.ammo(), site.maxAmmo(), site.reserve(), site.maxReserve()), true);
        return crates;
    }
}
