// Stand-in for Minecraft's SectionPos.
package net.minecraft.core;

import net.minecraft.util.Mth;

public class SectionPos extends Vec3i {
    private static final int XZ_BITS = 22, Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;

    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(BlockPos p) {
        return of(blockToSectionCoord(p.getX()), blockToSectionCoord(p.getY()), blockToSectionCoord(p.getZ()));
    }

    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int blockToSectionCoord(double c) { return Mth.floor(c) >> 4; }

    public static long asLong(int x, int y, int z) {
        return (x & XZ_MASK) << (XZ_BITS + Y_BITS) | (z & XZ_MASK) << Y_BITS | y & Y_MASK;
    }

    public static int x(long packed) { return (int) (packed >> (XZ_BITS + Y_BITS)); }
    public static int y(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int z(long packed) { return (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS)); }

    public long asLong() { return asLong(x, y, z); }
}
