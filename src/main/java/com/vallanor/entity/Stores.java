package com.vallanor.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Munitions carried externally by a carrier airframe, riding it as passengers: a {@link Spec} per carrier kind
 * (pylon count and which kinds it takes), plus the routines that mount, remove and strip them.
 */
public final class Stores {

    /** One carrier's store: how many pylons it has and which munitions it takes. */
    public record Spec(int pylons, List<MunitionTypes> kinds) {
        /**
         * A null kind, such as the kind of an item that is not a munition, never fits.
         */
        public boolean fits(@Nullable MunitionTypes kind) {
            return kind != null && kinds.contains(kind);
        }

        /** The requested per-type {@code counts} (indexed by {@link #kinds}), shrunk so every type fits the pylons left after a
         * lower-index one. */
        public int[] clamp(int[] counts) {
            // Pylons are handed out in the order of kinds, so earlier kinds win. Negative requests
            // become 0, and kinds beyond counts.length stay 0. With 2 pylons, {1, 3} gives {1, 1}
            // and {3, 1} gives {2, 0}.
            int[] out = new int[kinds.size()];
            int left = pylons;
            for (int i = 0; i < out.length && i < counts.length; i++) {
                out[i] = Math.max(0, Math.min(counts[i], left));
                left -= out[i];
            }
            return out;
        }

        /** The mounts a {@code counts} asks for as a flat list, grouped by kind. */
        public List<MunitionTypes> fill(int[] counts) {
            // With STORM_SHADOW and TAURUS on 2 pylons, {1, 5} clamps to {1, 1} and fills as
            // [STORM_SHADOW, TAURUS].
            int[] c = clamp(counts);
            List<MunitionTypes> out = new ArrayList<>();
            for (int i = 0; i < c.length; i++) for (int j = 0; j < c[i]; j++) out.add(kinds.get(i));
            return out;
        }

        /** Every pylon given to the first kind and none to the rest. */
        public int[] full() {
            int[] out = new int[kinds.size()];
            // With no kinds this returns an empty array.
            if (out.length > 0) out[0] = pylons;
            return out;
        }
    }

    /** A carrier entity's side of the contract. */
    public interface Carrier {
        /** What it mounts, or {@code null} if it carries nothing. */
        @Nullable
        Spec stores();

        /** Whether munitions may be mounted or removed at all. */
        boolean canHang();
    }

    /**
     * Lookups go through an EnumMap keyed by the carrier's own kind. Kinds not listed here carry
     * nothing.
     */
    private static final Map<MunitionTypes, Spec> SPECS = new EnumMap<>(Map.of(
            MunitionTypes.ORION, new Spec(2, List.of(MunitionTypes.BANDEROL)),
            MunitionTypes.SU24M, new Spec(2, List.of(MunitionTypes.STORM_SHADOW, MunitionTypes.TAURUS))));

    /** The most kinds and the most pylons across all carriers. */
    public static final int MOST_KINDS = SPECS.values().stream().mapToInt(s -> s.kinds().size()).max().orElse(1);
    /**
     * With no specs, both values fall back to 1. With the two specs here, MOST_KINDS is 2 and
     * MOST_PYLONS is 2.
     */
    public static final int MOST_PYLONS = SPECS.values().stream().mapToInt(Spec::pylons).max().orElse(1);

    private Stores() {}

    /** The spec for a carrier kind, or {@code null} if it carries nothing. */
    @Nullable
    public static Spec of(MunitionTypes kind) {
        return SPECS.get(kind);
    }

    /** Every mounted munition on {@code carrier}, in mount order. */
    public static List<GuidedMunition> hung(Entity carrier) {
        List<GuidedMunition> out = new ArrayList<>();
        // Only guided munitions count. Other passengers never take a pylon.
        for (Entity p : carrier.getPassengers()) if (p instanceof GuidedMunition m) out.add(m);
        return out;
    }

    /** How many of one kind are mounted. */
    public static int count(Entity carrier, MunitionTypes kind) {
        int c = 0;
        for (GuidedMunition m : hung(carrier)) if (MunitionTypes.of(m) == kind) c++;
        return c;
    }

    /** Whether a passenger may be mounted: a guided munition of a kind this carrier takes, with a pylon free. */
    public static boolean accepts(Carrier carrier, Entity passenger) {
        Spec spec = carrier.stores();
        // Every mounted munition counts against the pylon total, whatever its kind.
        return spec != null && passenger instanceof GuidedMunition m
                && spec.fits(MunitionTypes.of(m)) && hung((Entity) carrier).size() < spec.pylons();
    }

    /** The newest mounted munition, or {@code null} if nothing is riding. */
    @Nullable
    public static GuidedMunition next(Entity carrier) {
        List<GuidedMunition> on = hung(carrier);
        // This relies on passenger order being mount order, so the last passenger is the newest.
        return on.isEmpty() ? null : on.get(on.size() - 1);
    }

    /** Spawn a munition of {@code kind} and mount it on a free pylon. Refused with no spec, a kind it doesn't take,
     * mounting not allowed, every pylon taken, or no entity created. */
    public static boolean hang(Carrier carrier, MunitionTypes kind) {
        Entity e = (Entity) carrier;
        Spec spec = carrier.stores();
        // canHang is checked here as well as in click, so callers that skip click are also
        // refused.
        if (spec == null || !spec.fits(kind) || !carrier.canHang() || hung(e).size() >= spec.pylons()) return false;
        GuidedMunition load = kind.entity().create(e.level());
        if (load == null) return false;
        load.moveTo(e.getX(), e.getY(), e.getZ(), e.getYRot(), 0f); // spawned at the carrier's position
        // The munition is added to the level before riding. If mounting then fails, it is
        // discarded so no loose munition is left in the world.
        e.level().addFreshEntity(load);
        if (!load.startRiding(e, true)) { load.discard(); return false; }
        e.level().playSound(null, e.getX(), e.getY() + 1.0, e.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1f, 1f);
        return true;
    }

