// Stand-in for Minecraft's ServerPlayer.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/**
 * Stands in for the server-side player: messages reach only the optional sink and the console
 * instead of a network connection. Camera changes and teleports move the player directly and send
 * no packets. A teleport to another level only swaps the level, where Minecraft would change
 * dimension.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    /** Host: print messages to players on standard output as "[to name] text" (set by a dedicated server with no client attached). */
    public static volatile boolean echoMessagesToConsole;
    /** Host: where messages to players also go (the client start hands its own player's to the client), or null. */
    public static volatile MessageSink messageSink;
    private Entity camera;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.camera = this;
    }

    @Override
    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        super.sendSystemMessage(message);
        MessageSink sink = messageSink;
        if (sink != null) sink.send(this, message, false);
        if (echoMessagesToConsole) System.out.println("[to " + getScoreboardName() + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        super.displayClientMessage(message, actionBar);
        MessageSink sink = messageSink;
        if (sink != null) sink.send(this, message, actionBar);
        if (echoMessagesToConsole) System.out.println("[to " + getScoreboardName() + "] " + message.getString());
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public Entity getCamera() { return camera == null ? this : camera; }

    public void setCamera(Entity entity) {
        Entity next = entity == null ? this : entity;
        if (camera != next) {
            camera = next;
            if (next != this) teleportTo(next.getX(), next.getY(), next.getZ());
        }
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setCamera(this);
        stopRiding();
        if (level != level()) setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }

    @Override
    public void tick() {
        super.tick();
        Entity seen = getCamera();
        if (seen != this) {
            if (seen.isAlive()) absMoveTo(seen.getX(), seen.getY(), seen.getZ(), seen.getYRot(), seen.getXRot());
            else setCamera(this);
        }
    }

    /** Host: receives each message sent to a player (system or action bar). */
    public interface MessageSink {
        void send(ServerPlayer to, net.minecraft.network.chat.Component message, boolean actionBar);
    }
}
