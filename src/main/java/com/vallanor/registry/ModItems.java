/*
 * Declares every item of the mod in one DeferredRegister and ties most of them to entity types
 * from ModEntities. Munitions get a supplier of their entity type. Vehicle, site and launcher
 * items get an entity holder, a tooltip key and a callback that runs with the placed entity and
 * the placing player. The truck and howitzer helpers build that same vehicle pattern from a bare
 * name. Static fields initialise top to bottom, and each item supplier runs later, when the
 * register fires during game registration.
 */
package com.vallanor.registry;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.AvengerEntity;
import com.vallanor.entity.BukEntity;
import com.vallanor.entity.BukM3Entity;
import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.DerivatsiyaEntity;
import com.vallanor.entity.HimarsEntity;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.LauncherTruckEntity;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.RepellentEntity;
import com.vallanor.entity.RolandEntity;
import com.vallanor.entity.ShilkaEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.TorEntity;
import com.vallanor.entity.TornadoEntity;
import com.vallanor.entity.TunguskaEntity;
import com.vallanor.item.AmmoCrateItem;
import com.vallanor.item.CamoNetItem;
import com.vallanor.item.ContainerItem;
import com.vallanor.item.ControlTabletItem;
import com.vallanor.item.GepardItem;
import com.vallanor.item.HimarsPodItem;
import com.vallanor.item.JammerItem;
import com.vallanor.item.LaunchRampItem;
import com.vallanor.item.ManpadsItem;
import com.vallanor.item.MarkingKitItem;
import com.vallanor.item.MunitionItem;
import com.vallanor.item.ShellItem;
import com.vallanor.item.Strela10Item;
import com.vallanor.item.Su24mItem;
import com.vallanor.item.VehicleItem;
import com.vallanor.item.WrenchItem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * All items. Vehicle items bind the placing player as owner.
 */
public final class ModItems {

    /**
     * This must stay the first static field. Every field below calls REGISTRY.register during
     * class initialisation, which runs in source order, so a register declared further down would
     * still be null at that point. No item object is created until this register is attached to
     * the mod event bus and the item registry event runs the suppliers.
     */
    public static final DeferredRegister.Items REGISTRY =
            DeferredRegister.createItems("vallanor");

