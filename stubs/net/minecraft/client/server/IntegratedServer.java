// Stand-in for Minecraft's IntegratedServer.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

// The single-player game's own server, run in the client's process.
public class IntegratedServer extends MinecraftServer {
    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
