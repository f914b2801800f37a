// Stand-in for Minecraft's WorldData.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldData {
    private final String levelName;
    private final WorldOptions options;

    public WorldData(String levelName, long seed) {
        this.levelName = levelName;
        this.options = new WorldOptions(seed);
    }

    public String getLevelName() {
        return levelName;
    }

    public WorldOptions worldGenOptions() {
        return options;
    }
}
