/*
 * Runs a placeable supply store of ammo crates that keeps three hull parts laid out along its yaw
 * each tick. On the server, every 20 ticks it refreshes its air-defence site entry with crate
 * count, owner and range. An explosive, fire or projectile hit while stocked starts a cook-off:
 * the crates are taken out, the ground is cratered, blasts go off, and when the burn ends the rest
 * of the store is dropped and the entity discarded. The client learns of the fire through a synced
 * crate count and drives its effects via ClientHooks.
 */
package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.menu.StoreMenu;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A placeable supply container. It holds ammo crates, registers itself as an
 * {@linkplain AirDefenceSites air-defence site} with its owner and range, and
 * cooks off in a fire that scales with the crates inside when it is hit while
 * stocked. Three hull parts lie along its length.
 */
public class ContainerEntity extends Entity implements GeoEntity, Packable, Building, Nettable {
    /** Hull dimensions in blocks. */
    public static final float LENGTH = 6.0625f, WIDTH = 2.4375f, HEIGHT = 2.5625f;
    public static final double DOORWAY = 4.5;
    /** Ranging slider bounds and step (blocks). */
    public static final int MIN_RANGE = 32, MAX_RANGE = 2560, RANGE_STEP = 16;
    /** Default range (blocks). */
    public static final int SUPPLY_RANGE = 512;
    /** Store capacity. */
    public static final int SLOTS = 27;
    /**
     * Damage that must build up across qualifying hits before the container cooks off.
     */
    private static final float HEALTH = 40f;
    /**
     * A single explosive hit of at least this amount sets it off at once, whatever the running
     * total.
     */
    private static final float SETS_OFF = 4f;
    /**
     * Cap on the crates that count toward fire size, burn length and secondary-blast chance.
     */
    private static final int MOST_FELT = 256;
    /**
     * Base burn length in ticks, before the per-crate extra from goingUpTicks.
     */
    private static final int COOK_TICKS = 160;

    /**
     * Offsets of the part centres along the hull axis, with the middle part at the entity origin.
     */
    private static final float[] ALONG = {-1.8125f, 0f, 1.8125f};
    /**
     * Synced camo-net flag; when the client sees it turn false it starts the net-removal
     * countdown.
     */
    private static final EntityDataAccessor<Boolean> DATA_NET =
            SynchedEntityData.defineId(ContainerEntity.class, EntityDataSerializers.BOOLEAN);
    /** Crates in the store when the fire began (-1 when not burning); the client
     *  scales the fire off this. */
    private static final EntityDataAccessor<Integer> DATA_GOING_UP =
            SynchedEntityData.defineId(ContainerEntity.class, EntityDataSerializers.INT);

    /**
     * Built in the constructor; each part's id follows the entity's own id, as set in setId.
     */
    private final HullPart<ContainerEntity>[] parts;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * netOff is a client countdown of net-removal ticks; seenGoingUp counts client fire ticks and
     * stays -1 until a fire is seen.
     */
    private int netOff, seenGoingUp = -1;
    @Nullable
    private UUID owner;
    private int range = SUPPLY_RANGE;

    private final SimpleContainer store = new SimpleContainer(SLOTS) {
        @Override
        public boolean stillValid(Player player) {
            // Menus close once a cook-off starts or the player is 8 blocks or more away (64 is 8
            // squared).
            return !ContainerEntity.this.isRemoved() && cooking < 0
                    && player.distanceToSqr(ContainerEntity.this) < 64;
        }

        @Override
        public void startOpen(Player player) {
            level().playSound(null, getX(), getY() + 1, getZ(),
                    SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.8f, 0.8f);
        }

        @Override
        public void stopOpen(Player player) {
            level().playSound(null, getX(), getY() + 1, getZ(),
                    SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8f, 0.8f);
        }
    };
    /**
     * Running total of explosive, fire and projectile damage; compared to HEALTH in hurt.
     */
    private float damage;
    /**
     * cooking is -1 when idle, otherwise ticks since the fire began; burning holds the crates
     * removed at that moment.
     */
    private int cooking = -1, burning;

