/*
 * Serves as the mod's entry point: NeoForge constructs this class at load time, and the
 * constructor connects everything else. It first attaches the content registries to the mod bus.
 * It then subscribes static handlers from the entity, item and mission classes to the game bus for
 * server ticks, player ticks, entity interactions, logins and server shutdown. It also registers a
 * chunk ticket controller and every network payload, split between client-to-server requests and
 * server-to-client updates. The class holds no mutable state, and id() is the shared helper for
 * building namespaced keys.
 */
package com.vallanor;

import com.vallanor.entity.AirDefenceWatch;
import com.vallanor.entity.Ballistics;
import com.vallanor.entity.BlastConcussion;
import com.vallanor.entity.BlastWave;
import com.vallanor.entity.Destruction;
import com.vallanor.entity.MunitionChunkLoader;
import com.vallanor.item.AmmoCrateItem;
import com.vallanor.item.CamoNetItem;
import com.vallanor.item.ManpadsItem;
import com.vallanor.item.MarkingKitItem;
import com.vallanor.item.WrenchItem;
import com.vallanor.mission.BatteryOrders;
import com.vallanor.mission.JamWatch;
import com.vallanor.mission.JetWatch;
import com.vallanor.mission.OrionCamera;
import com.vallanor.mission.RadarWatch;
import com.vallanor.mission.SalvoScheduler;
import com.vallanor.mission.SquadCommands;
import com.vallanor.mission.Supplies;
import com.vallanor.network.AirDefenceReportPayload;
import com.vallanor.network.AirPicturePayload;
import com.vallanor.network.AirburstPayload;
import com.vallanor.network.BatteryOrderPayload;
import com.vallanor.network.BlastShardsPayload;
import com.vallanor.network.BuildingTurnPayload;
import com.vallanor.network.BukConsolePayload;
import com.vallanor.network.BukOrderPayload;
import com.vallanor.network.CameraPayload;
import com.vallanor.network.CarryReleasePayload;
import com.vallanor.network.CommandPostPayload;
import com.vallanor.network.ConcussionPayload;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.network.DroneCoursePayload;
import com.vallanor.network.FallMarkPayload;
import com.vallanor.network.FarDronesPayload;
import com.vallanor.network.FireMissionPayload;
import com.vallanor.network.FragmentsPayload;
import com.vallanor.network.HornetControlPayload;
import com.vallanor.network.ImpactPayload;
import com.vallanor.network.JammersPayload;
import com.vallanor.network.JetControlPayload;
import com.vallanor.network.JetFirePayload;
import com.vallanor.network.JetsPayload;
import com.vallanor.network.LaunchPayload;
import com.vallanor.network.LoadRailsPayload;
import com.vallanor.network.ManpadsPayload;
import com.vallanor.network.MarkingsPayload;
import com.vallanor.network.PostCoursePayload;
import com.vallanor.network.PostJetPayload;
import com.vallanor.network.RadarContactsPayload;
import com.vallanor.network.RadarScopePayload;
import com.vallanor.network.SavePlanPayload;
import com.vallanor.network.SetCarryPayload;
import com.vallanor.network.SitesPayload;
import com.vallanor.network.SquadActionPayload;
import com.vallanor.network.SquadPayload;
import com.vallanor.network.StrelaCommandPayload;
import com.vallanor.network.TrackPayload;
import com.vallanor.registry.ModBlocks;
import com.vallanor.registry.ModComponents;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModMenus;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;
import com.vallanor.registry.ModTabs;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;

/**
 * The annotation value must equal the mod id declared in the mod's metadata, or NeoForge will not
 * match this class to the mod; using the constant keeps it in step with id().
 */