    // --- MUNITIONS ---
    public static final DeferredItem<MunitionItem> GERAN2 = REGISTRY.register("geran2",
            () -> new MunitionItem(ModEntities.GERAN2::get, new Item.Properties().stacksTo(16)));
    /**
     * As with every munition here, the entity type is handed over as a method reference to the
     * holder's get. MunitionItem therefore receives a supplier rather than an EntityType, and how
     * late it calls that supplier is decided inside MunitionItem.
     */
    public static final DeferredItem<MunitionItem> GERAN4 = REGISTRY.register("geran4",
            () -> new MunitionItem(ModEntities.GERAN4::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<MunitionItem> GERAN5 = REGISTRY.register("geran5",
            () -> new MunitionItem(ModEntities.GERAN5::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<MunitionItem> FP2 = REGISTRY.register("fp2",
            () -> new MunitionItem(ModEntities.FP2::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<MunitionItem> HORNET = REGISTRY.register("hornet",
            () -> new MunitionItem(ModEntities.HORNET::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<MunitionItem> LANCET = REGISTRY.register("lancet",
            () -> new MunitionItem(ModEntities.LANCET::get, new Item.Properties().stacksTo(16)));
    /**
     * Orion and MQ9 stack to 4, a quarter of the 16 allowed for the lighter munitions above and
     * the missiles below.
     */
    public static final DeferredItem<MunitionItem> ORION = REGISTRY.register("orion",
            () -> new MunitionItem(ModEntities.ORION::get, new Item.Properties().stacksTo(4)));
    public static final DeferredItem<MunitionItem> MQ9 = REGISTRY.register("mq9",
            () -> new MunitionItem(ModEntities.MQ9::get, new Item.Properties().stacksTo(4)));

    // --- MISSILES ---
    public static final DeferredItem<MunitionItem> BANDEROL = REGISTRY.register("banderol",
            () -> new MunitionItem(ModEntities.BANDEROL::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<MunitionItem> STORM_SHADOW = REGISTRY.register("storm_shadow",
            () -> new MunitionItem(ModEntities.STORM_SHADOW::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<MunitionItem> TAURUS = REGISTRY.register("taurus",
            () -> new MunitionItem(ModEntities.TAURUS::get, new Item.Properties().stacksTo(16)));
    public static final DeferredItem<MunitionItem> FP5 = REGISTRY.register("fp5",
            () -> new MunitionItem(ModEntities.FP5::get, new Item.Properties().stacksTo(16)));
    /**
     * Strela-10 has its own item class at one per stack, unlike the SAM sites below, which share
     * VehicleItem with a placement callback.
     */
    public static final DeferredItem<Strela10Item> STRELA10 = REGISTRY.register("strela10",
            () -> new Strela10Item(new Item.Properties().stacksTo(1)));
    /**
     * This is a plain Item with no behaviour in this class. Any use of it as ammunition depends on
     * other code checking for this holder; the same holds for the site missiles below, all
     * stacking to 8.
     */
    public static final DeferredItem<Item> STRELA_MISSILE = REGISTRY.register("strela_missile",
            () -> new Item(new Item.Properties().stacksTo(8)));

    // --- SAM SITES (each = vehicle item → its placed SAM entity) ---
    public static final DeferredItem<VehicleItem<TorEntity>> TOR = REGISTRY.register("tor",
            () -> new VehicleItem<>(ModEntities.TOR, "tooltip.vallanor.tor", ModItems::airDefencePlaced,
                    new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> TOR_MISSILE = REGISTRY.register("tor_missile",
            () -> new Item(new Item.Properties().stacksTo(8)));

    /**
     * Each SAM site passes airDefencePlaced, whose parameter is a Strela10Entity. Every placed
     * site is therefore handled through Strela10Entity's setOwner and setMode rather than a
     * callback of its own.
     */
    public static final DeferredItem<VehicleItem<RolandEntity>> ROLAND = REGISTRY.register("roland",
            () -> new VehicleItem<>(ModEntities.ROLAND, "tooltip.vallanor.roland", ModItems::airDefencePlaced,
                    new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> ROLAND_MISSILE = REGISTRY.register("roland_missile",
            () -> new Item(new Item.Properties().stacksTo(8)));

    public static final DeferredItem<VehicleItem<AvengerEntity>> AVENGER = REGISTRY.register("avenger",
            () -> new VehicleItem<>(ModEntities.AVENGER, "tooltip.vallanor.avenger", ModItems::airDefencePlaced,
                    new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> AVENGER_MISSILE = REGISTRY.register("avenger_missile",
            () -> new Item(new Item.Properties().stacksTo(8)));

    /**
     * The tooltip key is written by hand here. It matches the tooltip.vallanor.<name> form that
     * truck and howitzer derive automatically, so renaming an entry means changing both strings
     * together.
     */
    public static final DeferredItem<VehicleItem<BukEntity>> BUK = REGISTRY.register("buk",
            () -> new VehicleItem<>(ModEntities.BUK, "tooltip.vallanor.buk", ModItems::airDefencePlaced,
                    new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> BUK_MISSILE = REGISTRY.register("buk_missile",
            () -> new Item(new Item.Properties().stacksTo(8)));

    public static final DeferredItem<VehicleItem<BukM3Entity>> BUK_M3 = REGISTRY.register("buk_m3",
            () -> new VehicleItem<>(ModEntities.BUK_M3, "tooltip.vallanor.buk_m3", ModItems::airDefencePlaced,
                    new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> BUK_M3_MISSILE = REGISTRY.register("buk_m3_missile",
            () -> new Item(new Item.Properties().stacksTo(8)));

    // --- AIRCRAFT ---
    public static final DeferredItem<Su24mItem> SU24M = REGISTRY.register("su24m",
            () -> new Su24mItem(new Item.Properties().stacksTo(1)));

    // --- LAND VEHICLES (item → vehicle entity, owner = placing player) ---
    public static final DeferredItem<GepardItem> GEPARD = REGISTRY.register("gepard",
            () -> new GepardItem(new Item.Properties().stacksTo(1)));

    /**
     * This callback only records the placing player's UUID as owner, without the mode reset that
     * airDefencePlaced applies to the SAM sites.
     */
    public static final DeferredItem<VehicleItem<DerivatsiyaEntity>> DERIVATSIYA = REGISTRY.register("derivatsiya",
            () -> new VehicleItem<>(ModEntities.DERIVATSIYA, "tooltip.vallanor.derivatsiya",
                    (vehicle, player) -> vehicle.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));

    /**
     * truck() evaluates ModEntities.REPELLENT right here, while ModItems initialises, instead of
     * inside a deferred supplier. Its type bound also requires RepellentEntity to be an
     * ArmyTruckEntity subtype.
     */
    public static final DeferredItem<VehicleItem<RepellentEntity>> REPELLENT =
            truck("repellent", ModEntities.REPELLENT);

    // --- FIELD JAMMERS ---
    public static final DeferredItem<JammerItem> TRENCH_JAMMER = REGISTRY.register("trench_jammer",
            () -> new JammerItem(ModEntities.TRENCH_JAMMER, "tooltip.vallanor.trench_jammer",
                    new Item.Properties().stacksTo(4)));
    /**
     * This is the same JammerItem as the trench jammer, but it stacks to 1 instead of 4.
     */
    public static final DeferredItem<JammerItem> POLE21 = REGISTRY.register("pole21",
            () -> new JammerItem(ModEntities.POLE21, "tooltip.vallanor.pole21",
                    new Item.Properties().stacksTo(1)));

    /**
     * The owner-only callback is written inline rather than through truck(), whose bound accepts
     * only ArmyTruckEntity subtypes.
     */
    public static final DeferredItem<VehicleItem<ShilkaEntity>> SHILKA = REGISTRY.register("shilka",
            () -> new VehicleItem<>(ModEntities.SHILKA, "tooltip.vallanor.shilka",
                    (vehicle, player) -> vehicle.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));
    public static final DeferredItem<VehicleItem<TunguskaEntity>> TUNGUSKA = REGISTRY.register("tunguska",
            () -> new VehicleItem<>(ModEntities.TUNGUSKA, "tooltip.vallanor.tunguska",
                    (vehicle, player) -> vehicle.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));
    /**
     * The KAMAZ and MAN entries show truck() taking ArmyTruckEntity, CommandPostEntity and
     * RadarTruckEntity holders, all within its bound. For example, "kamaz43118_kp" yields the
     * tooltip key tooltip.vallanor.kamaz43118_kp.
     */
    public static final DeferredItem<VehicleItem<ArmyTruckEntity>> KAMAZ = truck("kamaz43118", ModEntities.KAMAZ);
    public static final DeferredItem<VehicleItem<CommandPostEntity>> KAMAZ_KP = truck("kamaz43118_kp", ModEntities.KAMAZ_KP);
    /**
     * The callback matches what truck() would build, but it is spelled out inline with its own
     * tooltip key.
     */
    public static final DeferredItem<VehicleItem<LauncherTruckEntity>> KAMAZ_UAV = REGISTRY.register("kamaz43118_uav",
            () -> new VehicleItem<>(ModEntities.KAMAZ_UAV, "tooltip.vallanor.kamaz43118_uav",
                    (truck, player) -> truck.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));

    public static final DeferredItem<VehicleItem<ArmyTruckEntity>> MAN = truck("man_hx77", ModEntities.MAN);
    public static final DeferredItem<VehicleItem<CommandPostEntity>> MAN_KP = truck("man_hx77_kp", ModEntities.MAN_KP);
    public static final DeferredItem<VehicleItem<RadarTruckEntity>> MAN_TRML = truck("man_hx77_trml", ModEntities.MAN_TRML);
    public static final DeferredItem<VehicleItem<RadarTruckEntity>> KAMAZ_KASTA = truck("kamaz43118_kasta", ModEntities.KAMAZ_KASTA);
    public static final DeferredItem<VehicleItem<ArmyTruckEntity>> UAZ_PATRIOT = truck("uaz_patriot", ModEntities.UAZ_PATRIOT);
    public static final DeferredItem<VehicleItem<ArmyTruckEntity>> HMMWV = truck("hmmwv", ModEntities.HMMWV);
    public static final DeferredItem<VehicleItem<ArmyTruckEntity>> TIGR = truck("tigr", ModEntities.TIGR);
    public static final DeferredItem<VehicleItem<ArmyTruckEntity>> TYPHOON = truck("typhoon", ModEntities.TYPHOON);

    public static final DeferredItem<VehicleItem<SkynexEntity>> SKYNEX = REGISTRY.register("skynex",
            () -> new VehicleItem<>(ModEntities.SKYNEX, "tooltip.vallanor.skynex",
                    (skynex, player) -> skynex.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));
    public static final DeferredItem<VehicleItem<PantsirEntity>> PANTSIR = REGISTRY.register("pantsir",
            () -> new VehicleItem<>(ModEntities.PANTSIR, "tooltip.vallanor.pantsir",
                    (pantsir, player) -> pantsir.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));

    /**
     * HimarsEntity goes through truck(), so it must extend ArmyTruckEntity and gets the owner-only
     * callback.
     */
    public static final DeferredItem<VehicleItem<HimarsEntity>> HIMARS =
            truck("himars", ModEntities.HIMARS);
    /**
     * Each pod fixes one HimarsEntity.Ammo value at construction; HE and CLUSTER are the two used
     * here.
     */
    public static final DeferredItem<HimarsPodItem> HIMARS_POD_HE = REGISTRY.register("himars_pod_he",
            () -> new HimarsPodItem(HimarsEntity.Ammo.HE, new Item.Properties().stacksTo(4)));
    public static final DeferredItem<HimarsPodItem> HIMARS_POD_CLUSTER = REGISTRY.register("himars_pod_cluster",
            () -> new HimarsPodItem(HimarsEntity.Ammo.CLUSTER, new Item.Properties().stacksTo(4)));

    public static final DeferredItem<VehicleItem<TornadoEntity>> TORNADO =
            truck("tornado", ModEntities.TORNADO);
    /**
     * Tornado rockets reuse HimarsPodItem with the same Ammo values, so within this class they
     * differ from the HIMARS pods only by registry name. Which launcher accepts which item is
     * decided in the item or entity code.
     */
    public static final DeferredItem<HimarsPodItem> TORNADO_ROCKETS_HE = REGISTRY.register("tornado_rockets_he",
            () -> new HimarsPodItem(HimarsEntity.Ammo.HE, new Item.Properties().stacksTo(4)));
    public static final DeferredItem<HimarsPodItem> TORNADO_ROCKETS_CLUSTER = REGISTRY.register("tornado_rockets_cluster",
            () -> new HimarsPodItem(HimarsEntity.Ammo.CLUSTER, new Item.Properties().stacksTo(4)));

    // --- ARTILLERY ---
    public static final DeferredItem<VehicleItem<HowitzerEntity>> AKATSIYA = howitzer("akatsiya", ModEntities.AKATSIYA);
    /**
     * All three guns share HowitzerEntity and differ only in the entity holder and name passed to
     * howitzer().
     */
    public static final DeferredItem<VehicleItem<HowitzerEntity>> M109 = howitzer("m109", ModEntities.M109);
    public static final DeferredItem<VehicleItem<HowitzerEntity>> PZH2000 = howitzer("pzh2000", ModEntities.PZH2000);
    /**
     * Both shells are the same ShellItem with no calibre argument, so nothing here but the
     * registry name separates 152 from 155.
     */
    public static final DeferredItem<ShellItem> SHELL_152 = REGISTRY.register("shell_152",
            () -> new ShellItem(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<ShellItem> SHELL_155 = REGISTRY.register("shell_155",
            () -> new ShellItem(new Item.Properties().stacksTo(16)));

    // --- DEPLOYABLES & STORAGE ---
    public static final DeferredItem<LaunchRampItem> LAUNCH_RAMP = REGISTRY.register("launch_ramp",
            () -> new LaunchRampItem(ModEntities.LAUNCH_RAMP, "tooltip.vallanor.launch_ramp",
                    new Item.Properties().stacksTo(4)));
    public static final DeferredItem<LaunchRampItem> HORNET_RAMP = REGISTRY.register("hornet_ramp",
            () -> new LaunchRampItem(ModEntities.HORNET_RAMP, "tooltip.vallanor.hornet_ramp",
                    new Item.Properties().stacksTo(4)));
    public static final DeferredItem<ContainerItem> CONTAINER_CAMO = REGISTRY.register("container_camo",
            () -> new ContainerItem(new Item.Properties().stacksTo(1)));

    // --- MANPADS & LOGISTICS ---
    public static final DeferredItem<ManpadsItem> IGLA = REGISTRY.register("igla",
            () -> new ManpadsItem(ManpadsItem.Kind.IGLA, ModEntities.IGLA_MISSILE,
                    new Item.Properties().stacksTo(4)));
    /**
     * A MANPADS item pairs a Kind value with the holder of the missile entity it fires.
     */
    public static final DeferredItem<ManpadsItem> STINGER = REGISTRY.register("stinger",
            () -> new ManpadsItem(ManpadsItem.Kind.STINGER, ModEntities.STINGER_MISSILE,
                    new Item.Properties().stacksTo(4)));
    /**
     * At 64 per stack, this is the largest stack size of any item in this register.
     */
    public static final DeferredItem<AmmoCrateItem> AMMO_CRATE = REGISTRY.register("ammo_crate",
            () -> new AmmoCrateItem(new Item.Properties().stacksTo(64)));

    // --- TOOLS ---
    public static final DeferredItem<WrenchItem> WRENCH = REGISTRY.register("wrench",
            () -> new WrenchItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<MarkingKitItem> MARKING_KIT = REGISTRY.register("marking_kit",
            () -> new MarkingKitItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<CamoNetItem> CAMO_NET = REGISTRY.register("camo_net",
            () -> new CamoNetItem(new Item.Properties().stacksTo(16)));
    public static final DeferredItem<ControlTabletItem> CONTROL_TABLET = REGISTRY.register("control_tablet",
            () -> new ControlTabletItem(new Item.Properties().stacksTo(1)));

    /**
     * Registers a one-per-stack VehicleItem whose callback only sets the owner. The bound T
     * extends ArmyTruckEntity is what lets the lambda call setOwner on the placed entity. For
     * example, truck("tigr", ModEntities.TIGR) registers item "tigr" with tooltip key
     * "tooltip.vallanor.tigr".
     */
    private static <T extends ArmyTruckEntity> DeferredItem<VehicleItem<T>> truck(
            String name, DeferredHolder<EntityType<?>, EntityType<T>> type) {
        // The supplier captures name and type and runs only at registry time. The returned
        // DeferredItem can be stored in a field at once, but it resolves to the item only after
        // registration.
        return REGISTRY.register(name, () -> new VehicleItem<>(type, "tooltip.vallanor." + name,
                (truck, player) -> truck.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));
    }

    /**
     * Same pattern as truck, but fixed to HowitzerEntity, which is not required to fit truck's
     * ArmyTruckEntity bound. howitzer("m109", ...) gives the key tooltip.vallanor.m109.
     */
    private static DeferredItem<VehicleItem<HowitzerEntity>> howitzer(
            String name, DeferredHolder<EntityType<?>, EntityType<HowitzerEntity>> type) {
        return REGISTRY.register(name, () -> new VehicleItem<>(type, "tooltip.vallanor." + name,
                (gun, player) -> gun.setOwner(player.getUUID()), new Item.Properties().stacksTo(1)));
    }

    /**
     * The class only holds static registrations and is never instantiated.
     */
    private ModItems() {}

    /** A placed AIR-DEFENCE site: owned by the player, mode off. */
    private static void airDefencePlaced(Strela10Entity sam, Player player) {
        sam.setOwner(player.getUUID());
        // Every site placed through this callback starts in OFF, whatever mode its entity would
        // otherwise begin with.
        sam.setMode(Strela10Entity.Mode.OFF);
    }

}