    /** Every loaded container, server-side. Weakly held so an entry never outlives
     *  its entity; {@link #onRemovedFromLevel} also removes it explicitly. */
    public static final Set<ContainerEntity> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    public ContainerEntity(EntityType<? extends ContainerEntity> type, Level level) {
        super(type, level);
        parts = new HullPart[ALONG.length];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new HullPart<>(this, ALONG[i], 0, WIDTH, HEIGHT);
        }
        // Reserves parts.length + 1 ids in one step: if the counter held n, the entity takes n + 1
        // and setId gives the parts n + 2 to n + 4.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_NET, false);
        builder.define(DATA_GOING_UP, -1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Client only: the net has just come off, so netComingOff stays true for
        // CamoNet.REMOVE_TICKS ticks.
        if (DATA_NET.equals(key) && level().isClientSide && !netted()) {
            netOff = CamoNet.REMOVE_TICKS;
        }
        // Reacts only to the first non-negative count, starting the client tick counter that feeds
        // cookOffTick.
        if (DATA_GOING_UP.equals(key) && level().isClientSide
                && entityData.get(DATA_GOING_UP) >= 0 && seenGoingUp < 0) {
            seenGoingUp = 0;
            // A container that streams in already burning doesn't replay the
            // initial cook-off.
            if (tickCount > 2) {
                ClientHooks.cookOffStart(this);
            }
        }
    }

    @Override
    public boolean netted() {
        return entityData.get(DATA_NET);
    }

    @Override
    public void setNetted(boolean on) {
        entityData.set(DATA_NET, on);
    }

