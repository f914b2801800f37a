// Stand-in for Minecraft's SoundType.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType WOOD = of("wood");
    public static final SoundType GRAVEL = of("gravel");
    public static final SoundType GRASS = of("grass");
    public static final SoundType STONE = of("stone");
    public static final SoundType METAL = new SoundType(1.0F, 1.5F, "metal");
    public static final SoundType GLASS = of("glass");
    public static final SoundType WOOL = of("wool");
    public static final SoundType SAND = of("sand");
    public static final SoundType SNOW = of("snow");
    public static final SoundType POWDER_SNOW = of("powder_snow");
    public static final SoundType LADDER = of("ladder");
    public static final SoundType SCAFFOLDING = of("scaffolding");
    public static final SoundType WET_GRASS = of("wet_grass");
    public static final SoundType ROOTED_DIRT = of("rooted_dirt");
    public static final SoundType MOSS_CARPET = of("moss_carpet");
    public static final SoundType MOSS = of("moss");
    public static final SoundType AZALEA_LEAVES = of("azalea_leaves");
    public static final SoundType MUD = of("mud");
    public static final SoundType SCULK = of("sculk");
    public static final SoundType NETHER_WOOD = of("nether_wood");
    public static final SoundType BAMBOO_WOOD = of("bamboo_wood");
    public static final SoundType CHERRY_WOOD = of("cherry_wood");
    public static final SoundType CHERRY_LEAVES = of("cherry_leaves");
    public static final SoundType DRIPSTONE_BLOCK = of("dripstone_block");
    public static final SoundType POINTED_DRIPSTONE = of("pointed_dripstone");
    public static final SoundType SOUL_SAND = of("soul_sand");
    public static final SoundType SOUL_SOIL = of("soul_soil");
    public static final SoundType DEEPSLATE = of("deepslate");
    public static final SoundType DEEPSLATE_BRICKS = of("deepslate_bricks");
    public static final SoundType DEEPSLATE_TILES = of("deepslate_tiles");
    public static final SoundType NETHER_BRICKS = of("nether_bricks");
    public static final SoundType MUDDY_MANGROVE_ROOTS = of("muddy_mangrove_roots");
    public static final SoundType ANVIL = new SoundType(0.3F, 1.0F, "anvil");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent stepSound;
    private final SoundEvent placeSound;
    private final SoundEvent hitSound;
    private final SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private SoundType(float volume, float pitch, String name) {
        this(volume, pitch, SoundEvents.register("block." + name + ".break"), SoundEvents.register("block." + name + ".step"),
                SoundEvents.register("block." + name + ".place"), SoundEvents.register("block." + name + ".hit"),
                SoundEvents.register("block." + name + ".fall"));
    }

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F, name);
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}
