package com.vallanor.test;

import com.vallanor.VallaNor;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.ContainerEntity;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.menu.StoreMenu;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.mission.Supplies;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests the container as an ammunition store: how it supplies the air defence about it,
 * what it counts while it or a vehicle is away, its reach, its place on the map, and how
 * its crates go up when it is hit. Also tests the guns reloading out of their reserve.
 */
@GameTestHolder("vallanor")
@PrefixGameTestTemplate(false)
public class ContainerStoreTests {

    /**
     * Stands the entity on the bottom centre of a block given relative to the test structure,
     * facing yaw 0 and pitch 0, and adds it to the level. It returns the same entity so a caller
     * can create and place it in one line.
     */
    private static <T extends Entity> T put(GameTestHelper helper, T entity, BlockPos at) {
        Vec3 where = Vec3.atBottomCenterOf(helper.absolutePos(at));
        entity.moveTo(where.x, where.y, where.z, 0, 0);
        helper.getLevel().addFreshEntity(entity);
        return entity;
    }

    /**
     * A camouflaged container with the given number of ammunition crates in slot 0 of its store. A
     * count of 0 gives an empty store.
     */
    private static ContainerEntity store(GameTestHelper helper, BlockPos at, int crates) {
        ContainerEntity store = put(helper, ModEntities.CONTAINER_CAMO.get().create(helper.getLevel()), at);
        store.store().setItem(0, new ItemStack(ModItems.AMMO_CRATE.get(), crates));
        return store;
    }

