// Stand-in for Minecraft's Player.
package net.minecraft.world.entity.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player extends LivingEntity {
    private static final int KEPT_MESSAGES = 50;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    private final Deque<Component> messages = new ArrayDeque<>();
    /**
     * Null while no menu is open; Minecraft's player falls back to its own inventory menu instead
     * and never holds null.
     */
    public AbstractContainerMenu containerMenu;
    /** Host-internal: the title of the menu open (the client start opens its screen with it). */
    public Component containerTitle = Component.empty();
    private int containerCounter;
    public float oBob, bob;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        yHeadRot = yRot;
        yBodyRot = yRot;
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public void onUpdateAbilities() { }

    /** Whether this is the player on this machine (the client's own, or a game test's mock player). */
    public boolean isLocalPlayer() { return false; }

    /**
     * Fixed false; in Minecraft each player subclass decides by its game mode.
     */
    @Override
    public boolean isSpectator() { return false; }

    public boolean isCreative() { return abilities.instabuild; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public String getScoreboardName() { return gameProfile.getName(); }

    // ---- messages ----

    @Override
    public void sendSystemMessage(Component message) { keep(message); }

    public void displayClientMessage(Component message, boolean actionBar) { keep(message); }

    /**
     * Keeps the newest 50 messages in memory, dropping the oldest, instead of sending them to a
     * client; lastMessages copies them under the same lock.
     */
    private void keep(Component message) {
        synchronized (messages) {
            messages.addLast(message);
            while (messages.size() > KEPT_MESSAGES) messages.removeFirst();
        }
    }

    /** Host: the last messages sent to this player, oldest first. */
    public List<Component> lastMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    @Override
    public SoundSource getSoundSource() { return SoundSource.PLAYERS; }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    // ---- hands ----

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand[0];
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items[inventory.selected] = stack;
        else inventory.offhand[0] = stack;
    }

    /**
     * throwRandomly is ignored, so the item always flies along the look direction; Minecraft
     * throws it in a random direction when it is true.
     */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty() || level().isClientSide) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        Vec3 look = getLookAngle();
        item.setDeltaMovement(look.x * 0.3, look.y * 0.3 + 0.1, look.z * 0.3);
        level().addFreshEntity(item);
        return item;
    }

    // ---- menus ----

    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        containerTitle = provider.getDisplayName();
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    // ---- life ----

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    @Override
    protected void tickDeath() {
        deathTime++;
    }

    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (containerMenu != null && !containerMenu.stillValid(this)) closeContainer();
    }

    /** Players move as their client says, not by the server's physics. */
    @Override
    public void aiStep() { }

    @Override
    public void removeVehicle() {
        super.removeVehicle();
        boardingCooldown = 0;
    }

    @Override
    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return new Vec3(0.0, 0.6, 0.0); }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the selected slot is saved; inventory contents and abilities, which Minecraft
        // stores, are not kept.
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
