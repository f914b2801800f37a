package com.vallanor.entity;

import com.vallanor.mission.Squads;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Контракт зенитного комплекса. Ракетные и ствольные установки видны
 * остальному коду только через этот интерфейс, а по каким целям стрелять,
 * решают правила стрельбы самого комплекса.
 */
public interface AirDefence extends Packable {
    byte STRELA = 0;
    byte GEPARD = 1;
    byte SKYNEX = 2;
    byte DERIVATSIYA = 3;
    byte TOR = 4;
    byte ROLAND = 5;
    byte PANTSIR = 6;
    byte SHILKA = 7;
    byte TUNGUSKA = 8;
    byte AVENGER = 9;
    byte BUK = 17;
    byte BUK_M3 = 18;

    static boolean gun(byte kind) {
        return switch (kind) {
            case STRELA, TOR, ROLAND,
                    AVENGER, BUK,
                    BUK_M3 -> false;
            default -> true;
        };
    }

    /** Строка правил комплекса: ракетные делят строку со Стрелой, Шилка – с Гепардом. */
    static byte rulesRow(byte kind) {
        return switch (kind) {
            case TOR, ROLAND, PANTSIR,
                    TUNGUSKA, AVENGER,
                    BUK, BUK_M3 ->
                    STRELA;
            case SHILKA -> GEPARD;
            default -> kind;
        };
    }

    /** Дальность поражения в блоках. */
    static double engageRange(byte kind) {
        return switch (kind) {
            case TOR, ROLAND -> 1400;
            case PANTSIR -> 1600;
            case TUNGUSKA -> 1200;
            case BUK -> 3500;
            case AVENGER -> 900;
            case BUK_M3 -> 7000;
            case STRELA,
                    DERIVATSIYA -> 1000;
            default -> 800;
        };
    }

    static int maxAmmo(byte kind) {
        return switch (kind) {
            case STRELA -> 4;
            case DERIVATSIYA -> 148;
            case SKYNEX -> 252;
            case ROLAND -> 2;
            case AVENGER -> 8;
            case TOR -> 8;
            case PANTSIR -> 500;
            case TUNGUSKA -> 1000;
            case SHILKA -> 1000;
            case BUK -> 4;
            case BUK_M3 -> 6;
            default -> 640;
        };
    }

    static String nameKey(byte kind) {
        return switch (kind) {
            case GEPARD -> "gui.vallanor.map.site.gepard";
            case SKYNEX -> "gui.vallanor.map.site.skynex";
            case DERIVATSIYA -> "gui.vallanor.map.site.derivatsiya";
            case TOR -> "gui.vallanor.map.site.tor";
            case ROLAND -> "gui.vallanor.map.site.roland";
            case PANTSIR -> "gui.vallanor.map.site.pantsir";
            case SHILKA -> "gui.vallanor.map.site.shilka";
            case TUNGUSKA -> "gui.vallanor.map.site.tunguska";
            case AVENGER -> "gui.vallanor.map.site.avenger";
            case BUK -> "gui.vallanor.map.site.buk";
            case BUK_M3 -> "gui.vallanor.map.site.buk_m3";
            default -> "gui.vallanor.map.site";
        };
    }

    /** Загруженные комплексы; ссылки слабые, чтобы не держать выгруженные сущности. */
    Set<AirDefence> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    default Entity entity() {
        return (Entity) this;
    }

    /** Вид комплекса – одна из констант выше. */
    byte siteKind();

    /** Режим огня комплекса. */
    Strela10Entity.Mode mode();

    void setMode(Strela10Entity.Mode mode);

    /** Боеготовых ракет или снарядов. */
    int ammo();

    int maxAmmo();

    /** Запас в укладке. */
    int reserve();

    /** Укладка вмещает два боекомплекта. */
    default int maxReserve() {
        return maxAmmo() * 2;
    }

    /** Дополнить запас; вернёт, сколько ушло. */
    int resupply(int rounds);

    /** Задать запас напрямую. */
    void setReserve(int rounds);