    @GameTest(batch = "storeSupplies", template = "flat", timeoutTicks = 300)
    public static void storeTopsUpTheAirDefenceAboutIt(GameTestHelper helper) {
        var player = UUID.randomUUID();
        ContainerEntity store = store(helper, new BlockPos(20, 2, 20), 10);
        store.setOwner(player);

        // a gun and a launcher of its owner's, and somebody else's gun
        GepardEntity gepard = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(40, 2, 20));
        Strela10Entity strela = put(helper, ModEntities.STRELA10.get().create(helper.getLevel()), new BlockPos(20, 2, 60));
        GepardEntity theirs = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(20, 2, 35));
        gepard.setOwner(player);
        strela.setOwner(player);
        theirs.setOwner(UUID.randomUUID());
        for (var air : new AirDefence[]{gepard, strela, theirs}) {
            // Every gun starts at zero reserve, so every one of them wants rounds from the first
            // tick.
            air.setMode(Strela10Entity.Mode.OFF);  // nothing to fire at here
            air.setReserve(0);
        }

        // Rounds one crate gives for kind 1. A Gepard's reserve is divided by this to count
        // crates, while the Strela's reserve is counted as crates one to one.
        int crate = AirDefence.crateRounds((byte) 1);
        helper.succeedWhen(() -> {
            // The Gepard counts two crates as 2 * crate rounds and the Strela as 2. succeedWhen
            // checks again every tick until all of these pass or the 300 ticks run out.
            helper.assertTrue(gepard.reserve() >= 2 * crate && strela.reserve() >= 2,
                    "not two crates each yet: " + gepard.reserve() + ", " + strela.reserve());
            // A gun of another owner is never supplied, though it stands within reach.
            helper.assertTrue(theirs.reserve() == 0, "someone else's Gepard got rounds: " + theirs.reserve());
            // every round it gave is a round it no longer holds
            helper.assertTrue(store.crates() == 10 - gepard.reserve() / crate - strela.reserve(),
                    "its crates do not add up: " + store.crates());
        });
    }

    /** A vehicle away within the store's reach is owed the rounds it is sent;
     *  coming back, it has them in its reserve. One beyond the store's reach is owed nothing. */
    @GameTest(batch = "storeVehicleAway", template = "flat", timeoutTicks = 400)
    public static void vehicleAwayIsOwedItsRounds(GameTestHelper helper) {
        var player = UUID.randomUUID();
        ContainerEntity store = store(helper, new BlockPos(20, 2, 20), 20);
        store.setOwner(player);

        GepardEntity gepard = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(40, 2, 20));
        GepardEntity far = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(40, 2, 60));
        for (GepardEntity g : new GepardEntity[]{gepard, far}) {
            g.setOwner(player);
            g.setMode(Strela10Entity.Mode.OFF);
            g.setReserve(g.maxReserve());  // full, so nothing is sent before they are away
        }

        var supplies = Supplies.get(helper.getLevel().getServer());
        var sites = AirDefenceSites.get(helper.getLevel().getServer());
        int crate = AirDefence.crateRounds((byte) 1);
        // A one-element array, so the lambdas below can set the saved tag.
        CompoundTag[] away = new CompoundTag[1];

        helper.startSequence()
            .thenExecuteAfter(25, () -> {
                // empty them, then take them away
                gepard.setReserve(0);
                far.setReserve(0);
                // Saved before removal so it can be loaded back later under the same UUID, which
                // is what supplies are owed against.
                away[0] = gepard.saveWithoutId(new CompoundTag());
                // Taken away as if its chunk unloaded rather than killed, so it counts as away and
                // not as destroyed.
                gepard.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                // the far one is put on the map beyond the store's reach
                far.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                // Moved only after removal, and then written to the map with sites.update. The
                // store judges reach from where the map has it, here about 512 blocks off.
                far.moveTo(store.getX() + 512, far.getY(), store.getZ() + 10);
                sites.update(far);
            })
            .thenWaitUntil(() -> helper.assertTrue(supplies.owed(gepard.getUUID()) >= 2 * crate,
                "the Gepard away is owed only " + supplies.owed(gepard.getUUID())))
            .thenExecute(() -> {
                int owed = supplies.owed(gepard.getUUID());
                helper.assertTrue(supplies.owed(far.getUUID()) == 0, "the Gepard beyond its reach is owed rounds");
                // Every crate owed came out of the store. With 20 crates and owed = 2N, it holds
                // 18.
                helper.assertTrue(store.crates() == 20 - owed / crate,
                    "the crates for the Gepard away did not come out of it: " + store.crates());

                // it comes back with what it was owed
                GepardEntity returned = ModEntities.GEPARD.get().create(helper.getLevel());
                // Loading the saved tag restores the same UUID, so what was owed meets it on
                // arrival.
                returned.load(away[0]);
                helper.getLevel().addFreshEntity(returned);
                // On arrival the rounds owed go into its reserve and the debt is cleared, so
                // nothing is paid twice.
                helper.assertTrue(returned.reserve() == owed && supplies.owed(returned.getUUID()) == 0,
                    "back, it has " + returned.reserve() + " rounds in reserve, not the " + owed + " it was owed");
                returned.packUp();
            })
            .thenSucceed();
    }

    /** A store unloaded from the world still supplies the vehicles about it and counts
     *  the crates it gave; coming back, it holds that many fewer. */
    @GameTest(batch = "storeAway", template = "flat", timeoutTicks = 400)
    public static void storeAwayStillSupplies(GameTestHelper helper) {
        var player = UUID.randomUUID();
        ContainerEntity store = store(helper, new BlockPos(20, 2, 20), 10);
        store.setOwner(player);

        GepardEntity gepard = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(40, 2, 20));
        gepard.setOwner(player);
        gepard.setMode(Strela10Entity.Mode.OFF);
        gepard.setReserve(gepard.maxReserve());

        var supplies = Supplies.get(helper.getLevel().getServer());
        int crate = AirDefence.crateRounds((byte) 1);
        CompoundTag[] away = new CompoundTag[1];

        helper.startSequence()
            .thenExecuteAfter(25, () -> {
                // Saved before removal so the same store, with the same UUID, can come back.
                away[0] = store.saveWithoutId(new CompoundTag());
                store.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                // only now does the gun need rounds
                gepard.setReserve(0);
            })
            .thenWaitUntil(() -> helper.assertTrue(gepard.reserve() >= 2 * crate,
                "the Gepard got only " + gepard.reserve() + " from the store away"))
            .thenExecute(() -> {
                // Crates the store gave while it was away, counted against its UUID.
                int gave = supplies.taken(store.getUUID());
                helper.assertTrue(gave == gepard.reserve() / crate,
                    "it counts " + gave + " crates given, not " + gepard.reserve() / crate);
                // it comes back without the crates it gave
                ContainerEntity returned = ModEntities.CONTAINER_CAMO.get().create(helper.getLevel());
                returned.load(away[0]);
                helper.getLevel().addFreshEntity(returned);
                // On its return the crates it gave are taken off its count, and the tally is
                // cleared so they are not taken twice.
                helper.assertTrue(returned.crates() == 10 - gave && supplies.taken(returned.getUUID()) == 0,
                    "back, it has " + returned.crates() + " crates, not " + (10 - gave));
                returned.packUp();
            })
            .thenSucceed();
    }

    @GameTest(batch = "storeWake", template = "flat", timeoutTicks = 200)
    public static void farLauncherIsWokenToReload(GameTestHelper helper) {
        Strela10Entity empty = put(helper, ModEntities.STRELA10.get().create(helper.getLevel()), new BlockPos(30, 2, 30));
        Strela10Entity full = put(helper, ModEntities.STRELA10.get().create(helper.getLevel()), new BlockPos(60, 2, 60));
        for (var s : new Strela10Entity[]{empty, full}) {
            s.setOwner(UUID.randomUUID());
            s.setMode(Strela10Entity.Mode.OFF);
        }
        CompoundTag tag = empty.saveWithoutId(new CompoundTag());
        // The loaded rounds are set by writing the saved "Ammo" field and loading it back. The
        // reserve is left as it was.
        tag.putInt("Ammo", 0);
        empty.load(tag);

        helper.startSequence()
            .thenExecuteAfter(25, () -> {
                // both are unloaded; only the empty one needs waking to load
                empty.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                full.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            })
            .thenWaitUntil(() -> helper.assertTrue(Supplies.awake(empty.getUUID()),
                "the empty launcher away was not woken to load"))
            .thenExecute(() -> helper.assertFalse(Supplies.awake(full.getUUID()),
                "a full launcher was woken"))
            .thenSucceed();
    }

    /** A gun with nothing loaded and one half loaded both load up to 640 rounds,
     *  taking what they load out of their reserve. */
    @GameTest(batch = "gunReloads", template = "flat", timeoutTicks = 800)
    public static void gunsReloadFromTheirReserve(GameTestHelper helper) {
        GepardEntity dry = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(20, 2, 20));
        GepardEntity half = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(60, 2, 60));
        for (var g : new GepardEntity[]{dry, half}) {
            g.setMode(Strela10Entity.Mode.OFF);   // a target is what would fire it
        }

        // shot out: nothing in, and something still in reserve
        CompoundTag tag = dry.saveWithoutId(new CompoundTag());
        // Nothing loaded, with the reserve left at what a new Gepard starts with.
        tag.putInt("Ammo", 0);
        dry.load(tag);
        tag = half.saveWithoutId(new CompoundTag());
        // Half of the 640 a full load holds.
        tag.putInt("Ammo", 320);
        half.load(tag);

        // Read before any reload, so the later check can show exactly 640 came out of it.
        int reserve = dry.reserve();
        helper.succeedWhen(() -> {
            // loaded to its 640, and what was in reserve is what it took
            helper.assertTrue(dry.ammo() == 640 && dry.reserve() == reserve - 640,
                "the dry one has " + dry.ammo() + " rounds loaded, " + dry.reserve() + " in reserve");
            // Only the load is checked for the half one. Its reserve is not checked.
            helper.assertTrue(half.ammo() == 640,
                "the half-loaded one has " + half.ammo() + " rounds loaded");
        });
    }

    /** A Gepard firing its last rounds at a drone runs dry, then reloads from its reserve. */
    @GameTest(batch = "botReloads", template = "flat", timeoutTicks = 1200, skyAccess = true)
    public static void botReloadsAfterItsLastRounds(GameTestHelper helper) {
        GepardEntity gepard = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(48, 2, 48));
        // only three rounds loaded
        CompoundTag tag = gepard.saveWithoutId(new CompoundTag());
        // Only three rounds, so the first bursts at the drone empty it.
        tag.putInt("Ammo", 3);
        gepard.load(tag);
        gepard.setMode(Strela10Entity.Mode.ALL);

        // and the target it fires the last of at is a drone still in the air, inbound
        GuidedMunition drone =
            ModEntities.GERAN2.get().create(helper.getLevel());
        Vec3 start = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(4, 30, 4)));
        drone.moveTo(start.x, start.y, start.z, 0, 0);
        helper.getLevel().addFreshEntity(drone);
        drone.launch(List.of(),
            Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(92, 2, 92))),
            30.0, UUID.randomUUID());

        boolean[] dry = {false};
        helper.onEachTick(() -> {
            // The flag is latched: once the gun has run dry it stays true, even after the gun
            // reloads.
            if (gepard.ammo() <= 0) dry[0] = true;
            // a line every 100 ticks, to follow it
            if (helper.getTick() % 100 == 0) {
                VallaNor.LOGGER.info(
                    "BOTRELOAD t={} ammo={} reserve={} reloadSeconds={} dry={}",
                    helper.getTick(), gepard.ammo(), gepard.reserve(),
                    gepard.reloadSeconds(), dry[0]);
            }
        });
        // Passes only once the gun has both run dry and loaded back to a full 640.
        helper.succeedWhen(() -> helper.assertTrue(dry[0] && gepard.ammo() == 640,
            "fired dry: " + dry[0] + ", " + gepard.ammo() + " rounds loaded, " + gepard.reserve() + " in reserve"));
    }

    /**
     * The store's reach is set through its menu's buttons and held to its most. It is on
     * the map, and the store supplies only what is within it.
     */
    @GameTest(batch = "storeReach", template = "flat", timeoutTicks = 300)
    public static void itsReachIsSetInItsWindow(GameTestHelper helper) {
        var player = UUID.randomUUID();
        ContainerEntity store = store(helper, new BlockPos(20, 2, 20), 10);
        store.setOwner(player);

        Player user = helper.makeMockPlayer(GameType.SURVIVAL);
        // The menu's data reads and writes the store's reach directly, so a button press lands on
        // the store.
        var menu = new StoreMenu(0, user.getInventory(), store.store(),
            new ContainerData() {
                @Override public int get(int i) { return store.range(); }
                @Override public void set(int i, int v) { store.setRange(v); }
                @Override public int getCount() { return 1; }
            });

        // one button sets it, and one far past the top is held to its most
        menu.clickMenuButton(user, 3);
        helper.assertTrue(store.range() == 48, "its reach is " + store.range() + ", not the 48 set");
        // Any button past the top is held to the most, 2560.
        menu.clickMenuButton(user, 100_000);
        helper.assertTrue(store.range() == 2560, "its reach went past its most: " + store.range());
        // Put back to 48 for the supply check that follows.
        store.setRange(48);

        // one gun within that reach, one beyond it
        GepardEntity near = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(50, 2, 20));
        // The near gun is 30 blocks from the store and this one is 70, on either side of a 48
        // reach.
        GepardEntity far = put(helper, ModEntities.GEPARD.get().create(helper.getLevel()), new BlockPos(20, 2, 90));
        for (GepardEntity gepard : new GepardEntity[]{near, far}) {
            gepard.setOwner(player);
            gepard.setMode(Strela10Entity.Mode.OFF);
            gepard.setReserve(0);
        }

        var sites = AirDefenceSites.get(helper.getLevel().getServer());
        helper.succeedWhen(() -> {
            var site = sites.all().stream().filter(s -> s.uuid().equals(store.getUUID()))
                .findFirst().orElse(null);
            // The map entry carries the reach in bearing().
            helper.assertTrue(site != null && site.bearing() == 48f,
                "its reach is not on the map: " + (site == null ? "none" : site.bearing()));
            helper.assertTrue(near.reserve() > 0, "the Gepard within its reach got nothing");
            helper.assertTrue(far.reserve() == 0,
                "the Gepard beyond its reach got rounds: " + far.reserve());
        });
    }

    /** A store is on its owner's map with its crates; packed up, it goes off the map
     *  and gives back its crates and its item. */
    @GameTest(batch = "storeOnTheMap", template = "flat", timeoutTicks = 60)
    public static void storeIsOnItsOwnersMap(GameTestHelper helper) {
        var player = UUID.randomUUID();
        ContainerEntity store = store(helper, new BlockPos(30, 2, 30), 7);
        store.setOwner(player);
        var sites = AirDefenceSites.get(helper.getLevel().getServer());

        helper.runAtTickTime(25, () -> {
            var site = sites.all().stream().filter(s -> s.uuid().equals(store.getUUID()))
                .findFirst().orElse(null);
            // On the map the site gives the store's crate count as ammo() and its owner.
            helper.assertTrue(site != null && site.kind() == 11 && site.ammo() == 7
                && player.equals(site.owner()),
                "not on its owner's map as a store with its crates: " + site);
            store.packUp();
        });
        // Two ticks after packUp, so the map has had time to drop the site.
        helper.runAtTickTime(27, () -> {
            helper.assertTrue(sites.all().stream().noneMatch(s -> s.uuid().equals(store.getUUID())),
                "packed up, still on the map");
            Vec3 at = store.position();
            var items = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(at, at).inflate(3));
            // The crates may come out in more than one stack, so the counts are summed to the 7 it
            // held.
            helper.assertTrue(items.stream().filter(i -> i.getItem().is(ModItems.AMMO_CRATE.get()))
                    .mapToInt(i -> i.getItem().getCount()).sum() == 7
                    && items.stream().anyMatch(i -> i.getItem().is(ModItems.CONTAINER_CAMO.get())),
                "its crates or its item did not come out");
            helper.succeed();
        });
    }

    /** A blast by a store sets its crates off and leaves a crater about it; an empty
     *  store does not go up. */
    @GameTest(batch = "storeGoesUp", template = "flat", timeoutTicks = 300)
    public static void hitStoreGoesUp(GameTestHelper helper) {
        // far enough apart that one going off does not reach the other
        ContainerEntity full = store(helper, new BlockPos(48, 2, 30), 20);
        // 50 blocks apart, so the blast at one does not reach the other.
        ContainerEntity empty = store(helper, new BlockPos(48, 2, 80), 0);

        helper.runAtTickTime(5, () -> {
            full.hurt(helper.getLevel().damageSources().explosion(null, null), 12f);
            // The empty store takes the same blast, to show that it is only crates that make one
            // go up.
            empty.hurt(helper.getLevel().damageSources().explosion(null, null), 12f);
            helper.assertTrue(full.cookingOff(), "a blast by it did not set its crates off");
            // Its crates are gone as soon as it is set off.
            helper.assertTrue(full.crates() == 0, "its crates are still in it");

            // the ground under it and about it is blown out
            for (BlockPos in : new BlockPos[]{
                    new BlockPos(48, 1, 30), new BlockPos(51, 1, 30), new BlockPos(48, 1, 27)}) {
                helper.assertTrue(helper.getBlockState(in).isAir(), "no crater at " + in);
            }
            // but not the ground 15 blocks off
            helper.assertFalse(helper.getBlockState(new BlockPos(48, 1, 45)).isAir(),
                "the ground 15 blocks off was blown out");

            helper.assertFalse(empty.cookingOff(), "an empty one went up");
        });
        helper.succeedWhen(() -> {
            // The full store is removed once it has burned off. The empty one stays.
            helper.assertTrue(full.isRemoved() && !empty.isRemoved(), "still burning off");
        });
    }
}
