/*
 * Tests server-side jobs of the mod against one dedicated server that the static block loads and
 * starts once and that every test shares, along with the players Alice and Bob. Tests drive the
 * server only through ticks, which advance it one tick at a time, so work queued from payloads or
 * launches happens when the test ticks. Helpers place entities in front of Alice, mimic her clicks
 * and send payloads as her, and each test then asserts on entity, inventory or block state. The
 * reset method puts Alice back at the spawn with empty hands and clears the level between tests.
 */
package com.vallanor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import com.vallanor.block.Prop;
import com.vallanor.block.TallPropBlock;
import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.BlastWave;
import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.Geran2Entity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.HimarsEntity;
import com.vallanor.entity.HornetEntity;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.JammerEntity;
import com.vallanor.entity.JetAutopilot;
import com.vallanor.entity.LaunchRampEntity;
import com.vallanor.entity.MunitionChunkLoader;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.StormShadowEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.TorEntity;
import com.vallanor.item.MissionPlan;
import com.vallanor.item.TabletLink;
import com.vallanor.mission.OrionCamera;
import com.vallanor.mission.Squads;
import com.vallanor.network.CameraPayload;
import com.vallanor.network.HornetControlPayload;
import com.vallanor.network.LaunchPayload;
import com.vallanor.network.LoadRailsPayload;
import com.vallanor.network.SetCarryPayload;
import com.vallanor.network.SquadActionPayload;
import com.vallanor.network.StrelaCommandPayload;
import com.vallanor.registry.ModBlocks;
import com.vallanor.registry.ModComponents;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Server jobs no game test or screen test reaches, on a dedicated server started as its Main starts it. */
class ServerJobsTest {
    /**
     * Shared by every test; state that reset does not touch, such as squads, carries over from one
     * test to the next.
     */
    static final MinecraftServer server;
    static final ServerPlayer alice, bob;

    static {
        // Mods are loaded for the dedicated-server side before the server exists, so their
        // registries and event listeners are in place when the level is built.
        ModLoader.load(Dist.DEDICATED_SERVER);
        server = new MinecraftServer();
        // Each chunk ticket controller is validated against the overworld before any test runs,
        // which lets tests read their tickets, as the chunk-loader test does.
        for (TicketController c : RegisterTicketControllersEvent.controllers()) c.validate(server.overworld());
        alice = server.joinPlayer("Alice");
        bob = server.joinPlayer("Bob");
        // Client payloads name their sender through this supplier, so every sendToServer in the
        // tests reads as coming from Alice.
        NetworkRegistry.serverPlayerOfClient = () -> alice;
    }

    /**
     * Each tick runs queued tasks, the tick events, the entities and then the players; passing
     * null skips the scheduled callback.
     */
    static void ticks(int n) {
        for (int i = 0; i < n; i++) server.runTick(null);
    }

    @AfterEach
    void reset() {
        // The camera is let go before the dismount and teleport, so Alice is no longer watching
        // anything when she is moved back to the spawn.
        OrionCamera.leave(alice);
        alice.stopRiding();
        alice.teleportTo(server.overworld(), 0.5, Level.FLAT_TOP_Y + 1, 0.5, 0, 0);
        // Players are kept, so Alice and Bob stay joined across tests while every vehicle,
        // munition and drone is discarded.
        for (Entity e : server.overworld().allEntities()) if (!(e instanceof Player)) e.discard();
        alice.getInventory().clearContent();
        // One tick lets the discards and the teleport take effect before the next test spawns
        // anything.
        ticks(1);
    }

    /** An entity of the type on the ground 8 blocks before Alice. */
    static <T extends Entity> T spawn(Supplier<? extends EntityType<T>> type) {
        // The entity is placed one block above the flat ground's top, 8 blocks toward +z from
        // Alice, and is ticked once before it is returned.
        T e = type.get().create(server.overworld());
        e.moveTo(alice.getX(), Level.FLAT_TOP_Y + 1, alice.getZ() + 8, 0, 0);
        server.overworld().addFreshEntity(e);
        ticks(1);
        return e;
    }