    /** Remove one mounted munition - the reverse of {@link #hang(Carrier, MunitionTypes)}. With {@code kind} given only
     * that kind comes off; {@code null} takes the newest mount of any. Returns the kind removed, or {@code null}. */
    @Nullable
    public static MunitionTypes takeOff(Carrier carrier, @Nullable MunitionTypes kind) {
        Entity e = (Entity) carrier;
        if (!carrier.canHang()) return null;
        // the last match in passenger order is the newest
        GuidedMunition m = null;
        for (GuidedMunition g : hung(e)) {
            if (kind != null && MunitionTypes.of(g) != kind) continue;
            m = g;
        }
        if (m == null) return null;
        MunitionTypes was = MunitionTypes.of(m);
        // The munition is dismounted before it is discarded, so it leaves the carrier's passenger
        // list.
        m.stopRiding();
        m.discard();
        e.level().playSound(null, e.getX(), e.getY() + 1.0, e.getZ(),
                SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1f, 0.75f);
        return was;
    }

    /** Remove every mounted munition and return them as item stacks, one per kind. */
    public static List<ItemStack> strip(Entity carrier) {
        Map<MunitionTypes, Integer> crates = new EnumMap<>(MunitionTypes.class);
        for (GuidedMunition m : hung(carrier)) {
            // Counts are summed per kind. The EnumMap makes the returned stacks follow enum order.
            crates.merge(MunitionTypes.of(m), 1, Integer::sum);
            m.stopRiding();
            m.discard();
        }
        List<ItemStack> out = new ArrayList<>();
        crates.forEach((kind, n) -> out.add(new ItemStack(kind.item(), n)));
        return out;
    }

    /** A player's click on the carrier: a fitting munition item mounts one and is consumed, sneaking with an empty
     * hand takes one off. Returns whether the click was handled. */
    public static boolean click(Carrier carrier, ServerPlayer player, ItemStack stack) {
        Spec spec = carrier.stores();
        MunitionTypes kind = MunitionTypes.ofItem(stack);
        // Mounting takes precedence over taking off. Both branches need a non-null spec, so
        // spec.pylons() below cannot be null.
        boolean hang = spec != null && spec.fits(kind);
        boolean off = spec != null && stack.isEmpty() && player.isShiftKeyDown() && !hung((Entity) carrier).isEmpty();
        if (!hang && !off) return false;
        // The click is still reported as handled, so it does not fall through to other
        // interactions.
        if (!carrier.canHang()) {
            player.displayClientMessage(Component.translatable("message.vallanor.already_launched"), true);
            return true;
        }
        if (hang) {
            if (!hang(carrier, kind)) {
                player.displayClientMessage(Component.translatable("message.vallanor.carry.full"), true);
                return true;
            }
            // The item is consumed only after a mount succeeds.
            stack.consume(1, player);
        } else {
            MunitionTypes was = takeOff(carrier, null);
            // the removed munition goes back to the player outside creative
            if (was != null && !player.getAbilities().instabuild)
                player.getInventory().placeItemBackInInventory(new ItemStack(was.item()));
        }
        player.displayClientMessage(Component.translatable("message.vallanor.carry.hung",
                hung((Entity) carrier).size(), spec.pylons()), true);
        return true;
    }

    /** Mount or remove munitions of one kind until {@code count} are mounted, taking items from and returning them to
     * the player's inventory outside creative. Stops with a message when the player has none left to mount. */
    public static void setCount(ServerPlayer player, Carrier carrier, MunitionTypes kind, int count) {
        Spec spec = carrier.stores();
        Entity e = (Entity) carrier;
        if (spec == null || !spec.fits(kind)) return;
        if (!carrier.canHang()) {
            player.displayClientMessage(Component.translatable("message.vallanor.already_launched"), true);
            return;
        }
        boolean creative = player.getAbilities().instabuild;
        ItemStack item = new ItemStack(kind.item());
        // A negative count never enters this loop.
        while (Stores.count(e, kind) < count) {
            if (!creative && player.getInventory().countItem(item.getItem()) == 0) {
                player.displayClientMessage(Component.translatable("message.vallanor.carry.none", item.getHoverName()), true);
                return;
            }
            // hang can also refuse for other reasons. Either way the loop stops here instead of
            // spinning.
            if (!hang(carrier, kind)) break; // no free pylon left
            // One item is taken per mount, and only after the mount succeeds.
            if (!creative) Stores.take(player, kind, 1);
        }
        // A negative count is treated as 0, so this strips every mount of this kind.
        while (Stores.count(e, kind) > Math.max(count, 0)) {
            MunitionTypes was = takeOff(carrier, kind);
            if (was == null) break;
            // A fresh copy is returned each time, so the template stack itself is never handed to
            // the inventory.
            if (!creative) player.getInventory().placeItemBackInInventory(item.copy());
        }
        player.displayClientMessage(Component.translatable("message.vallanor.carry.hung", hung(e).size(), spec.pylons()), true);
    }

    /** Remove up to {@code n} items of {@code kind} from the player's inventory. */
    public static void take(ServerPlayer player, MunitionTypes kind, int n) {
        int left = n;
        // This stops once n items are removed. If the inventory holds fewer, all of them are
        // removed and the shortfall is ignored.
        for (int i = 0; i < player.getInventory().getContainerSize() && left > 0; i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(kind.item())) {
                int take = Math.min(left, s.getCount());
                s.shrink(take);
                left -= take;
            }
        }
    }
}
