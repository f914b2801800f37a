package com.vallanor.entity;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Контракт артиллерии. Система огня обращается к орудиям
 * только через этот интерфейс.
 */
public interface Artillery {

    /** Загруженные орудия; ссылки слабые, чтобы не держать выгруженные сущности. */
    Set<Artillery> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    byte siteKind();

    @Nullable
    UUID owner();

    /** Имя комплекса для панели. */
    String panelName();

    /** Ближе не достаёт. */
    double minRange();

    /** Дальше не стреляет. */
    double maxRange();

    /** Рассеивание залпа в блоках для заданной дальности. */
    double[] spread(double range);

    /** Пятно разброса: по дальности и по направлению. */
    static double[] patch(double far, double rangeError, double deflectionError) {
        // Each width is PATCH probable errors. For example, far 200 and error 0.01 give 5 * (2 +
        // 2) = 20 blocks.
        return new double[]{PATCH * (rangeError * far + LEAST_ERROR), PATCH * (deflectionError * far + LEAST_ERROR)};
    }

    /**
     * Точка падения: нормальный разброс (в пределах ±4) по дальности и по
     * направлению относительно оси стрельбы, со сдвигами в срединных отклонениях.
     */
    static Vec3 fall(RandomSource random, Vec3 from, Vec3 aim,
                     double rangeError, double deflectionError, double offsetAlong, double offsetAcross) {
        double far = Math.hypot(aim.x - from.x, aim.z - from.z);
        // Coincident horizontal points would divide by zero, so the firing axis falls back to +z.
        double lx = far < 0.001 ? 0 : (aim.x - from.x) / far;
        double lz = far < 0.001 ? 1 : (aim.z - from.z) / far;
        // PROBABLE is the ratio of probable to standard deviation of a normal distribution, so
        // this turns a probable error into a standard deviation. The offset is added before
        // scaling and is scaled with the sample. Example: rangeError 0.01 at far 200 gives
        // probable error 4 blocks and standard deviation about 5.93 blocks.
        double along = (offsetAlong + Mth.clamp(random.nextGaussian(), -4, 4))
                * (rangeError * far + LEAST_ERROR) / PROBABLE;
        double across = (offsetAcross + Mth.clamp(random.nextGaussian(), -4, 4))
                * (deflectionError * far + LEAST_ERROR) / PROBABLE;
        // Across is measured along (-lz, lx), perpendicular to the firing axis in the horizontal
        // plane.
        return aim.add(lx * along - lz * across, 0, lz * along + lx * across);
    }

    /** Радиусы площадных целей в блоках. */
    static final int[] AREAS = {25, 50, 75, 100, 150, 200, 300};
    /** Индекс радиуса по умолчанию в AREAS. */
    static final int DEFAULT_AREA_STEP = 3;

    /** Наибольший радиус площадной цели. */
    static final int MAX_AREA = 300;

    /** Случайная точка, равномерно распределённая в круге радиуса area вокруг цели. */
    static Vec3 inArea(RandomSource random, Vec3 aim, double area) {
        // The square root makes points uniform over the area; without it they would crowd toward
        // the centre.
        double r = area * Math.sqrt(random.nextDouble());
        double a = random.nextDouble() * Math.PI * 2;
        return aim.add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    static final int RANGING = 0;
    /** Промах первого выстрела по новой цели. */
    static final double FIRST_MISS = 40;
    /** Доля промаха, остающаяся после каждой поправки. */
    static final double ADJUST = 0.4;
    /** Случайная ошибка каждой поправки. */
    static final double CORRECTION_ERROR = 1.5;

    /** Смещение прицела, дальше которого цель считается новой. */
    static final double SAME_TARGET = 50;

    /** Пристрелка: первый выстрел по новой цели с промахом, дальше промах сокращается с каждой поправкой. */
    static final class Ranging {
        @Nullable
        private Vec3 target;
        private double missX, missZ;

        public void aimAt(Vec3 at, RandomSource random) {
            // Moves under SAME_TARGET keep the shrinking miss. Because target is always updated, a
            // chain of small moves never resets it.
            if (target == null || Math.hypot(at.x - target.x, at.z - target.z) > SAME_TARGET) {
                double a = random.nextDouble() * Math.PI * 2;
                // The first miss is between 20 and 40 blocks.
                double r = FIRST_MISS * (0.5 + 0.5 * random.nextDouble());
                missX = Math.cos(a) * r;
                missZ = Math.sin(a) * r;
            }
            target = at;
        }

        /** Точка следующего выстрела; после него промах уменьшается. */
        public Vec3 next(Vec3 aim, RandomSource random) {
            // This shot uses the current miss, and only later shots get the correction.
            Vec3 at = aim.add(missX, 0, missZ);
            // The miss shrinks 40 to 16 to 6.4, then levels off near noise of about 1.6 blocks.
            missX = missX * ADJUST + random.nextGaussian() * CORRECTION_ERROR;
            missZ = missZ * ADJUST + random.nextGaussian() * CORRECTION_ERROR;
            return at;
        }

    }

    static final double PROBABLE = 0.6745;
    static final double LEAST_ERROR = 2;

    static final double MISSION_ERROR = 0.6;
    static final double PATCH = 5;

    /** Время полёта до цели на заданной дальности. */
    double flightSeconds(double range);

    /** Готовых выстрелов. */
    int rounds();

    int capacity();

    /** Заряжен ли слот. */
    boolean loaded(int slot);

    /** Столбцов в сетке слотов. */
    int slotColumns();

    /** Наибольший залп по одному приказу. */
    int maxSalvo();

    /** Ключ текущего боеприпаса или null. */
    @Nullable
    String ammoKey();

    /** Идёт ли заряжание. */
    boolean loading();

    /** Ключ текущего положения комплекса для надписи. */
    String stanceKey();

    /** В походном ли положении. */
    boolean stowed();

    /** Приказ на огонь: цель, число выстрелов и радиус площади. */
    boolean order(Player command, @Nullable BlockPos target, int rounds, int area);

    boolean isWreck();

}
