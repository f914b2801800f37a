// Stand-in for Minecraft's PlayerList.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players joined to a server. */
public class PlayerList {
    /**
     * Keeps joined players in a list searched by id or by name, ignoring case; the view distance
     * is fixed at 10, unlike Minecraft's settable one.
     */
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    /** Host-internal: adds a joined player (MinecraftServer#joinPlayer). */
    public void add(ServerPlayer player) {
        players.add(player);
    }

    /** Host-internal: drops a player that left. */
    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
