package com.vallanor.entity;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.util.Mth;

/**
 * Which munitions the air defences fire at, and how sparingly.
 *
 * @param engage  the global matrix: one bit per model, {@code MODELS} bits a vehicle row
 * @param economy what shots may cost: how long a burst, how long between
 *                bursts, and how many are fired on one missile
 * @param own     per-kind rows in {@link #KINDS} order; bit 62 marks a row as set
 *                and the low {@code MODELS} bits are its models. A zero row
 *                follows the global matrix
 */
public record FireRules(long engage, Economy economy, long[] own) {

    /** Rows in the global matrix. */
    public static final int VEHICLES = 4;
    /** How many munition models there are for a defence to take. */
    public static final int MODELS = MunitionTypes.values().length;
    /** Every model's bit set in every row. */
    public static final long EVERY = (1L << VEHICLES * MODELS) - 1;

    /** The defence kinds that can hold a row of their own, in row order. */
    public static final byte[] KINDS = {AirDefence.STRELA, AirDefence.TOR, AirDefence.ROLAND,
            AirDefence.AVENGER, AirDefence.BUK, AirDefence.BUK_M3, AirDefence.PANTSIR, AirDefence.TUNGUSKA,
            AirDefence.GEPARD, AirDefence.SHILKA, AirDefence.SKYNEX, AirDefence.DERIVATSIYA};

    public FireRules {
        // A null array becomes all-zero rows, so every kind follows the global matrix. Any other
        // array is copied and cut or zero-padded to KINDS.length, so indexing by a kind's row
        // never goes out of bounds and callers cannot change the record's rows afterwards.
        own = own == null ? new long[KINDS.length] : Arrays.copyOf(own, KINDS.length);
    }

    public FireRules(long engage, Economy economy) {
        this(engage, economy, null);
    }

    /** Engages everything, without economy. */
    public static final FireRules DEFAULT = new FireRules(EVERY, Economy.OFF);

    /**
     * A model's bit in a vehicle's row of the global matrix. The row comes
     * from {@link AirDefence#rulesRow} and is clamped to the matrix.
     */
    private static long bit(byte vehicle, MunitionTypes type) {
        // Rows are MODELS bits wide. With row 2 and ordinal 3, the bit is 2 * MODELS + 3. Kinds
        // whose row falls outside the matrix share row 0 or row 3.
        return 1L << net.minecraft.util.Mth.clamp(AirDefence.rulesRow(vehicle), 0, VEHICLES - 1) * MODELS + type.ordinal();
    }

    /**
     * Each model of the category's bit, laid into vehicle's row.
     */
    private static long bits(byte vehicle, Category category) {
        long bits = 0;
        for (MunitionTypes t : category.types) {
            bits |= bit(vehicle, t);
        }
        return bits;
    }

    /**
     * Whether a kind can engage a model at all: kinds 17 and 18 never take
     * the Hornet or the Lancet.
     */
    public static boolean possible(byte kind, MunitionTypes type) {
        return (kind != AirDefence.BUK && kind != AirDefence.BUK_M3)
                || (type != MunitionTypes.HORNET && type != MunitionTypes.LANCET);
    }

    /** The models row {@code k} can engage at all, as a bit mask. */
    public static int possibleMask(int k) {
        int mask = 0;
        for (MunitionTypes t : MunitionTypes.values()) {
            if (possible(KINDS[k], t)) {
                mask |= 1 << t.ordinal();
            }
        }
        return mask;
    }

    public boolean engages(byte vehicle, MunitionTypes type) {
        if (!possible(vehicle, type)) {
            return false;
        }
        // A row of its own wins; an untouched row reads off the global matrix.
        int k = kindIndex(vehicle);
        // The OWN bit keeps a row that engages nothing nonzero, so an explicit "none" still wins
        // over the global matrix.
        if (k >= 0 && own[k] != 0) {
            return (own[k] >> type.ordinal() & 1L) != 0;
        }
        return (engage & bit(vehicle, type)) != 0;
    }

