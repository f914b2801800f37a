/*
 * Declares every entity type the mod adds and queues each one on a single NeoForge
 * DeferredRegister under the "vallanor" namespace, so the game creates the types when the
 * entity-type registry is filled. Each public holder pairs a string id with a supplier that builds
 * the EntityType from a constructor reference or a lambda, and sets the hitbox size, the client
 * tracking range in chunks and the ticks between server position updates. Private helpers at the
 * end share those settings for families that differ only in a Kind or Gun value. The helper's
 * lambda captures that value, so every instance of the type is constructed with it. Every field
 * goes through the register, so the register must be initialized first, and the holders resolve
 * only after registration has run.
 */
package com.vallanor.registry;

import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.AvengerEntity;
import com.vallanor.entity.BanderolEntity;
import com.vallanor.entity.BukEntity;
import com.vallanor.entity.BukM3Entity;
import com.vallanor.entity.ChaffEntity;
import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.ContainerEntity;
import com.vallanor.entity.DerivatsiyaEntity;
import com.vallanor.entity.FlareEntity;
import com.vallanor.entity.Fp2Entity;
import com.vallanor.entity.Fp5Entity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.Geran2Entity;
import com.vallanor.entity.Geran4Entity;
import com.vallanor.entity.Geran5Entity;
import com.vallanor.entity.HimarsEntity;
import com.vallanor.entity.HimarsRocketEntity;
import com.vallanor.entity.HornetEntity;
import com.vallanor.entity.HornetRampEntity;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.JammerEntity;
import com.vallanor.entity.LancetEntity;
import com.vallanor.entity.LaunchRampEntity;
import com.vallanor.entity.LauncherTruckEntity;
import com.vallanor.entity.ManpadsMissileEntity;
import com.vallanor.entity.Mq9Entity;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.RepellentEntity;
import com.vallanor.entity.RolandEntity;
import com.vallanor.entity.ShellEntity;
import com.vallanor.entity.ShilkaEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.StormShadowEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.StrelaMissileEntity;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.entity.TaurusEntity;
import com.vallanor.entity.TorEntity;
import com.vallanor.entity.TornadoEntity;
import com.vallanor.entity.TunguskaEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** All mod entity types. */
public final class ModEntities {

    /**
     * This field is declared before every holder because static fields initialize in source order.
     * Each later field, including those built through the helper methods, calls REGISTRY.register
     * during class initialization, and if this field were moved below them those calls would hit
     * null. The register takes effect only once it is attached to the mod event bus, and
     * registering the same id twice throws.
     */
    public static final DeferredRegister<EntityType<?>> REGISTRY =
            DeferredRegister.create(Registries.ENTITY_TYPE, "vallanor");