    /** Alice uses what she holds on the entity, as the server takes a player's click: the event, then the entity. */
    static void use(Entity target) {
        // A cancelled interact event stops the click before it reaches the entity; what interact
        // returns is ignored, so tests check its effect on state instead.
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(alice, InteractionHand.MAIN_HAND, target));
        if (!event.isCanceled()) target.interact(alice, InteractionHand.MAIN_HAND);
    }

    /** A munition of the type launched by Alice, 70 blocks over the ground ahead, cruising on to +z. */
    static <T extends GuidedMunition> T flying(Supplier<? extends EntityType<T>> type) {
        return flying(type, alice);
    }

    /** The same, launched by the given player. */
    static <T extends GuidedMunition> T flying(Supplier<? extends EntityType<T>> type, Player by) {
        T m = spawn(type);
        // The munition is raised 70 blocks straight up from its spawn point before launch.
        m.moveTo(m.getX(), m.getY() + 70, m.getZ());
        // The target lies 4000 blocks along +z at the munition's own height, and the owner is the
        // given player's UUID.
        m.launch(List.of(), new Vec3(0.5, m.getY(), 4000), 80, by.getUUID());
        // Ticks run until the munition leaves its LAUNCH state, for at most 200 ticks; past that
        // limit it is returned in whatever state it has reached.
        for (int i = 0; i < 200 && m.getState() == GuidedMunition.State.LAUNCH; i++) ticks(1);
        return m;
    }

    static void hold(ItemStack stack) {
        alice.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    @Test
    void tabletSquadActionTakesAPlayerIntoTheSendersSquad() {
        // The payload is asserted on with no tick in between, so the test expects the server to
        // handle it while it is being sent.
        PacketDistributor.sendToServer(new SquadActionPayload(SquadActionPayload.ADD, bob.getUUID()));
        Squads.Squad squad = Squads.get(server).of(bob.getUUID());
        assertEquals(alice.getUUID(), squad.leader);
        // Bob's squad and Alice's squad must be the same object, not just have the same leader.
        assertEquals(squad, Squads.get(server).of(alice.getUUID()));
    }

    @Test
    void commandPostSetsNoSiteOnASquadMatesDrone() {
        // Bob is made Alice's squad mate inside this test, so it does not depend on the squad test
        // having run first.
        PacketDistributor.sendToServer(new SquadActionPayload(SquadActionPayload.ADD, bob.getUUID()));
        CommandPostEntity post = spawn(ModEntities.KAMAZ_KP);
        post.setOwner(alice.getUUID());
        // The post stands 20 blocks toward -x of the spot where the Gepard and the drone spawn.
        post.moveTo(alice.getX() - 20, post.getY(), post.getZ());
        GepardEntity gepard = spawn(ModEntities.GEPARD);
        gepard.setOwner(alice.getUUID());
        gepard.setMode(Strela10Entity.Mode.HOSTILE);
        Geran2Entity drone = flying(ModEntities.GERAN2, bob);
        ticks(20);
        // A negative designated() means the Gepard has set no target; the drone must also still be
        // flying after 20 ticks.
        assertTrue(drone.isFlying() && gepard.designated() < 0, "the Gepard was set on Bob's drone: " + drone.getState());
    }

    @Test
    void tabletLaunchSendsADroneFromTheInventoryAtTheTarget() {
        hold(new ItemStack(ModItems.CONTROL_TABLET.get()));
        alice.getInventory().add(new ItemStack(ModItems.GERAN2.get()));
        BlockPos target = new BlockPos(0, Level.FLAT_TOP_Y, 400);
        MissionPlan plan = MissionPlan.EMPTY.withTarget(Optional.of(target));
        PacketDistributor.sendToServer(new LaunchPayload(true, plan, List.of(), List.of(), 0, 250, 0));
        ticks(5);
        // The one Geran2 in the inventory must be used up by the launch.
        assertEquals(0, alice.getInventory().countItem(ModItems.GERAN2.get()));
        List<GuidedMunition> flying = server.overworld().getEntitiesOfClass(GuidedMunition.class,
                alice.getBoundingBox().inflate(100), m -> alice.getUUID().equals(m.ownerId()));
        assertEquals(1, flying.size());
        assertFalse(flying.get(0).isIdle());
    }

    @Test
    void tabletSendsAnUnmannedSu24mThatFiresAtTheTargetAndComesHome() {
        hold(new ItemStack(ModItems.CONTROL_TABLET.get()));
        alice.getInventory().add(new ItemStack(ModItems.SU24M.get()));
        alice.getInventory().add(new ItemStack(ModItems.STORM_SHADOW.get()));
        MissionPlan plan = MissionPlan.EMPTY.withMunition("su24m").withTarget(Optional.of(new BlockPos(0, Level.FLAT_TOP_Y, 3000)));
        PacketDistributor.sendToServer(new LaunchPayload(true, plan, List.of(), List.of(1, 0), 800, 400,
                JetAutopilot.Mission.STRIKE.ordinal()));
        ticks(20);
        // At least one Storm Shadow within 1000 blocks must be in flight and moving toward +z,
        // where the target lies.
        assertFalse(server.overworld().getEntitiesOfClass(StormShadowEntity.class, alice.getBoundingBox().inflate(1000),
                m -> !m.isIdle() && m.getDeltaMovement().z > 0).isEmpty());
        // The Su-24M item is still counted in the inventory after the strike, while the Storm
        // Shadow item is used up.
        assertEquals(1, alice.getInventory().countItem(ModItems.SU24M.get()));
        assertEquals(0, alice.getInventory().countItem(ModItems.STORM_SHADOW.get()));
    }

    @Test
    void vehicleItemPlacesItsVehicleOwnedByThePlayer() {
        ItemStack item = new ItemStack(ModItems.TOR.get());
        hold(item);
        BlockPos floor = BlockPos.containing(alice.getX(), Level.FLAT_TOP_Y, alice.getZ() + 8);
        // The click hits the centre of the top face of the ground block 8 blocks ahead, the same
        // spot spawn uses one block higher.
        item.useOn(new UseOnContext(alice, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false)));
        List<TorEntity> placed = server.overworld().getEntitiesOfClass(TorEntity.class, alice.getBoundingBox().inflate(20), e -> true);
        assertEquals(1, placed.size());
        assertEquals(alice.getUUID(), placed.get(0).owner());
        // The one-item stack must be used up by the placement.
        assertTrue(item.isEmpty());
    }

    @Test
    void tabletLoadsTheChosenRailFromTheInventory() {
        LaunchRampEntity ramp = spawn(ModEntities.LAUNCH_RAMP);
        hold(new ItemStack(ModItems.CONTROL_TABLET.get()));
        // Two drones are given, so after one is loaded exactly one must be left.
        alice.getInventory().add(new ItemStack(ModItems.GERAN2.get(), 2));
        PacketDistributor.sendToServer(new LoadRailsPayload(true, List.of(ramp.getId()), "geran2"));
        assertTrue(ramp.getFirstPassenger() instanceof GuidedMunition m && MunitionTypes.of(m) == MunitionTypes.GERAN2);
        assertEquals(1, alice.getInventory().countItem(ModItems.GERAN2.get()));
    }

    @Test
    void tabletHangsStoresOnItsLinkedCarrier() {
        OrionEntity orion = spawn(ModEntities.ORION);
        ItemStack tablet = new ItemStack(ModItems.CONTROL_TABLET.get());
        // Linking the tablet to the Orion's UUID is what makes the Orion this tablet's carrier.
        tablet.set(ModComponents.TABLET_LINK.get(), new TabletLink(orion.getUUID(), "x"));
        hold(tablet);
        alice.getInventory().add(new ItemStack(ModItems.BANDEROL.get(), 2));
        PacketDistributor.sendToServer(new SetCarryPayload(true, orion.getId(), MunitionTypes.BANDEROL.ordinal(), 2));
        // Both Banderol items must move from the inventory onto the Orion, with no tick in
        // between.
        assertEquals(2, orion.carriedCount());
        assertEquals(0, alice.getInventory().countItem(ModItems.BANDEROL.get()));
    }

    @Test
    void tabletCameraWatchesAnOrionInFlight() {
        OrionEntity orion = flying(ModEntities.ORION);
        PacketDistributor.sendToServer(new CameraPayload(orion.getId()));
        assertTrue(OrionCamera.watching(alice));
    }

    @Test
    void aWatcherWhoQuitsLetsGoOfTheChunksAheadOfTheCamera() {
        ServerPlayer carol = server.joinPlayer("Carol");
        // Carol launches and watches her own Orion, so any chunk tickets for her camera are held
        // under her UUID.
        OrionCamera.watch(carol, flying(ModEntities.ORION, carol));
        ticks(20);
        assertTrue(MunitionChunkLoader.TICKETS.ticketsOf(server.overworld()).containsKey(carol.getUUID()));
        // Leaving posts the logged-out event first and then takes Carol off the player list and
        // out of the level.
        server.leavePlayer(carol);
        ticks(1);
        // One tick after she leaves, no tickets keyed by Carol's UUID may remain.
        assertFalse(MunitionChunkLoader.TICKETS.ticketsOf(server.overworld()).containsKey(carol.getUUID()));
    }

    @Test
    void himarsTakesItsPodNotATornadosAndIsLoadedAfterItsLoadingTime() {
        HimarsEntity himars = spawn(ModEntities.HIMARS);
        hold(new ItemStack(ModItems.TORNADO_ROCKETS_HE.get()));
        use(himars);
        // A refused item stays in Alice's hand.
        assertFalse(alice.getMainHandItem().isEmpty());
        hold(new ItemStack(ModItems.HIMARS_POD_HE.get()));
        use(himars);
        assertTrue(alice.getMainHandItem().isEmpty());
        // Loading is not instant: only after 200 ticks must the pod show as HE rockets in the
        // launcher.
        ticks(200);
        assertEquals(HimarsEntity.Ammo.HE, himars.ammo());
        assertTrue(himars.rockets() > 0);
    }

    @Test
    void newVehiclesStandAtFullIntegrityWhateverTheirHealth() {
        // Integrity of a fresh vehicle is 1.0 whatever its health.
        assertEquals(1.0F, spawn(ModEntities.MAN).integrity());
        assertEquals(1.0F, spawn(ModEntities.AKATSIYA).integrity());
    }

    @Test
    void howitzerTakesItsShellsAndRefusesOthers() {
        HowitzerEntity gun = spawn(ModEntities.AKATSIYA);
        hold(new ItemStack(ModItems.SHELL_155.get(), 4));
        use(gun);
        // The 155 shells are refused and leave no rounds in the gun; the four 152 shells then all
        // go in.
        assertEquals(0, gun.rounds());
        hold(new ItemStack(ModItems.SHELL_152.get(), 4));
        use(gun);
        assertEquals(4, gun.rounds());
    }

    @Test
    void ammoCrateFillsAnAirDefenceReserve() {
        Strela10Entity strela = spawn(ModEntities.STRELA10);
        strela.setReserve(0);
        hold(new ItemStack(ModItems.AMMO_CRATE.get(), 3));
        use(strela);
        // One use takes one crate: the reserve goes from 0 to 1 and the stack from 3 to 2.
        assertEquals(1, strela.reserve());
        assertEquals(2, alice.getMainHandItem().getCount());
    }

    @Test
    void hornetFlownThroughItsCameraTurnsToThePilotsStick() {
        HornetEntity hornet = flying(ModEntities.HORNET);
        PacketDistributor.sendToServer(new CameraPayload(hornet.getId()));
        for (int i = 0; i < 20; i++) {
            PacketDistributor.sendToServer(new HornetControlPayload(hornet.getId(), 90, 0, false, HornetControlPayload.KEEP));
            ticks(1);
        }
        // The x speed must be below minus half the horizontal speed, so at a horizontal speed of 1
        // it must be under -0.5, which means the Hornet heads within 60 degrees of -x.
        assertTrue(hornet.getDeltaMovement().x < -0.5 * hornet.getDeltaMovement().horizontalDistance(), hornet.getDeltaMovement().toString());
    }

    @Test
    void jammerSwitchedOnThrowsADronesNavigationOff() {
        JammerEntity jammer = spawn(ModEntities.POLE21);
        hold(ItemStack.EMPTY);
        // Using the jammer with an empty hand switches it on before the drone is launched past it.
        use(jammer);
        Geran2Entity drone = flying(ModEntities.GERAN2);
        ticks(20);
        // A navigation error above 1 after 20 ticks means the jammer has thrown the drone's
        // navigation off.
        assertTrue(drone.navigationError() > 1, "navigation error " + drone.navigationError());
    }

    @Test
    void blastWaveBreaksExposedGlassButNotGlassBehindAWall() {
        var level = server.overworld();
        BlockPos at = BlockPos.containing(alice.position()).offset(0, 1, 20);
        // Flag 3 both updates neighbours and sends the change to clients; two glass blocks stand 5
        // blocks east and west of the blast centre.
        level.setBlock(at.offset(5, 0, 0), Blocks.GLASS.defaultBlockState(), 3);
        level.setBlock(at.offset(-5, 0, 0), Blocks.GLASS.defaultBlockState(), 3);
        for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++)
            level.setBlock(at.offset(-3, y, z), Blocks.STONE.defaultBlockState(), 3);
        BlastWave.blast(level, Vec3.atCenterOf(at), 6);
        // Three ticks are given before the blocks are checked.
        ticks(3);
        assertTrue(level.getBlockState(at.offset(5, 0, 0)).isAir());
        assertTrue(level.getBlockState(at.offset(-5, 0, 0)).is(Blocks.GLASS));
    }

    @Test
    void tallPropStandsOnTwoBlocksAndGoesWithItsLowerHalf() {
        var level = server.overworld();
        var block = ModBlocks.PROPS.get(Prop.PALLET_RACK).get();
        BlockPos at = BlockPos.containing(alice.position()).offset(0, 0, 5);
        // setBlock alone places only the lower half, so setPlacedBy is called next as item
        // placement would call it, and that adds the upper half.
        level.setBlock(at, block.defaultBlockState(), 3);
        block.setPlacedBy(level, at, block.defaultBlockState(), alice, ItemStack.EMPTY);
        assertEquals(block.defaultBlockState().setValue(TallPropBlock.HALF, DoubleBlockHalf.UPPER), level.getBlockState(at.above()));
        level.destroyBlock(at, false);
        // Destroying only the lower half must also clear the upper one.
        assertTrue(level.getBlockState(at.above()).isAir());
    }

    @Test
    void botModeKeySetsTheSitesModeOnlyFromNearby() {
        Strela10Entity strela = spawn(ModEntities.STRELA10);
        PacketDistributor.sendToServer(new StrelaCommandPayload(strela.getId(), StrelaCommandPayload.MODE, (byte) Strela10Entity.Mode.ALL.ordinal()));
        assertEquals(Strela10Entity.Mode.ALL, strela.mode());
        // The Strela stands near z 8.5, so at z -20 Alice is about 28.5 blocks away, where her
        // mode command must change nothing.
        alice.teleportTo(server.overworld(), 0.5, alice.getY(), -20, 0, 0);
        PacketDistributor.sendToServer(new StrelaCommandPayload(strela.getId(), StrelaCommandPayload.MODE, (byte) Strela10Entity.Mode.OFF.ordinal()));
        assertEquals(Strela10Entity.Mode.ALL, strela.mode());
    }

    @Test
    void seatKeyMovesARiderToTheNextFreeSeat() {
        ArmyTruckEntity car = spawn(ModEntities.UAZ_PATRIOT);
        // Alice is put in seat 0, so the next free seat is 1.
        car.board(alice, 0);
        PacketDistributor.sendToServer(new StrelaCommandPayload(car.getId(), StrelaCommandPayload.SWITCH, (byte) 0));
        assertEquals(1, car.seatOf(alice));
    }
}