@Mod(VallaNor.MODID)
public class VallaNor {
    /**
     * Namespace for every key built through id(), so changing it changes all of those keys at
     * once.
     */
    public static final String MODID = "vallanor";
    /**
     * Shared logger; LogUtils.getLogger() names it after the calling class, here VallaNor.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs once when NeoForge loads the mod, before any registry, network or game event fires, so
     * everything here only subscribes handlers; the real work happens later when the buses
     * dispatch their events.
     */
    public VallaNor(IEventBus modBus, ModContainer container) {
        // Registries go on the mod bus, which carries load-time events such as registration. The
        // listeners below go on NeoForge.EVENT_BUS, which carries in-game events. Putting a
        // handler on the wrong bus means it is never called.
        ModBlocks.REGISTRY.register(modBus);
        ModComponents.REGISTRY.register(modBus);
        ModEntities.REGISTRY.register(modBus);
        ModItems.REGISTRY.register(modBus);
        ModMenus.REGISTRY.register(modBus);
        ModParticles.REGISTRY.register(modBus);
        ModSounds.REGISTRY.register(modBus);
        ModTabs.REGISTRY.register(modBus);

        // Each method reference is subscribed for the event type of its single parameter, so the
        // target method's signature decides which event it hears. Listeners of equal priority on
        // one bus run in the order they were added. Handlers that share an event type therefore
        // run in this sequence within a tick.
        NeoForge.EVENT_BUS.addListener(SalvoScheduler::onServerTick);
        NeoForge.EVENT_BUS.addListener(SquadCommands::register);
        NeoForge.EVENT_BUS.addListener(SquadCommands::onLogin);
        NeoForge.EVENT_BUS.addListener(CamoNetItem::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(WrenchItem::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(MarkingKitItem::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(AmmoCrateItem::onEntityInteract);
        NeoForge.EVENT_BUS.addListener(Ballistics::onServerTick);
        NeoForge.EVENT_BUS.addListener(BlastWave::onServerTick);
        NeoForge.EVENT_BUS.addListener(BlastConcussion::onDetonate);
        NeoForge.EVENT_BUS.addListener(Destruction::onDetonate);
        NeoForge.EVENT_BUS.addListener(Destruction::onServerTick);
        NeoForge.EVENT_BUS.addListener(Destruction::onLeave);
        NeoForge.EVENT_BUS.addListener(Ballistics::onProjectileImpact);
        NeoForge.EVENT_BUS.addListener(MunitionChunkLoader::onServerTick);
        NeoForge.EVENT_BUS.addListener(BatteryOrders::onServerTick);
        NeoForge.EVENT_BUS.addListener(AirDefenceWatch::onServerTick);
        NeoForge.EVENT_BUS.addListener(Supplies::onServerTick);
        NeoForge.EVENT_BUS.addListener(Supplies::onJoin);
        NeoForge.EVENT_BUS.addListener(Supplies::onLeave);
        NeoForge.EVENT_BUS.addListener(RadarWatch::onServerTick);
        // Several watchers pair a tick handler with a stopping handler. This gives them a hook to
        // clear any per-server state when the server shuts down, as happens between worlds in
        // single player.
        NeoForge.EVENT_BUS.addListener(RadarWatch::onServerStopping);
        NeoForge.EVENT_BUS.addListener(JamWatch::onServerTick);
        NeoForge.EVENT_BUS.addListener(JamWatch::onServerStopping);
        NeoForge.EVENT_BUS.addListener(JetWatch::onServerTick);
        NeoForge.EVENT_BUS.addListener(JetWatch::onServerStopping);
        // A lambda listener needs its explicit parameter type to pick the event.
        // ServerTickEvent.Post fires after each server tick, and the running server is passed to
        // the static tick method.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> FarDronesPayload.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener(SalvoScheduler::onServerStopping);
        NeoForge.EVENT_BUS.addListener(OrionCamera::onPlayerTick);
        // PlayerTickEvent.Post fires on both logical sides for every player on each tick. The
        // isClientSide check limits aimTick to the server copy of the player, so it runs once per
        // player per tick on the side that owns game logic.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> { if (!e.getEntity().level().isClientSide) ManpadsItem.aimTick(e.getEntity()); });
        NeoForge.EVENT_BUS.addListener(OrionCamera::onLogin);
        NeoForge.EVENT_BUS.addListener(OrionCamera::onLogout);

        // A ticket controller must be registered during this mod-bus event before chunks can be
        // force-loaded through it. Without this registration, MunitionChunkLoader.TICKETS could
        // not keep chunks loaded.
        modBus.addListener((RegisterTicketControllersEvent e) ->
                e.register(MunitionChunkLoader.TICKETS));

        // The registrar ties these payloads to the version string "21" for this mod, and NeoForge
        // checks it against the other side when a connection is made, so client and server need
        // matching definitions. playToServer entries are requests sent by the client and handled
        // on the server; playToClient entries are updates the server pushes to clients. Each entry
        // pairs a payload type with the codec that writes and reads its bytes and the handler run
        // on receipt. A payload that is unregistered or sent in the wrong direction is not
        // accepted.
        modBus.addListener((RegisterPayloadHandlersEvent event) -> event.registrar("21")
                .playToServer(LaunchPayload.TYPE, LaunchPayload.STREAM_CODEC, LaunchPayload::handle)
                .playToServer(ManpadsPayload.TYPE, ManpadsPayload.STREAM_CODEC, ManpadsPayload::handle)
                .playToServer(FireMissionPayload.TYPE, FireMissionPayload.STREAM_CODEC, FireMissionPayload::handle)
                .playToServer(BatteryOrderPayload.TYPE, BatteryOrderPayload.STREAM_CODEC, BatteryOrderPayload::handle)
                .playToServer(HornetControlPayload.TYPE, HornetControlPayload.STREAM_CODEC, HornetControlPayload::handle)
                .playToServer(JetControlPayload.TYPE, JetControlPayload.STREAM_CODEC, JetControlPayload::handle)
                .playToServer(JetFirePayload.TYPE, JetFirePayload.STREAM_CODEC, JetFirePayload::handle)
                .playToServer(CameraPayload.TYPE, CameraPayload.STREAM_CODEC, CameraPayload::handle)
                .playToServer(CarryReleasePayload.TYPE, CarryReleasePayload.STREAM_CODEC, CarryReleasePayload::handle)
                .playToServer(PostCoursePayload.TYPE, PostCoursePayload.STREAM_CODEC, PostCoursePayload::handle)
                .playToServer(PostJetPayload.TYPE, PostJetPayload.STREAM_CODEC, PostJetPayload::handle)
                .playToServer(DroneCoursePayload.TYPE, DroneCoursePayload.STREAM_CODEC, DroneCoursePayload::handle)
                .playToServer(LoadRailsPayload.TYPE, LoadRailsPayload.STREAM_CODEC, LoadRailsPayload::handle)
                .playToServer(SetCarryPayload.TYPE, SetCarryPayload.STREAM_CODEC, SetCarryPayload::handle)
                .playToServer(SquadActionPayload.TYPE, SquadActionPayload.STREAM_CODEC, SquadActionPayload::handle)
                .playToServer(SavePlanPayload.TYPE, SavePlanPayload.STREAM_CODEC, SavePlanPayload::handle)
                .playToServer(StrelaCommandPayload.TYPE, StrelaCommandPayload.STREAM_CODEC, StrelaCommandPayload::handle)
                .playToServer(BukOrderPayload.TYPE, BukOrderPayload.STREAM_CODEC, BukOrderPayload::handle)
                .playToServer(BuildingTurnPayload.TYPE, BuildingTurnPayload.STREAM_CODEC, BuildingTurnPayload::handle)
                .playToServer(CommandPostPayload.TYPE, CommandPostPayload.STREAM_CODEC, CommandPostPayload::handle)
                .playToServer(MarkingsPayload.TYPE, MarkingsPayload.STREAM_CODEC, MarkingsPayload::handle)
                .playToClient(AirPicturePayload.TYPE, AirPicturePayload.STREAM_CODEC, AirPicturePayload::handle)
                .playToClient(SitesPayload.TYPE, SitesPayload.STREAM_CODEC, SitesPayload::handle)
                .playToClient(TrackPayload.TYPE, TrackPayload.STREAM_CODEC, TrackPayload::handle)
                .playToClient(FarDronesPayload.TYPE, FarDronesPayload.STREAM_CODEC, FarDronesPayload::handle)
                .playToClient(DistantSoundPayload.TYPE, DistantSoundPayload.STREAM_CODEC, DistantSoundPayload::handle)
                .playToClient(ConcussionPayload.TYPE, ConcussionPayload.STREAM_CODEC, ConcussionPayload::handle)
                .playToClient(FallMarkPayload.TYPE, FallMarkPayload.STREAM_CODEC, FallMarkPayload::handle)
                .playToClient(FragmentsPayload.TYPE, FragmentsPayload.STREAM_CODEC, FragmentsPayload::handle)
                .playToClient(AirburstPayload.TYPE, AirburstPayload.STREAM_CODEC, AirburstPayload::handle)
                .playToClient(ImpactPayload.TYPE, ImpactPayload.STREAM_CODEC, ImpactPayload::handle)
                .playToClient(BlastShardsPayload.TYPE, BlastShardsPayload.STREAM_CODEC, BlastShardsPayload::handle)
                .playToClient(AirDefenceReportPayload.TYPE, AirDefenceReportPayload.STREAM_CODEC, AirDefenceReportPayload::handle)
                .playToClient(RadarContactsPayload.TYPE, RadarContactsPayload.STREAM_CODEC, RadarContactsPayload::handle)
                .playToClient(RadarScopePayload.TYPE, RadarScopePayload.STREAM_CODEC, RadarScopePayload::handle)
                .playToClient(BukConsolePayload.TYPE, BukConsolePayload.STREAM_CODEC, BukConsolePayload::handle)
                .playToClient(SquadPayload.TYPE, SquadPayload.STREAM_CODEC, SquadPayload::handle)
                .playToClient(JammersPayload.TYPE, JammersPayload.STREAM_CODEC, JammersPayload::handle)
                .playToClient(JetsPayload.TYPE, JetsPayload.STREAM_CODEC, JetsPayload::handle));
    }

    /**
     * Builds a key in this mod's namespace; for example, id("launch") gives vallanor:launch.
     * fromNamespaceAndPath throws ResourceLocationException if the path holds characters outside
     * lowercase letters, digits and _ - . /, so callers must pass paths that are already valid.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
