// Stand-in for Minecraft's CommandSourceStack: the console or a player running a command.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;

    private CommandSourceStack(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    // Host-internal: the server console.
    public static CommandSourceStack console(MinecraftServer server) {
        return new CommandSourceStack(server, null);
    }

    // Host-internal: a player's commands.
    public static CommandSourceStack forPlayer(ServerPlayer player) {
        return new CommandSourceStack(player.server, player);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return player != null ? player.serverLevel() : server.overworld();
    }

    public Entity getEntity() {
        return player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public boolean isPlayer() {
        return player != null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public Vec3 getPosition() {
        return player != null ? player.position() : Vec3.ZERO;
    }

    public String getTextName() {
        return player != null ? player.getScoreboardName() : "Server";
    }

    public boolean hasPermission(int level) {
        // This grants every level, whereas Minecraft compares the level with the source's
        // permission level.
        return true;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here, whereas Minecraft also uses it to decide whether operators
        // are told of the result.
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[Server] error: " + message.getString());
    }

    public void sendSystemMessage(Component message) {
        if (player != null) player.sendSystemMessage(message);
        else System.out.println("[Server] " + message.getString());
    }
}