    public boolean engages(byte vehicle, GuidedMunition m) {
        return engages(vehicle, MunitionTypes.of(m));
    }

    public boolean engages(byte vehicle, Category category) {
        long bits = bits(vehicle, category);
        // Reads only the global matrix and ignores rows of their own and possible(). Every bit of
        // the category must be set.
        return (engage & bits) == bits;
    }

    /** Whether any defence kind engages the munition. */
    public boolean anyEngages(GuidedMunition m) {
        for (byte kind : KINDS) {
            if (engages(kind, m)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every row of the global matrix takes the model. */
    public boolean engages(MunitionTypes type) {
        for (byte v = 0; v < VEHICLES; v++) {
            // only the global matrix, not the rows of their own
            if ((engage & bit(v, type)) == 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether every row of the global matrix takes the whole category. */
    public boolean engages(Category category) {
        for (byte v = 0; v < VEHICLES; v++) {
            if (!engages(v, category)) {
                return false;
            }
        }
        return true;
    }

    /** Flips a category in one vehicle's row of the global matrix. */
    public FireRules toggled(byte vehicle, Category category) {
        long bits = bits(vehicle, category);
        // A partly set category counts as off, so toggling it sets the whole category rather than
        // clearing it.
        return new FireRules(engages(vehicle, category) ? engage & ~bits : engage | bits, economy, own);
    }

    /** Flips a category across all rows of the global matrix. */
    public FireRules toggled(Category category) {
        long bits = 0;
        for (byte v = 0; v < VEHICLES; v++) {
            bits |= bits(v, category);
        }
        // Unless every row holds the whole category, this sets it in all rows.
        return new FireRules(engages(category) ? engage & ~bits : engage | bits, economy, own);
    }

    public FireRules toggled(MunitionTypes type) {
        long bits = 0;
        for (byte v = 0; v < VEHICLES; v++) {
            bits |= bit(v, type);
        }
        return new FireRules(engages(type) ? engage & ~bits : engage | bits, economy, own);
    }

    public FireRules withEconomy(Economy economy) {
        return new FireRules(engage, economy, own);
    }

    public enum Economy {

        OFF(1, 1, 1, 1, 1, false),
        MEDIUM(0.8, 0.9, 0.6, 1.5, 1.5, true),
        STRICT(0.6, 0.8, 0.4, 2.2, 2.0, true);

        /** Share of the usual gun reach. */
        public final double gunReach;

        /** Share of the usual missile reach. */
        public final double missileReach;

        private final double burst;
        private final double pause;
        private final double shot;

        /** One engagement per target. */
        public final boolean oneEach;

        Economy(double gunReach, double missileReach, double burst, double pause, double shot, boolean oneEach) {
            this.gunReach = gunReach;
            this.missileReach = missileReach;
            this.burst = burst;
            this.pause = pause;
            this.shot = shot;
            this.oneEach = oneEach;
        }

        /** The scaled burst length. Never below one. */
        public int burst(int usual) {
            return Math.max(1, (int) Math.round(usual * burst));
        }

        /** The scaled pause between bursts. */
        public int pause(int usual) {
            // Unlike burst(), this may round down to zero.
            return (int) Math.round(usual * pause);
        }

        /** The scaled shot value. */
        public int shot(int usual) {
            return (int) Math.round(usual * shot);
        }

        /**
         * The share of fire saved against the unscaled burst and pause.
         */
        public double saving(int burst, int pause) {
            // For MEDIUM with burst 5 and pause 10: usual = 5/15, now = 3/(3+15), saving = 0.5. A
            // burst and pause that are both zero give NaN.
            double usual = (double) burst / (burst + pause);
            double now = (double) burst(burst) / (burst(burst) + pause(pause));
            return 1 - now / usual;
        }

        public double shotFactor() {
            return shot;
        }

        public double burstShare() {
            return burst;
        }

        public double pauseFactor() {
            return pause;
        }

    }

    public enum Category {

        STRIKE(MunitionTypes.GERAN2, MunitionTypes.GERAN4, MunitionTypes.FP2, MunitionTypes.HORNET,
                MunitionTypes.LANCET),
        JET(MunitionTypes.GERAN5),
        CRUISE(MunitionTypes.BANDEROL, MunitionTypes.STORM_SHADOW, MunitionTypes.TAURUS, MunitionTypes.FP5),
        RECON(MunitionTypes.ORION, MunitionTypes.MQ9);

        public final MunitionTypes[] types;

        Category(MunitionTypes... types) {
            this.types = types;
        }

        /** The category a model is listed under; {@link #STRIKE} when none lists it. */
        public static Category of(MunitionTypes type) {
            for (Category c : values()) {
                for (MunitionTypes t : c.types) {
                    if (t == type) {
                        return c;
                    }
                }
            }
            // An unlisted model falls back to STRIKE, so toggling STRIKE leaves its bit untouched.
            return STRIKE;
        }
    }

    /**
     * The index of a kind in {@link #KINDS}, or -1 if it has no row.
     */
    public static int kindIndex(byte kind) {
        for (int k = 0; k < KINDS.length; k++) {
            if (KINDS[k] == kind) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Whether row {@code k} has a setting of its own. An untouched row is not
     * a row of zeroes, it follows the global matrix.
     */
    public boolean ownRow(int k) {
        // Out-of-range indexes count as untouched rows.
        return k >= 0 && k < own.length && own[k] != 0L;
    }

    /**
     * The models row {@code k} engages, limited to what its kind can fire.
     */
    public int rowMask(int k) {
        if (ownRow(k)) {
            // MODEL_BITS strips the OWN marker before the row is narrowed to what the kind can
            // fire.
            return (int) (own[k] & MODEL_BITS) & possibleMask(k);
        }
        int mask = 0;
        for (MunitionTypes t : MunitionTypes.values()) {
            if ((engage & bit(KINDS[k], t)) != 0) {
                mask |= 1 << t.ordinal();
            }
        }
        return mask & possibleMask(k);
    }

    public FireRules withRow(int k, int mask) {
        // An index with no row leaves the rules unchanged.
        if (k < 0 || k >= KINDS.length) return this;
        long[] next = own.clone();
        // a negative mask hands the row back to the global matrix
        next[k] = mask < 0 ? 0L : OWN | (mask & MODEL_BITS);
        return new FireRules(engage, economy, next);
    }

    public FireRules withOwn(long[] rows) {
        return new FireRules(engage, economy, rows);
    }


    public long[] own() {
        // A copy, so the record's rows cannot be changed through the accessor.
        return own.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Overridden because a record's generated equals compares the array by reference.
        return o instanceof FireRules r
                && r.engage == engage && r.economy == economy && Arrays.equals(r.own, own);
    }

    @Override
    public int hashCode() {
        return Objects.hash(engage, economy, Arrays.hashCode(own));
    }

    /** Where an older wide word kept its row width. */
    private static final int MODELS_AT = 48;
    /** Where a wide word keeps its economy. */
    private static final int ECONOMY_AT = 56;
    /** Where a wide word keeps its model count. */
    private static final int COUNT_AT = 58;

    /** The row width of a wide word that names none. */
    private static final int EIGHT = 8;
    /** The widest row an older wide word is read at. */
    private static final int OVERRUN = 13;
    /** Marks a wide word. */
    private static final long WIDE = 1L << 62;
    /** In an int word: rows of seven models. */
    private static final int LAYOUT = 1 << 31;
    /** In an int word: rows of six models, one per vehicle. */
    private static final int SIX_MODELS = 1 << 30;
    /** The row width of an int word marked by {@link #LAYOUT}. */
    private static final int SEVEN = 7;
    /** The row width of the other int words. */
    private static final int OLD_MODELS = 6;

    static {
        // pack() keeps engage below the economy bits and the model count in four bits
        if (VEHICLES * MODELS > ECONOMY_AT || MODELS > 15) {
            // The model count has four bits, 58-61, and engage must end below the economy bits at
            // 56.
            throw new IllegalStateException("the fire rules' table no longer fits its long: "
                    + MODELS + " models");
        }
    }

    /**
     * The global matrix and the economy as one wide word. Rows of their own
     * are not part of it.
     */
    public long pack() {
        // Layout: engage in the low VEHICLES * MODELS bits, economy in bits 56-57, the model count
        // in bits 58-61 and WIDE at bit 62. Bit 63 stays clear so unpack() does not take the word
        // for an int word.
        return engage & EVERY | (long) economy.ordinal() << ECONOMY_AT | (long) MODELS << COUNT_AT | WIDE;
    }

    public static FireRules unpack(long packed) {
        Economy[] levels = Economy.values();

        // Int words of older builds.
        if (packed < 0 || (packed & WIDE) == 0) {
            int old = (int) packed;
            boolean seven = (old & LAYOUT) != 0;
            boolean rows = (seven || (old & SIX_MODELS) != 0);
            int models = seven ? SEVEN : OLD_MODELS;
            long all = 0;
            for (int v = 0; v < VEHICLES; v++) {
                // Without a row flag, the word holds one shared row, and all four vehicles read
                // the same low bits.
                long row = (old >> (rows ? v * models : 0)) & ((1 << models) - 1);
                all |= widened(row, models) << (v * MODELS);
            }
            // The economy is two bits and is clamped to the existing levels, so an out-of-range
            // value of 3 reads as STRICT.
            int economy = old >> (seven ? 28 : rows ? 24 : 16) & 3;
            return new FireRules(all, levels[Mth.clamp(economy, 0, levels.length - 1)]);
        }

        // Wide words, at the row width they were written with.
        int count = (int) (packed >> COUNT_AT & 0xF);
        int saved = (int) (packed >> MODELS_AT & 0xFF);
        // A count of zero means an older wide word. Its width byte at bit 48 is used instead: zero
        // reads as 8, and anything wider than 13 is capped at 13.
        int models = count != 0 ? count : saved == 0 ? EIGHT : Math.min(saved, OVERRUN);
        long all = 0;
        for (int v = 0; v < VEHICLES; v++) {
            long row = (packed >> (v * models)) & ((1L << models) - 1);
            // Masking to MODELS bits keeps a row saved wider than today's rows from spilling into
            // the next vehicle's row.
            all |= (widened(row, models) & ((1L << MODELS) - 1)) << (v * MODELS);
        }
        return new FireRules(all, levels[Mth.clamp((int) (packed >> ECONOMY_AT & 3), 0, levels.length - 1)]);
    }

    /**
     * Fills in the models a saved row predates: Storm Shadow, Taurus and FP-5
     * follow the row's Banderol bit, every other new model its Geran-2 bit.
     */
    private static long widened(long row, int models) {
        long widened = row;
        long geran = (row >> MunitionTypes.GERAN2.ordinal()) & 1L;
        long banderol = (row >> MunitionTypes.BANDEROL.ordinal()) & 1L;
        // Only models whose ordinal is at or past the saved width are filled in. A row saved at
        // full width passes through unchanged.
        for (int t = models; t < MODELS; t++) {
            boolean cruise = (t == MunitionTypes.STORM_SHADOW.ordinal() || t == MunitionTypes.FP5.ordinal()
                    || t == MunitionTypes.TAURUS.ordinal());
            widened |= (cruise ? banderol : geran) << t;
        }
        return widened;
    }

    /** Marks a row of its own, so a row engaging nothing still differs from an untouched one. */
    private static final long OWN = 1L << 62;
    private static final long MODEL_BITS = (1L << MODELS) - 1;

}
