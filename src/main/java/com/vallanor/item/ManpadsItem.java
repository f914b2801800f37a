package com.vallanor.item;

import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.ManpadsMissileEntity;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.registry.ModSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Переносной ЗРК (Игла / Stinger): оператор удерживает тепловую цель
 * в конусе ГСН, пока не накопится захват, затем пускает ракету
 * «выстрелил и забыл».
 */
public class ManpadsItem extends Item implements GeoItem {

    public static final int LOCK_TICKS = 40;     // 2 с удержания до захвата
    public static final int GRACE_TICKS = 6;     // терпеть обрыв контакта столько
    private static final double MIN_RANGE = 10.0;
    private static final int COOLDOWN = 30;

    /**
     * Вариант комплекса: модель и анимации, ракета, дальность и конус
     * захвата, анимация готовности, точка прицела и наклон.
     */
    public enum Kind {
        IGLA("igla", ManpadsMissileEntity.Kind.IGLA, 1000, 4, "covers_open",
                new Vec3(-1.6, 18.4, 25.0), 3.5f),
        STINGER("stinger", ManpadsMissileEntity.Kind.STINGER, 1000, 4, "antenna_out",
                new Vec3(-4.4, 11.6, 15.4), 0f);

        public final String model;                   // имя модели, анимаций и подсказки
        public final ManpadsMissileEntity.Kind missile; // тип ракеты
        public final double range;                   // дальность захвата, блоки
        public final float cone;                     // конус ГСН, градусы
        public final String ready;                   // анимация готовности
        public final Vec3 sight;                      // точка прицела в модели
        public final float tilt;
        Kind(String model, ManpadsMissileEntity.Kind missile, double range,
             float cone, String ready, Vec3 sight, float tilt) {
            this.model = model; this.missile = missile;
            this.range = range; this.cone = cone;
            this.ready = ready; this.sight = sight; this.tilt = tilt;
        }
    }

    /**
     * Состояние тепловой ГСН: цель, сколько тиков она ведётся и сколько
     * тиков потеряна. Обрыв контакта до {@link #GRACE_TICKS} тиков
     * прогресс не сбрасывает.
     */
    public record Seeker(int target, int ticks, int lost) {
        public static final Seeker NONE = new Seeker(-1, 0, 0);
        /** Захват набран. */
        public boolean locked() { return target >= 0 && ticks >= LOCK_TICKS; }
        /** Один тик слежения: вести цель дальше, терпеть обрыв или взять новую. */
        public Seeker next(@Nullable Entity seen) {
            if (seen != null && seen.getId() == target) return new Seeker(target, ticks + 1, 0);
            if (target < 0 || lost >= GRACE_TICKS)
                return seen == null ? NONE : new Seeker(seen.getId(), 1, 0);
            return new Seeker(target, ticks, lost + 1);
        }
    }

    private static final Map<UUID, Seeker> AIMING = new HashMap<>();

