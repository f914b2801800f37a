// Stand-in for Minecraft's ServerPlayerGameMode.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

/**
 * Changing mode here only sets abilities; Minecraft also records the previous mode and informs
 * clients.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    public boolean changeGameModeForPlayer(GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        var a = player.getAbilities();
        a.instabuild = type == GameType.CREATIVE;
        a.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.invulnerable = a.mayfly;
        if (!a.mayfly) a.flying = false;
        if (type == GameType.SPECTATOR) a.flying = true;
        a.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        player.onUpdateAbilities();
        return true;
    }
}