    @Override
    public boolean netComingOff() {
        return netOff > 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (netOff > 0) {
            netOff--;
        }
        placeParts();
        // Pre-increment, so the hook sees 1 on the first tick after the fire was noticed.
        if (level().isClientSide && seenGoingUp >= 0) {
            ClientHooks.cookOffTick(this, ++seenGoingUp);
        }
        if (level() instanceof ServerLevel server) {
            // While burning, the fire logic replaces the site refresh, so the site entry is not
            // updated.
            if (cooking >= 0) {
                cookOffTick();
                return;
            }
            // Refresh the site entry with the current stock, owner and range.
            if (tickCount % 20 == 0) {
                AirDefenceSites.get(server.getServer()).update(this, AirDefenceSites.DEPOT,
                        crates(), owner, range);
            }
        }
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public int range() {
        return range;
    }

    /** Snaps to the range step and clamps to the slider bounds. */
    public void setRange(int blocks) {
        // Example: 500 / 16 = 31.25, rounded to 31, gives 496; 10 rounds to 16 and clamps up to
        // 32; 3000 becomes 3008 and clamps down to 2560.
        range = Mth.clamp(Math.round(blocks / (float) RANGE_STEP) * RANGE_STEP, MIN_RANGE, MAX_RANGE);
        if (level() instanceof ServerLevel server) {
            // Re-register at the new range, empty containers included.
            AirDefenceSites.get(server.getServer()).update(this, AirDefenceSites.DEPOT,
                    crates(), owner, range);
        }
    }

    @Override
    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public SimpleContainer store() {
        return store;
    }

    public int crates() {
        // Counts crates across all slots, so stacks split over several slots add up.
        return store.countItem(ModItems.AMMO_CRATE.get());
    }

    /** Removes one ammo crate, starting from the last slot. */
    public void takeCrate() {
        // Does nothing if no slot holds a crate.
        for (int i = SLOTS - 1; i >= 0; i--) {
            if (store.getItem(i).is(ModItems.AMMO_CRATE.get())) {
                store.removeItem(i, 1);
                return;
            }
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // A burning container opens no menu and lets the click fall through.
        if (cooking >= 0) {
            return InteractionResult.PASS;
        }
        if (!level().isClientSide) {
            // A one-value ContainerData that ignores the index and shows the range to the menu;
            // writes go through setRange, so snapping, clamping and re-registration apply to
            // slider changes.
            ContainerData reach = new ContainerData() {
                @Override
                public int get(int index) {
                    return range;
                }

                @Override
                public void set(int index, int value) {
                    setRange(value);
                }

                @Override
                public int getCount() {
                    return 1;
                }
            };
            player.openMenu(new SimpleMenuProvider(
                    (id, inventory, p) -> new StoreMenu(id, inventory, store, reach),
                    Component.translatable("container.vallanor.depot")));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // -------- going up --------

    /** Fire size (0..1, either side) from the number of crates that went up. */
    public float goingUpSize() {
        // A negative count (not burning) clamps to 0; for example 64 crates give sqrt(64 / 256) =
        // 0.5, and 256 or more give 1.
        return (float) Math.sqrt(
                Math.min(Math.max(entityData.get(DATA_GOING_UP), 0), MOST_FELT) / (float) MOST_FELT);
    }

    /** Burn-down length: capped so a large store can't drag the fire on. */
    public int goingUpTicks() {
        // Example: 100 crates give 160 + 50 = 210 ticks; 300 crates clamp to 256 and give 160 +
        // 128 = 288.
        return COOK_TICKS + Math.min(Math.max(entityData.get(DATA_GOING_UP), 0), MOST_FELT) / 2;
    }

    public boolean cookingOff() {
        return cooking >= 0;
    }

    private void cookOff() {
        cooking = 0;
        // Crates are counted before being removed, so burning holds the whole stock.
        burning = crates();
        store.removeItemType(ModItems.AMMO_CRATE.get(), burning);
        entityData.set(DATA_GOING_UP, burning);
        // goingUpSize reads the synced value, so DATA_GOING_UP must be set first; a full store
        // gives size 1, a crater radius of 10 and a blast of power 6.
        float size = goingUpSize();
        crater(position(), 3.5 + 6.5 * size);
        // Initial blast, raised off the ground and scaled by the store.
        blast(position().add(0, 1.3, 0), 4f + 2f * size, 4f + 3f * size);
    }

    /** Clears breakable, dry blocks within a rough radius of the fire; unbreakable
     *  and very blast-resistant blocks are left alone. */
    private void crater(Vec3 at, double r) {
        BlockPos c = BlockPos.containing(at);
        // Scans a cube of side 2n + 1 around the centre; the distance test below trims it to a
        // rough ellipsoid.
        int n = Mth.ceil(r);
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-n, -n, -n), c.offset(n, n, n))) {
            double dx = p.getX() + 0.5 - at.x, dy = p.getY() + 0.5 - at.y, dz = p.getZ() + 0.5 - at.z;
            // Flattened vertically, more so below than above.
            double d = Math.sqrt(dx * dx + dz * dz + dy * dy * (dy < 0 ? 4 : 2.25));
            // With the weights above, radius r reaches r horizontally, r / 1.5 upward and r / 2
            // downward; the random 0.85 to 1.05 factor roughens the edge.
            if (d > r * (0.85 + 0.2 * random.nextDouble())) {
                continue;
            }
            BlockState s = level().getBlockState(p);
            // Skips air, any block holding fluid, unbreakable blocks (negative destroy speed) and
            // blocks with explosion resistance of 600 or more.
            if (s.isAir() || !s.getFluidState().isEmpty() || s.getDestroySpeed(level(), p) < 0
                    || s.getBlock().getExplosionResistance() >= 600) {
                continue;
            }
            // Flag 3 updates neighbours and sends the change to clients.
            level().setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private void cookOffTick() {
        cooking++;
        int felt = Math.min(burning, MOST_FELT);
        int last = goingUpTicks();
        // When the burn ends, whatever is left in the store drops as items and the entity goes.
        if (cooking >= last) {
            for (int i = 0; i < SLOTS; i++) {
                spawnAtLocation(store.removeItemNoUpdate(i));
            }
            discard();
            return;
        }
        // Falls linearly from just under 1 to near 0 over the burn.
        float fade = 1f - cooking / (float) last;
        // Secondary blasts at a random hull part, thinning out as the fire dies.
        if (random.nextFloat() < (0.015f + 0.0001f * felt) * fade) {
            HullPart<ContainerEntity> part = parts[random.nextInt(parts.length)];
            float power = 1f + 1.5f * random.nextFloat();
            blast(part.position().add(0, 0.8, 0), power, power);
        }
    }

    private void blast(Vec3 c, float power, float seen) {
        // The explosion uses a silent sound; the audible bang goes out through the distant-sound
        // packet, whose loudness comes from seen rather than power.
        level().explode(this, null, new WarheadBlast(1f), c.x, c.y, c.z, power, true,
                Level.ExplosionInteraction.TNT, ModParticles.FLASH.get(), ModParticles.FLASH.get(),
                ModSounds.SILENT);
        // The casts hold because blast runs only from cookOff and cookOffTick, and both are
        // reached only on the server.
        BlastWave.blast((ServerLevel) level(), c, power);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z,
                DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.blast(c.x, c.y, c.z, seen, true));
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (!level().isClientSide) {
            // Only server-side instances join the set.
            LOADED.add(this);
        }
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        LOADED.remove(this);
        // Destroyed, not unloaded: drop the site entry.
        if (getRemovalReason() != null && getRemovalReason().shouldDestroy()
                && level() instanceof ServerLevel server) {
            AirDefenceSites.get(server.getServer()).remove(getUUID());
        }
    }

    // -------- parts + multipart plumbing --------

    private void placeParts() {
        // Lay the parts out along the hull according to its yaw.
        double a = Math.toRadians(90 - getYRot());
        double c = Math.cos(a), s = Math.sin(a);
        for (int i = 0; i < parts.length; i++) {
            // Example: at yaw 0 the angle is 90 degrees, so the parts sit along z at offsets
            // +1.8125, 0 and -1.8125; at yaw 90 they run along x.
            Vec3 p = new Vec3(getX() + ALONG[i] * c, getY(), getZ() - ALONG[i] * s);
            // Records the previous position before moving, so part movement can be interpolated.
            parts[i].setOldPosAndRot();
            parts[i].setPos(p.x, p.y, p.z);
        }
    }

    @Override
    public boolean hasRoom() {
        // Places the parts first, so the check works before the first tick has positioned them.
        placeParts();
        for (HullPart<ContainerEntity> part : parts) {
            // Raising each box by 0.5 and shrinking it slightly keeps the ground beneath and faces
            // it merely touches from counting as collisions.
            if (!level().noCollision(part.getBoundingBox().move(0, 0.5, 0).deflate(0.01))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        // Guards against calls made before the constructor has filled the array.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                // Gives the parts id + 1 to id + 3, the block reserved in the constructor.
                parts[i].setId(id + i + 1);
            }
        }
    }

    // -------- whole-machine interface --------

    @Override
    public void packUp() {
        // Cannot be packed while burning; otherwise the store, the container item and any fitted
        // net all drop as items.
        if (cooking >= 0) {
            return;
        }
        for (int i = 0; i < SLOTS; i++) {
            spawnAtLocation(store.removeItemNoUpdate(i));
        }
        spawnAtLocation(new ItemStack(ModItems.CONTAINER_CAMO.get()));
        if (netted()) {
            spawnAtLocation(new ItemStack(ModItems.CAMO_NET.get()));
        }
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // An empty container ignores all damage, so only a stocked one can cook off.
        if (level().isClientSide || cooking >= 0 || isRemoved() || crates() <= 0) {
            return false;
        }
        boolean blast = source.is(DamageTypeTags.IS_EXPLOSION);
        if (!blast && !source.is(DamageTypeTags.IS_FIRE) && !source.is(DamageTypeTags.IS_PROJECTILE)) {
            return false;
        }
        damage += amount;
        // A heavy explosive hit sets it off at once; otherwise it goes once the
        // damage adds up.
        if ((blast && amount >= SETS_OFF) || damage >= HEALTH) {
            cookOff();
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(ModItems.CONTAINER_CAMO.get());
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the culling box so the whole hull stays drawn.
        return getBoundingBox().inflate(3.53125, 2, 3.53125);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Draws out to 768 blocks, scaled by the view-scale setting.
        double r = 768 * getViewScale();
        return distance < r * r;
    }

    // -------- persistence + animation --------

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_NET, tag.getBoolean("CamoNet"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        // A saved range is clamped but not snapped to the step; a missing one falls back to the
        // default.
        range = tag.contains("Range") ? Mth.clamp(tag.getInt("Range"), MIN_RANGE, MAX_RANGE) : SUPPLY_RANGE;
        // Cleared first so slots missing from the saved list end up empty rather than keeping old
        // contents.
        store.clearContent();
        store.fromTag(tag.getList("Store", Tag.TAG_COMPOUND), registryAccess());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("CamoNet", netted());
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        tag.putInt("Range", range);
        tag.put("Store", store.createTag(registryAccess()));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Drives the camo-net animation under the container_camo controller name.
        controllers.add(CamoNet.controller(this, "container_camo"));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