    /**
     * This is the drone template: a 0.5 by 0.5 block box, where the width covers both X and Z.
     * Clients track the entity up to 32 chunks away, which is 512 blocks, and the server sends its
     * position every tick. fireImmune stops it from taking fire damage. The id string is passed to
     * both register and build, and the two must match.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Geran2Entity>> GERAN2 =
            REGISTRY.register("geran2", () -> EntityType.Builder.of(Geran2Entity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("geran2"));

    /**
     * Same box, range, per-tick updates and fire immunity as GERAN2; only the id and the
     * constructed class differ.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Geran4Entity>> GERAN4 =
            REGISTRY.register("geran4", () -> EntityType.Builder.of(Geran4Entity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("geran4"));

    public static final DeferredHolder<EntityType<?>, EntityType<Geran5Entity>> GERAN5 =
            REGISTRY.register("geran5", () -> EntityType.Builder.of(Geran5Entity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("geran5"));

    /**
     * FP2 keeps the 0.5-block drone settings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Fp2Entity>> FP2 =
            REGISTRY.register("fp2", () -> EntityType.Builder.of(Fp2Entity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("fp2"));

    /**
     * This type has a smaller 0.3-block box than the Geran types, but otherwise uses the same
     * per-tick, fire-immune drone settings.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HornetEntity>> HORNET =
            REGISTRY.register("hornet", () -> EntityType.Builder.of(HornetEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("hornet"));

    public static final DeferredHolder<EntityType<?>, EntityType<LancetEntity>> LANCET =
            REGISTRY.register("lancet", () -> EntityType.Builder.of(LancetEntity::new, MobCategory.MISC)
                    .sized(0.3F, 0.3F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("lancet"));

    /**
     * A 0.6-block box, the largest among the drone types registered above it; the tracking and
     * update settings are unchanged.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OrionEntity>> ORION =
            REGISTRY.register("orion", () -> EntityType.Builder.of(OrionEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("orion"));

    public static final DeferredHolder<EntityType<?>, EntityType<Mq9Entity>> MQ9 =
            REGISTRY.register("mq9", () -> EntityType.Builder.of(Mq9Entity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("mq9"));

    // ---- Air-defense systems ----

    public static final DeferredHolder<EntityType<?>, EntityType<Strela10Entity>> STRELA10 =
            REGISTRY.register("strela10", () -> EntityType.Builder.of(Strela10Entity::new, MobCategory.MISC)
                    .sized(1.6F, 2.2F).clientTrackingRange(32).updateInterval(2).build("strela10"));

    /**
     * Ground vehicles such as this one use updateInterval 2, so the server sends their position
     * every other tick. They leave out fireImmune, so they can burn.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TorEntity>> TOR =
            REGISTRY.register("tor", () -> EntityType.Builder.of(TorEntity::new, MobCategory.MISC)
                    .sized(1.8F, 2.6F).clientTrackingRange(32).updateInterval(2).build("tor"));

    public static final DeferredHolder<EntityType<?>, EntityType<RolandEntity>> ROLAND =
            REGISTRY.register("roland", () -> EntityType.Builder.of(RolandEntity::new, MobCategory.MISC)
                    .sized(1.8F, 2.6F).clientTrackingRange(32).updateInterval(2).build("roland"));

    /**
     * Built through manpadsMissile, so the TOR kind is captured in the type's factory. Every
     * entity of this type, including one reloaded from a save by its "tor_missile" id, is
     * constructed with that kind.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> TOR_MISSILE = manpadsMissile("tor_missile", ManpadsMissileEntity.Kind.TOR);
    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> ROLAND_MISSILE = manpadsMissile("roland_missile", ManpadsMissileEntity.Kind.ROLAND);
    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> TUNGUSKA_MISSILE = manpadsMissile("tunguska_missile", ManpadsMissileEntity.Kind.TUNGUSKA);

    /**
     * A 1.6-wide, 2.4-tall box with the same 32-chunk range and 2-tick updates as the other
     * air-defense vehicles.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AvengerEntity>> AVENGER =
            REGISTRY.register("avenger", () -> EntityType.Builder.of(AvengerEntity::new, MobCategory.MISC)
                    .sized(1.6F, 2.4F).clientTrackingRange(32).updateInterval(2).build("avenger"));
    /**
     * The kind for this missile comes only from the factory, so AVENGER_MISSILE entities can be
     * told apart from the other missile types by their EntityType and their captured Kind.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> AVENGER_MISSILE = manpadsMissile("avenger_missile", ManpadsMissileEntity.Kind.AVENGER);

    public static final DeferredHolder<EntityType<?>, EntityType<BukEntity>> BUK =
            REGISTRY.register("buk", () -> EntityType.Builder.of(BukEntity::new, MobCategory.MISC)
                    .sized(1.8F, 2.6F).clientTrackingRange(32).updateInterval(2).build("buk"));

    /**
     * This type follows the same pattern, with the BUK kind captured.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> BUK_MISSILE = manpadsMissile("buk_missile", ManpadsMissileEntity.Kind.BUK);
    public static final DeferredHolder<EntityType<?>, EntityType<BukM3Entity>> BUK_M3 =
            REGISTRY.register("buk_m3", () -> EntityType.Builder.of(BukM3Entity::new, MobCategory.MISC)
                    .sized(1.8F, 2.6F).clientTrackingRange(32).updateInterval(2).build("buk_m3"));

    /**
     * This type follows the same pattern, with the BUK_M3 kind captured.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> BUK_M3_MISSILE = manpadsMissile("buk_m3_missile", ManpadsMissileEntity.Kind.BUK_M3);

    /**
     * This type has the widest box in the class, 3.0 wide and 3.6 tall. It is also the only type
     * with a tracking range above 32 chunks: 40 chunks is 640 blocks, so clients keep it loaded
     * farther out than anything else here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Su24mEntity>> SU24M =
            REGISTRY.register("su24m", () -> EntityType.Builder.of(Su24mEntity::new, MobCategory.MISC)
                    .sized(3.0F, 3.6F).clientTrackingRange(40).updateInterval(1).fireImmune().build("su24m"));

    /**
     * Flares are tracked to 24 chunks (384 blocks) with updates every 2 ticks, a lower rate than
     * the missiles' every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FlareEntity>> FLARE =
            REGISTRY.register("flare", () -> EntityType.Builder.of(FlareEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(24).updateInterval(2).fireImmune()
                    .build("flare"));

    /**
     * This is the shortest tracking range in the class, 16 chunks or 256 blocks. Position updates
     * are also the sparsest among the airborne types, once every 4 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChaffEntity>> CHAFF =
            REGISTRY.register("chaff", () -> EntityType.Builder.of(ChaffEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(16).updateInterval(4).fireImmune()
                    .build("chaff"));

    /**
     * This missile is registered directly with its own class instead of through manpadsMissile.
     * Unlike those types it is fireImmune, while its 0.25 box and per-tick updates match theirs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StrelaMissileEntity>> STRELA_MISSILE =
            REGISTRY.register("strela_missile", () -> EntityType.Builder.of(StrelaMissileEntity::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("strela_missile"));

    public static final DeferredHolder<EntityType<?>, EntityType<BanderolEntity>> BANDEROL =
            REGISTRY.register("banderol", () -> EntityType.Builder.of(BanderolEntity::new, MobCategory.MISC)
                    .sized(0.45F, 0.45F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("banderol"));

    /**
     * The cruise missiles use 0.6 and, for TAURUS below, 0.8-block boxes, with per-tick updates
     * and fire immunity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<StormShadowEntity>> STORM_SHADOW =
            REGISTRY.register("storm_shadow", () -> EntityType.Builder.of(StormShadowEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("storm_shadow"));
    public static final DeferredHolder<EntityType<?>, EntityType<TaurusEntity>> TAURUS =
            REGISTRY.register("taurus", () -> EntityType.Builder.of(TaurusEntity::new, MobCategory.MISC)
                    .sized(0.8F, 0.8F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("taurus"));

    /**
     * At 0.9 blocks, this box is the largest of the small airborne types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<Fp5Entity>> FP5 =
            REGISTRY.register("fp5", () -> EntityType.Builder.of(Fp5Entity::new, MobCategory.MISC)
                    .sized(0.9F, 0.9F).clientTrackingRange(32).updateInterval(1).fireImmune()
                    .build("fp5"));

    public static final DeferredHolder<EntityType<?>, EntityType<GepardEntity>> GEPARD =
            REGISTRY.register("gepard", () -> EntityType.Builder.of(GepardEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build("gepard"));

    /**
     * A narrow box, 1.0 wide but 2.8 tall, with the vehicle update rate.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RepellentEntity>> REPELLENT =
            REGISTRY.register("repellent", () -> EntityType.Builder.of(RepellentEntity::new, MobCategory.MISC)
                    .sized(1.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build("repellent"));

    // ---- Jammers ----
    public static final DeferredHolder<EntityType<?>, EntityType<JammerEntity>> TRENCH_JAMMER = jammer("trench_jammer", JammerEntity.Kind.TRENCH, 1.2F, 1.0F);

    /**
     * Built through jammer with an explicit size of 1.4 wide and 9.6 tall, the tallest box in the
     * class. By contrast, TRENCH_JAMMER just above is 1.2 by 1.0.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JammerEntity>> POLE21 = jammer("pole21", JammerEntity.Kind.POLE21, 1.4F, 9.6F);

    public static final DeferredHolder<EntityType<?>, EntityType<ShilkaEntity>> SHILKA =
            REGISTRY.register("shilka", () -> EntityType.Builder.of(ShilkaEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.6F).clientTrackingRange(32).updateInterval(2).build("shilka"));

    /**
     * Same 2.0 by 2.8 footprint as SHILKA's width and GEPARD's height, which DERIVATSIYA below
     * repeats.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TunguskaEntity>> TUNGUSKA =
            REGISTRY.register("tunguska", () -> EntityType.Builder.of(TunguskaEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.8F).clientTrackingRange(32).updateInterval(2)
                    .build("tunguska"));

    public static final DeferredHolder<EntityType<?>, EntityType<DerivatsiyaEntity>> DERIVATSIYA =
            REGISTRY.register("derivatsiya", () -> EntityType.Builder.of(DerivatsiyaEntity::new, MobCategory.MISC)
                    .sized(2.0F, 2.8F).clientTrackingRange(32).updateInterval(2)
                    .build("derivatsiya"));

    /**
     * These two missile types use the shared factory; only the captured Kind and the id differ
     * from the other missile types.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> IGLA_MISSILE =
            manpadsMissile("igla_missile", ManpadsMissileEntity.Kind.IGLA);

    public static final DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> STINGER_MISSILE =
            manpadsMissile("stinger_missile", ManpadsMissileEntity.Kind.STINGER);

    // ---- Wheeled trucks ----
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyTruckEntity>> KAMAZ = truck("kamaz43118", ArmyTruckEntity.Kind.KAMAZ);
    /**
     * commandPost takes an ArmyTruckEntity.Kind even though it builds a CommandPostEntity, so one
     * kind enum is shared by the plain, command-post and radar truck variants.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CommandPostEntity>> KAMAZ_KP = commandPost("kamaz43118_kp", ArmyTruckEntity.Kind.KAMAZ_KP);
    /**
     * This type is registered directly with a constructor reference, so no Kind is passed, unlike
     * the neighbouring truck types. Its 1.0 by 2.8 box matches the truck helpers.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LauncherTruckEntity>> KAMAZ_UAV =
            REGISTRY.register("kamaz43118_uav", () -> EntityType.Builder.of(LauncherTruckEntity::new, MobCategory.MISC)
                    .sized(1.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build("kamaz43118_uav"));
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyTruckEntity>> MAN = truck("man_hx77", ArmyTruckEntity.Kind.MAN);
    public static final DeferredHolder<EntityType<?>, EntityType<CommandPostEntity>> MAN_KP = commandPost("man_hx77_kp", ArmyTruckEntity.Kind.MAN_KP);
    /**
     * radarTruck gives this type and KAMAZ_KASTA the shared truck box and update rate, with a
     * RadarTruckEntity as the constructed class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RadarTruckEntity>> MAN_TRML = radarTruck("man_hx77_trml", ArmyTruckEntity.Kind.MAN_TRML);
    public static final DeferredHolder<EntityType<?>, EntityType<RadarTruckEntity>> KAMAZ_KASTA = radarTruck("kamaz43118_kasta", ArmyTruckEntity.Kind.KAMAZ_KASTA);
    /**
     * The remaining vehicles are plain ArmyTruckEntity instances that differ only in the captured
     * Kind.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyTruckEntity>> UAZ_PATRIOT = truck("uaz_patriot", ArmyTruckEntity.Kind.UAZ_PATRIOT);
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyTruckEntity>> HMMWV = truck("hmmwv", ArmyTruckEntity.Kind.HMMWV);
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyTruckEntity>> TIGR = truck("tigr", ArmyTruckEntity.Kind.TIGR);
    public static final DeferredHolder<EntityType<?>, EntityType<ArmyTruckEntity>> TYPHOON = truck("typhoon", ArmyTruckEntity.Kind.TYPHOON);

    // ---- Launchers ----
    public static final DeferredHolder<EntityType<?>, EntityType<LaunchRampEntity>> LAUNCH_RAMP =
            REGISTRY.register("launch_ramp", () -> EntityType.Builder.of(LaunchRampEntity::new, MobCategory.MISC)
                    .sized(1.4F, 1.6F).clientTrackingRange(32).updateInterval(5).build("launch_ramp"));
    /**
     * Like the launch ramp above, this type sends updates every 5 ticks, four times a second at
     * the normal 20 ticks per second. That is slower than the vehicles' rate of every 2 ticks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HornetRampEntity>> HORNET_RAMP =
            REGISTRY.register("hornet_ramp", () -> EntityType.Builder.of(HornetRampEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(32).updateInterval(5).build("hornet_ramp"));
    /**
     * An updateInterval of 40 means one position update every two seconds at 20 ticks per second,
     * the least frequent in this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ContainerEntity>> CONTAINER_CAMO =
            REGISTRY.register("container_camo", () -> EntityType.Builder.of(ContainerEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(32).updateInterval(40).build("container_camo"));

    public static final DeferredHolder<EntityType<?>, EntityType<HimarsEntity>> HIMARS =
            REGISTRY.register("himars", () -> EntityType.Builder.of(HimarsEntity::new, MobCategory.MISC)
                    .sized(1.0F, 3.0F).clientTrackingRange(32).updateInterval(2).build("himars"));

    /**
     * A 0.4 box with a 24-chunk range. Unlike the shells from shell(), this type is not
     * fireImmune.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HimarsRocketEntity>> HIMARS_ROCKET =
            REGISTRY.register("himars_rocket", () -> EntityType.Builder.of(HimarsRocketEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F).clientTrackingRange(24).updateInterval(2).build("himars_rocket"));

    /**
     * Shares the HIMARS launcher's 1.0 by 2.8... rather, 1.0 by 3.0 box and its 32-chunk, 2-tick
     * settings, while using its own class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TornadoEntity>> TORNADO =
            REGISTRY.register("tornado", () -> EntityType.Builder.of(TornadoEntity::new, MobCategory.MISC)
                    .sized(1.0F, 3.0F).clientTrackingRange(32).updateInterval(2).build("tornado"));

    /** Tornado rockets share the HIMARS rocket entity class under their own type. */
    public static final DeferredHolder<EntityType<?>, EntityType<HimarsRocketEntity>> TORNADO_ROCKET =
            REGISTRY.register("tornado_rocket", () -> EntityType.Builder.of(HimarsRocketEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(24).updateInterval(2).build("tornado_rocket"));

    // ---- Howitzers ----
    public static final DeferredHolder<EntityType<?>, EntityType<HowitzerEntity>> AKATSIYA = howitzer("akatsiya", HowitzerEntity.Gun.AKATSIYA);

    /**
     * This type shares every setting with AKATSIYA and PZH2000 through howitzer; only the captured
     * Gun differs.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HowitzerEntity>> M109 = howitzer("m109", HowitzerEntity.Gun.M109);

    public static final DeferredHolder<EntityType<?>, EntityType<HowitzerEntity>> PZH2000 = howitzer("pzh2000", HowitzerEntity.Gun.PZH2000);

    /**
     * Both shell types build a plain ShellEntity with no caliber argument, so an entity can tell
     * 152 from 155 only through its EntityType.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShellEntity>> SHELL_152 = shell("shell_152");
    public static final DeferredHolder<EntityType<?>, EntityType<ShellEntity>> SHELL_155 = shell("shell_155");

    /**
     * Same 1.0 by 2.8 footprint and update settings as the trucks, and likewise for SKYNEX below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PantsirEntity>> PANTSIR =
            REGISTRY.register("pantsir", () -> EntityType.Builder.of(PantsirEntity::new, MobCategory.MISC)
                    .sized(1.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build("pantsir"));

    public static final DeferredHolder<EntityType<?>, EntityType<SkynexEntity>> SKYNEX =
            REGISTRY.register("skynex", () -> EntityType.Builder.of(SkynexEntity::new, MobCategory.MISC)
                    .sized(1.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build("skynex"));

    /**
     * Returns a holder whose factory captures gun, so the single HowitzerEntity class backs
     * several types. The captured value is fixed when the field initializes, while the supplier
     * itself runs later, when the registry is filled.
     */
    private static DeferredHolder<EntityType<?>, EntityType<HowitzerEntity>> howitzer(String id, HowitzerEntity.Gun gun) {
        // EntityType.Builder.of accepts a factory that receives only the type and the level, so
        // this lambda is the only route by which gun reaches the constructor.
        return REGISTRY.register(id, () -> EntityType.Builder.of((type, level) -> new HowitzerEntity(type, level, gun), MobCategory.MISC)
                .sized(2.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build(id));
    }

    /**
     * Every shell type gets a 0.3 box, fire immunity, a 24-chunk range and updates every 2 ticks.
     */
    private static DeferredHolder<EntityType<?>, EntityType<ShellEntity>> shell(String id) {
        return REGISTRY.register(id, () -> EntityType.Builder.of(ShellEntity::new, MobCategory.MISC)
                .sized(0.3F, 0.3F).clientTrackingRange(24).updateInterval(2).fireImmune().build(id));
    }

    // MANPADS team missiles — one shared factory, a distinct entity type per system.
    private static DeferredHolder<EntityType<?>, EntityType<ManpadsMissileEntity>> manpadsMissile(String id, ManpadsMissileEntity.Kind kind) {
        // Missile types built here are not fireImmune, unlike STRELA_MISSILE. Each kind gets the
        // same 0.25 box and per-tick updates.
        return REGISTRY.register(id, () -> EntityType.Builder.of((type, level) -> new ManpadsMissileEntity(type, level, kind), MobCategory.MISC)
                .sized(0.25F, 0.25F).clientTrackingRange(32).updateInterval(1).build(id));
    }

    /**
     * The three truck helpers share the same size, range and update rate, and all take an
     * ArmyTruckEntity.Kind. They differ only in which class the lambda constructs, so a new
     * variant has to use the helper whose class it needs.
     */
    private static DeferredHolder<EntityType<?>, EntityType<ArmyTruckEntity>> truck(String id, ArmyTruckEntity.Kind kind) {
        return REGISTRY.register(id, () -> EntityType.Builder.of((type, level) -> new ArmyTruckEntity(type, level, kind), MobCategory.MISC)
                .sized(1.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build(id));
    }

    /**
     * This helper passes the kind to CommandPostEntity instead of ArmyTruckEntity; everything else
     * matches truck.
     */
    private static DeferredHolder<EntityType<?>, EntityType<CommandPostEntity>> commandPost(String id, ArmyTruckEntity.Kind kind) {
        return REGISTRY.register(id, () -> EntityType.Builder.of((type, level) -> new CommandPostEntity(type, level, kind), MobCategory.MISC)
                .sized(1.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build(id));
    }

    /**
     * This helper passes the kind to RadarTruckEntity; everything else matches truck.
     */
    private static DeferredHolder<EntityType<?>, EntityType<RadarTruckEntity>> radarTruck(String id, ArmyTruckEntity.Kind kind) {
        return REGISTRY.register(id, () -> EntityType.Builder.of((type, level) -> new RadarTruckEntity(type, level, kind), MobCategory.MISC)
                .sized(1.0F, 2.8F).clientTrackingRange(32).updateInterval(2).build(id));
    }

    /**
     * This is the only helper that takes the box size as arguments, because its two callers differ
     * sharply in height: 1.0 against 9.6.
     */
    private static DeferredHolder<EntityType<?>, EntityType<JammerEntity>> jammer(String id, JammerEntity.Kind kind, float w, float h) {
        // An updateInterval of 20 sends the jammer's position once per second at 20 ticks per
        // second.
        return REGISTRY.register(id, () -> EntityType.Builder.of((type, level) -> new JammerEntity(type, level, kind), MobCategory.MISC)
                .sized(w, h).clientTrackingRange(32).updateInterval(20).build(id));
    }

    /**
     * The constructor is private and empty, so the class only holds static fields and can't be
     * instantiated.
     */
    private ModEntities() {
    }
}