    /** На сколько выстрелов расчёт получает с одного ящика. */
    static int crateRounds(byte kind) {
        return switch (kind) {
            case STRELA, ROLAND, TOR, AVENGER -> 1;
            case BUK, BUK_M3 -> 1;
            case PANTSIR -> 125;
            case SHILKA -> 250;
            case TUNGUSKA -> 250;
            case DERIVATSIYA -> 37;
            case SKYNEX -> 63;
            default -> 160;
        };
    }

    /** Куда обращён комплекс. */
    float bearing();

    @Nullable
    UUID owner();

    /** Оператор комплекса, если он есть. */
    @Nullable
    Player operator();

    @Override
    void packUp();

    /** Нажатие спуска оператором. */
    void trigger(Player player, boolean fire);

    /** Дальность поражения комплекса. */
    double reach();

    /** Цель, которую комплекс ведёт сейчас. */
    @Nullable
    GuidedMunition currentTarget();

    /** Целеуказание по id. */
    void designate(int id);

    /** Id указанной цели. */
    int designated();

    /** Правила огня. */
    FireRules rules();

    void setRules(FireRules rules);

    /** Не стрелять, если цель дальше доли дальности, заданной экономией правил. */
    default boolean holdFire(double distance) {
        FireRules.Economy e = rules().economy();
        return distance > reach() * (gun(siteKind()) ? e.gunReach : e.missileReach);
    }

    /** Нужна ли цель комплексу: правила её разрешают и комплекс её заметил. */
    static boolean wanted(AirDefence self, GuidedMunition m) {
        if (!self.rules().engages(self.siteKind(), m) || !m.noticedBy(self.entity())) return false;
        if (!self.rules().economy().oneEach) return true;
        // одна цель на комплекс: среди комплексов того же владельца её берёт тот, у кого меньше id
        Entity me = self.entity();
        for (AirDefence other : List.copyOf(LOADED)) {
            Entity e = other.entity();
            if (other == self || e.isRemoved() || e.level() != me.level() || e.getId() >= me.getId()
                    || !Objects.equals(other.owner(), self.owner()) || other.currentTarget() != m) continue;
            return false;
        }
        return true;
    }

    /** Быстрая ли цель: реактивная, крылатая ракета или скорость больше 2 блоков за тик. */
    static boolean fast(GuidedMunition m) {
        return m.jetEngine() || m instanceof BanderolEntity
                || m instanceof StormShadowEntity || m instanceof TaurusEntity
                || m.getDeltaMovement().length() > 2.0;
    }

    /** Летит ли ещё ракета с этим id и не падает ли она. */
    static boolean standing(Level level, int id) {
        return id >= 0 && level.getEntity(id) instanceof GuidedMunition m
                && m.isFlying() && m.getState() != GuidedMunition.State.FALLING;
    }

    /**
     * Ракета, на которую комплексу указали цель, – если она ещё летит,
     * в пределах дальности и видна; иначе null.
     */
    @Nullable
    static GuidedMunition ordered(Entity site, int id, Vec3 eye, double range, Predicate<GuidedMunition> sees) {
        return standing(site.level(), id) && site.level().getEntity(id) instanceof GuidedMunition m
                && m.getBoundingBox().getCenter().distanceTo(eye) <= range
                && sees.test(m)
                ? m : null;
    }

    /** Берёт ли комплекс эту цель; по умолчанию любую. */
    default boolean takes(Entity target) {
        return true;
    }

    /** Высота цели над землёй; без загруженного чанка – над дном мира. */
    static double heightOverGround(Entity target) {
        BlockPos at = target.blockPosition();
        return target.level().hasChunkAt(at)
                ? target.getY() - target.level().getHeight(Heightmap.Types.MOTION_BLOCKING, at.getX(), at.getZ())
                : target.getY() - target.level().getMinBuildHeight();
    }

    /**
     * Своя ли ракета: её запустил владелец комплекса, его оператор
     * или их союзник по отряду.
     */
    static boolean ours(AirDefence site, GuidedMunition m) {
        UUID by = m.ownerId();
        if (by == null) return false;
        Player at = site.operator();
        if (by.equals(site.owner()) || at != null && by.equals(at.getUUID())) return true;
        MinecraftServer server = site.entity().level().getServer();
        return Squads.allied(server, by, site.owner())
                || at != null && Squads.allied(server, by, at.getUUID());
    }
}
