/*
 * Client-only entry point that wires the mod's client features onto NeoForge's event buses from
 * its constructor. On the mod bus it registers an entity renderer factory for each listed entity
 * type, particle providers, the store menu screen, and a reload listener that empties several
 * model and texture caches. It then calls each client feature's register method, passing the mod
 * bus to those that take it. On the game bus it feeds client chunk loads and client ticks to the
 * map-tile cache and client sounds, and clears map, track and sound state on logout. All work
 * beyond this wiring happens later, when the buses fire the matching events.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.client.debug.UiScreenshots;
import com.vallanor.client.light.DynamicLights;
import com.vallanor.client.map.MapTileCache;
import com.vallanor.client.particle.ModParticleProviders;
import com.vallanor.entity.BukEntity;
import com.vallanor.entity.BukM3Entity;
import com.vallanor.entity.RolandEntity;
import com.vallanor.entity.TorEntity;
import com.vallanor.mission.ClientTracks;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModMenus;

import java.util.List;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/**
 * With dist CLIENT, NeoForge only constructs this class on the physical client, so the client-only
 * classes it touches are not loaded on a dedicated server.
 */
@Mod(value = "vallanor", dist = Dist.CLIENT)
public class VallaNorClient {
    /**
     * NeoForge passes the mod event bus to this constructor; every addListener call here only
     * subscribes, and the listeners run when their events fire.
     */
    public VallaNorClient(IEventBus modBus) {
        // Munitions and drones; the flag is passed through to MunitionRenderer per type.
        modBus.addListener((EntityRenderersEvent.RegisterRenderers event) -> {
            // Each registration supplies a factory that the game calls with a renderer context
            // when it builds entity renderers, so no renderer exists until then.
            event.registerEntityRenderer(ModEntities.GERAN2.get(), ctx -> new MunitionRenderer<>(ctx, "geran2", true));
            event.registerEntityRenderer(ModEntities.BANDEROL.get(), ctx -> new MunitionRenderer<>(ctx, "banderol", false));
            event.registerEntityRenderer(ModEntities.STORM_SHADOW.get(), ctx -> new MunitionRenderer<>(ctx, "storm_shadow", false));
            event.registerEntityRenderer(ModEntities.TAURUS.get(), ctx -> new MunitionRenderer<>(ctx, "taurus", false));
            event.registerEntityRenderer(ModEntities.FP5.get(), ctx -> new MunitionRenderer<>(ctx, "fp5", true));
            event.registerEntityRenderer(ModEntities.GERAN4.get(), ctx -> new MunitionRenderer<>(ctx, "geran4", true));
            event.registerEntityRenderer(ModEntities.GERAN5.get(), ctx -> new MunitionRenderer<>(ctx, "geran5", true));
            event.registerEntityRenderer(ModEntities.FP2.get(), ctx -> new MunitionRenderer<>(ctx, "fp2", true));
            event.registerEntityRenderer(ModEntities.HORNET.get(), ctx -> new MunitionRenderer<>(ctx, "hornet", true));
            event.registerEntityRenderer(ModEntities.LANCET.get(), ctx -> new MunitionRenderer<>(ctx, "lancet", true));
            event.registerEntityRenderer(ModEntities.ORION.get(), ctx -> new MunitionRenderer<>(ctx, "orion", false));
            event.registerEntityRenderer(ModEntities.MQ9.get(), ctx -> new MunitionRenderer<>(ctx, "mq9", false));

            // Strela-10 and its missile.
            event.registerEntityRenderer(ModEntities.STRELA10.get(), StrelaRenderers.Vehicle::new);
            // The Strela missile uses its own nested renderer, while the Tor, Roland, Avenger,
            // Buk, Tunguska, Igla and Stinger missiles below all share ManpadsRenderers.Missile.
            event.registerEntityRenderer(ModEntities.STRELA_MISSILE.get(), StrelaRenderers.Missile::new);

            // Tor and Roland.
            event.registerEntityRenderer(ModEntities.TOR.get(),
                    context -> new SamRenderer(context, SamRenderer.TOR, "tor", TorEntity.WHEEL_Z));
            // SamRenderer takes a configuration constant, a name string and the wheel Z value read
            // from the matching entity class, so the renderer follows any change to that entity
            // constant.
            event.registerEntityRenderer(ModEntities.ROLAND.get(),
                    context -> new SamRenderer(context, SamRenderer.ROLAND, "flarakpz", RolandEntity.WHEEL_Z));
            // Their missiles use the shared missile renderer.
            event.registerEntityRenderer(ModEntities.TOR_MISSILE.get(), ManpadsRenderers.Missile::new);
            event.registerEntityRenderer(ModEntities.ROLAND_MISSILE.get(), ManpadsRenderers.Missile::new);

            // Avenger.
            event.registerEntityRenderer(ModEntities.AVENGER.get(), AvengerRenderer::new);
            event.registerEntityRenderer(ModEntities.AVENGER_MISSILE.get(), ManpadsRenderers.Missile::new);

            // Buk and Buk-M3.
            event.registerEntityRenderer(ModEntities.BUK.get(),
                    context -> new SamRenderer(context, SamRenderer.BUK, "buk", BukEntity.WHEEL_Z));
            // Both Buk variants pair their own launcher renderer with the shared missile renderer.
            event.registerEntityRenderer(ModEntities.BUK_MISSILE.get(), ManpadsRenderers.Missile::new);
            event.registerEntityRenderer(ModEntities.BUK_M3.get(),
                    context -> new SamRenderer(context, SamRenderer.BUK_M3, "buk_m3", BukM3Entity.WHEEL_Z));
            event.registerEntityRenderer(ModEntities.BUK_M3_MISSILE.get(), ManpadsRenderers.Missile::new);

            // Su-24M.
            event.registerEntityRenderer(ModEntities.SU24M.get(), Su24mRenderer::new);

            // Countermeasures and Gepard.
            event.registerEntityRenderer(ModEntities.FLARE.get(), FlareRenderer::new);
            // Flares and chaff each get their own renderer class.
            event.registerEntityRenderer(ModEntities.CHAFF.get(), ChaffRenderer::new);
            // Gepard uses the single-argument constructor; Shilka and Tunguska pass their own
            // configuration constants to the same renderer.
            event.registerEntityRenderer(ModEntities.GEPARD.get(), GepardRenderer::new);

            // Shilka: the Gepard renderer with its own configuration.
            event.registerEntityRenderer(ModEntities.SHILKA.get(),
                    ctx -> new GepardRenderer(ctx, GepardRenderer.SHILKA));

            // Acoustic repellent.
            event.registerEntityRenderer(ModEntities.REPELLENT.get(),
                    ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                            e -> e.kind.model, "repellent", WheeledRenderer.Rig.numbered(4))));

            // Both jammer types share one renderer; JammerRenderer picks files from each entity's
            // kind, not from the entity type.
            event.registerEntityRenderer(ModEntities.TRENCH_JAMMER.get(), JammerRenderer::new);
            event.registerEntityRenderer(ModEntities.POLE21.get(), JammerRenderer::new);
            event.registerEntityRenderer(ModEntities.TUNGUSKA.get(),
                    ctx -> new GepardRenderer(ctx, GepardRenderer.TUNGUSKA));
            // Tunguska's missile uses the shared missile renderer like the other SAM missiles.
            event.registerEntityRenderer(ModEntities.TUNGUSKA_MISSILE.get(), ManpadsRenderers.Missile::new);
            // Derivatsiya has its own renderer class.
            event.registerEntityRenderer(ModEntities.DERIVATSIYA.get(), DerivatsiyaRenderer::new);
            // The Igla and Stinger missiles reuse the shared missile renderer.
            event.registerEntityRenderer(ModEntities.IGLA_MISSILE.get(), ManpadsRenderers.Missile::new);
            event.registerEntityRenderer(ModEntities.STINGER_MISSILE.get(), ManpadsRenderers.Missile::new);

            // KAMAZ UAV truck
            event.registerEntityRenderer(ModEntities.KAMAZ_UAV.get(),
                    ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                            e -> e.kind.model, "kamaz43118", WheeledRenderer.Rig.KAMAZ)));

            // KAMAZ army trucks
            for (var army : List.of(ModEntities.KAMAZ, ModEntities.KAMAZ_KP, ModEntities.KAMAZ_KASTA)) {
                // The lambda uses nothing from the loop variable, so all three KAMAZ types get
                // equal factories; the model still differs per entity because e.kind.model is read
                // from each entity at render time.
                event.registerEntityRenderer(army.get(), ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                        e -> e.kind.model, "kamaz43118", WheeledRenderer.Rig.KAMAZ)));
            }
            // Launch ramp
            event.registerEntityRenderer(ModEntities.LAUNCH_RAMP.get(), LaunchRampRenderer::new);
            // Drone catapult: the launch ramp renderer with its own model and scale
            event.registerEntityRenderer(ModEntities.HORNET_RAMP.get(),
                    ctx -> new LaunchRampRenderer<>(ctx, "drone_catapult", 0.8f));

            // Camouflaged container.
            event.registerEntityRenderer(ModEntities.CONTAINER_CAMO.get(), ContainerRenderer::new);

            // Skynex.
            event.registerEntityRenderer(ModEntities.SKYNEX.get(),
                    ctx -> new WheeledRenderer<>(ctx, new SkynexModel()));

            // Pantsir.
            event.registerEntityRenderer(ModEntities.PANTSIR.get(),
                    ctx -> new WheeledRenderer<>(ctx, new PantsirModel()));

            // HIMARS and its rocket.
            event.registerEntityRenderer(ModEntities.HIMARS.get(),
                    ctx -> new WheeledRenderer<>(ctx, new HimarsModel("himars", 3)));
            // HIMARS and Tornado share HimarsModel, with 3 and 4 passed as its second argument,
            // and their rockets share HimarsModel.Rocket with different name strings.
            event.registerEntityRenderer(ModEntities.HIMARS_ROCKET.get(),
                    ctx -> new HimarsModel.Rocket(ctx, "himars_rocket"));

            // Tornado and its rocket.
            event.registerEntityRenderer(ModEntities.TORNADO.get(),
                    ctx -> new WheeledRenderer<>(ctx, new HimarsModel("tornado", 4)));
            event.registerEntityRenderer(ModEntities.TORNADO_ROCKET.get(),
                    ctx -> new HimarsModel.Rocket(ctx, "tornado_rocket"));

            // Howitzers and their shells.
            event.registerEntityRenderer(ModEntities.AKATSIYA.get(),
                    ctx -> new HowitzerRenderer(ctx, HowitzerRenderer.AKATSIYA));
            // The three howitzers share HowitzerRenderer with different configuration constants,
            // and both shell calibres share its Shell renderer.
            event.registerEntityRenderer(ModEntities.M109.get(),
                    ctx -> new HowitzerRenderer(ctx, HowitzerRenderer.M109));
            event.registerEntityRenderer(ModEntities.PZH2000.get(),
                    ctx -> new HowitzerRenderer(ctx, HowitzerRenderer.PZH2000));
            event.registerEntityRenderer(ModEntities.SHELL_152.get(),
                    ctx -> new HowitzerRenderer.Shell(ctx, "shell_152"));
            event.registerEntityRenderer(ModEntities.SHELL_155.get(),
                    ctx -> new HowitzerRenderer.Shell(ctx, "shell_155"));

            // Cars on the shared car rig.
            event.registerEntityRenderer(ModEntities.UAZ_PATRIOT.get(),
                    ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                            e -> e.kind.model, "uaz_patriot", WheeledRenderer.Rig.CAR)));
            // The three cars all use WheeledRenderer.Rig.CAR and differ only in the name string.
            event.registerEntityRenderer(ModEntities.HMMWV.get(),
                    ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                            e -> e.kind.model, "hmmwv", WheeledRenderer.Rig.CAR)));
            event.registerEntityRenderer(ModEntities.TIGR.get(),
                    ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                            e -> e.kind.model, "tigr", WheeledRenderer.Rig.CAR)));

            // Typhoon on the KAMAZ rig.
            event.registerEntityRenderer(ModEntities.TYPHOON.get(),
                    ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                            e -> e.kind.model, "typhoon", WheeledRenderer.Rig.KAMAZ)));

            // The three MAN types share one factory, as the KAMAZ loop does, on a
            // four-numbered-wheel rig like the repellent.
            for (var army : List.of(ModEntities.MAN, ModEntities.MAN_KP, ModEntities.MAN_TRML)) {
                event.registerEntityRenderer(army.get(), ctx -> new WheeledRenderer<>(ctx, new WheeledRenderer.Model<>(
                        e -> e.kind.model, "man_hx77", WheeledRenderer.Rig.numbered(4))));
            }
        });

        // Client particle sprites.
        modBus.addListener(ModParticleProviders::register);

        // Check Xaero's library services on the main thread during client setup.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(VallaNorClient::xaeroInDevelopment));

        // Client-side menu screens
        modBus.addListener((net.neoforged.neoforge.client.event.RegisterMenuScreensEvent event) ->
                event.register(ModMenus.STORE.get(), StoreScreen::new));

        // Calls that take modBus let a feature subscribe to mod-bus events; the no-argument calls
        // get no bus from here.
        StrelaSight.register(modBus);
        BlastFlash.register();
        MuzzleFlames.register();
        ShellFlight.register();
        GepardSight.register(modBus);
        HowitzerSight.register(modBus);
        ManpadsClient.register(modBus);
        JetClient.register(modBus);
        LaptopClient.register(modBus);
        ManpadsHud.register(modBus);
        AirDefenceConsoleScreen.register();
        DynamicLights.register();
        SkyGlow.register();
        GroundFires.register();
        Wind.register();
        DriverView.register(modBus);
        Boarding.register(modBus);
        SeatKeys.register(modBus);
        AmmoCounter.register(modBus);
        RadarClient.register();
        BukConsoleScreen.register();
        SkynexPc.register(modBus);
        RoomAcoustics.register(modBus);
        FarDrones.register();
        SeatedRiders.register();
        ThermalSight.register(modBus);
        BuildingGhost.register(modBus);
        OrionCameraView.register(modBus);
        HornetFpvView.register(modBus);
        FirePanelClient.register(modBus);
        Concussion.register(modBus);
        // BakedModels registers here and is also the first cache emptied by the reload listener
        // below.
        BakedModels.register(modBus);
        // On resource reload, drop the client model and texture caches so they rebuild.
        modBus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) manager -> {
                    // The cast picks the single-method ResourceManagerReloadListener interface so
                    // a lambda can serve as the listener; it runs after each resource reload, so
                    // the caches are refilled from the newly loaded resources.
                    BakedModels.clear();
                    LampLayers.clearLit();
                    MeshLayer.clear();
                    GlowMasks.clear();
                    MarkingLayer.clear();
                }));
        // Tracers, launch clouds and smoke trails register without a bus argument, like the other
        // no-argument features above.
        TracerRenderer.register();
        LaunchClouds.register();
        SmokeTrails.register();
        // Feed chunks loaded on the client to the map-tile cache.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.level.ChunkEvent.Load e) -> {
                    // ChunkEvent.Load goes through the shared game bus for server levels too in
                    // single-player, so the client-side check keeps server chunks out, and the
                    // pattern match skips chunks that are not full LevelChunks.
                    if (e.getLevel().isClientSide() && e.getChunk() instanceof net.minecraft.world.level.chunk.LevelChunk lc)
                        MapTileCache.onChunkLoaded(lc);
                });
        // Tick the map-tile cache and client sounds.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> MapTileCache.onClientTick());
        // The map cache and client sounds use separate Post-tick listeners; UI screenshots add a
        // third listener only when enabled at construction time.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> ClientSounds.onClientTick());
        // Automatic UI screenshots, only when enabled.
        if (UiScreenshots.enabled())
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                    (net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> UiScreenshots.onClientTick());
        // Clear client-only state when leaving a world.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
                    // Map tiles, client tracks and sounds are cleared here so the next world or
                    // server starts without leftover state.
                    MapTileCache.onLoggingOut();
                    ClientTracks.clear();
                    ClientSounds.clear();
                });
    }

    /**
     * Runs through enqueueWork, so it executes on the main client thread after parallel setup, and
     * only in development runs that have the world map mod loaded.
     */
    private static void xaeroInDevelopment() {
        // In a development run with Xaero's World Map loaded, check that its client library
        // services can be initialised on this thread and log a warning if they can't.
        if (!net.neoforged.fml.loading.FMLEnvironment.production
                && net.neoforged.fml.ModList.get().isLoaded("xaeroworldmap")) {
            try {
                // Passing true initialises the class, so its static setup runs now on this thread,
                // with the context class loader of the main thread.
                Class.forName("xaero.lib.platform.ClientOnlyServices", true,
                        Thread.currentThread().getContextClassLoader());
            } catch (Throwable t) {
                // Catching Throwable also covers linkage and initialiser errors, not only a
                // missing class; the failure is logged and client setup carries on.
                VallaNor.LOGGER.warn("Xaero's library services not found on the main thread either", t);
            }
        }
    }
}