    /** Вариант комплекса. */
    public final Kind kind;
    private final Supplier<EntityType<ManpadsMissileEntity>> missile;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ManpadsItem(Kind kind, Supplier<EntityType<ManpadsMissileEntity>> missile,
                       Properties properties) {
        super(properties);
        this.kind = kind;
        this.missile = missile;
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    /** Использование ничего не делает: прицеливание идёт через {@link #aim}. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    @Nullable
    public static ManpadsItem held(Player player) {
        return player.getMainHandItem().getItem() instanceof ManpadsItem m ? m : null;
    }

    /** Начать прицеливание (с анимацией готовности) или прекратить его. */
    public static void aim(Player player, boolean on) {
        ManpadsItem man = held(player);
        if (on && man != null && !player.getCooldowns().isOnCooldown(man)) {
            if (AIMING.putIfAbsent(player.getUUID(), Seeker.NONE) == null
                    && player.level() instanceof ServerLevel sl) {
                man.triggerAnim(player, GeoItem.getOrAssignId(player.getMainHandItem(), sl), "main", "ready");
            }
        } else {
            AIMING.remove(player.getUUID());
        }
    }

    /** Тик прицеливания: обновить захват или сбросить его, если комплекс не в руке. */
    public static void aimTick(Player player) {
        Seeker was = AIMING.get(player.getUUID());
        if (was == null) return;
        ManpadsItem man = held(player);
        if (man == null || !player.isAlive()) { AIMING.remove(player.getUUID()); return; }
        AIMING.put(player.getUUID(), was.next(
                seek(player.level(), player, man.kind, targets(player.level()))));
    }

    /** Возможные цели: боеприпасы в воздухе и Су-24М с тепловой сигнатурой в этом мире. */
    private static List<Entity> targets(Level level) {
        List<Entity> all = new ArrayList<>(GuidedMunition.airborne(level));
        for (Su24mEntity s : List.copyOf(Su24mEntity.LOADED)) {
            if (s.level() == level && s.heatTarget()) all.add(s);
        }
        return all;
    }

    /** Текущий захват игрока или null. */
    @Nullable
    public static Seeker seeker(Player player) {
        return AIMING.get(player.getUUID());
    }

    /**
     * Пуск: сервер проверяет захват (с небольшим запасом до LOCK_TICKS)
     * и ищет цель среди возможных; без захвата игрок получает сообщение.
     * @return ушла ли ракета
     */
    public static boolean fire(Player player) {
        ManpadsItem man = held(player);
        Seeker want = AIMING.get(player.getUUID());
        if (man == null || want == null || !(player.level() instanceof ServerLevel sl)
                || player.getCooldowns().isOnCooldown(man)) return false;
        Entity target = null;
        if (want.target() >= 0 && want.ticks() >= LOCK_TICKS - 5) {
            for (Entity m : targets(sl)) if (m.getId() == want.target()) target = m;
        }
        if (target == null) {
            player.displayClientMessage(Component.translatable(
                    "message.vallanor.manpads.no_lock").withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        ManpadsMissileEntity sam = man.missile.get().create(sl);
        if (sam == null) return false;
        ItemStack stack = player.getMainHandItem();
        Vec3 look = player.getLookAngle();
        Vec3 spawn = player.getEyePosition().add(look.scale(1.2)).add(0, -0.1, 0);
        sam.fire(spawn, look, target);
        sam.setShooter(player);
        sl.addFreshEntity(sam);
        sl.playSound(null, spawn.x, spawn.y, spawn.z, ModSounds.STRELA_LAUNCH.get(),
                SoundSource.PLAYERS, 1.4f, 1.25f);
        // анимация пуска, затем перезарядки
        man.triggerAnim(player, GeoItem.getOrAssignId(stack, sl), "main", "fire");
        player.getCooldowns().addCooldown(man, COOLDOWN);
        AIMING.remove(player.getUUID()); // после пуска захват сбрасывается
        stack.consume(1, player);
        return true;
    }

    /** Цель ближе всех к оси взгляда в конусе ГСН, в пределах дальности и в прямой видимости. */
    @Nullable
    public static Entity seek(Level level, Player player, Kind kind, Iterable<? extends Entity> candidates) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        double best = Math.cos(kind.cone * Mth.DEG_TO_RAD);
        Entity found = null;
        for (Entity m : candidates) {
            // не летящий боеприпас и Су-24М без тепловой сигнатуры ГСН не видит
            boolean ok = m instanceof GuidedMunition gm ? gm.isFlying()
                    : !(m instanceof Su24mEntity s) || s.heatTarget();
            if (!ok) continue;
            // у Су-24М — тепловая точка, у прочих — центр хитбокса
            Vec3 at = m instanceof Su24mEntity s ? s.heat() : m.getBoundingBox().getCenter();
            Vec3 to = at.subtract(eye);
            double dist = to.length();
            if (dist < MIN_RANGE || dist > kind.range) continue;
            double cos = to.dot(look) / dist;
            if (cos > best && level.clip(new ClipContext(eye, at,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS) {
                best = cos;
                found = m;
            }
        }
        return found;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        for (String line : Component.translatable("tooltip.vallanor." + kind.model).getString().split("\n")) {
            tooltip.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 2, state -> PlayState.STOP)
                // готовность: анимация остаётся на последнем кадре
                .triggerableAnim("ready", RawAnimation.begin().thenPlayAndHold("animation." + kind.model + "." + kind.ready))
                // пуск, затем перезарядка
                .triggerableAnim("fire", RawAnimation.begin()
                        .thenPlay("animation." + kind.model + ".fire")
                        .thenPlay("animation." + kind.model + ".reload"))
                .setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
