// Stand-in for Minecraft's ServerChunkCache.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkSource;

/** The server's chunks: all loaded; packets to tracking players go nowhere (the client mirrors the server itself). */
public class ServerChunkCache extends ChunkSource {
    public ServerChunkCache(ServerLevel level) {
        super(level);
    }

    public void broadcast(Entity entity, Packet<?> packet) {
    }

    public void broadcastAndSend(Entity entity, Packet<?> packet) {
    }
}
