// Stand-in for Minecraft's ChunkSource.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** The chunks of a level: every chunk of the stand-in's flat world is loaded. */
public class ChunkSource {
    protected final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return level.getChunk(x, z);
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public Level getLevel() {
        return level;
    }

}
