// Stand-in for Minecraft's MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Runs a menu button click straight on the integrated server and drops it without one, unlike
 * Minecraft, which sends a packet.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType localPlayerMode = GameType.SURVIVAL;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() { return localPlayerMode; }

    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }

    // Sent to the server: the player's open menu with that id takes the button click.
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        UUID id = minecraft.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null && player.containerMenu.containerId == containerId) {
                player.containerMenu.clickMenuButton(player, buttonId);
            }
        });
    }
}
