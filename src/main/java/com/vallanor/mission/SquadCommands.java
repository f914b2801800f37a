/*
 * Provides the /squad chat commands and keeps squad data in step with the server. Each handler
 * takes the calling player, loads the server's Squads data, runs its checks in a fixed order and
 * returns early through fail on the first one that fails. A handler that changes the data then
 * calls Squads.sync, and logins call it too. Replies go through ok or fail, which give Brigadier 1
 * or 0 as the result.
 */
package com.vallanor.mission;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Squads: /squad create|add|kick|leave|info. A squad is a named group with one
 * leader; only the leader may add or kick members.
 *
 * Names with spaces work; quote nothing - the name is read as greedy text.
 */
public final class SquadCommands {

    private SquadCommands() {}

    /**
     * Bare /squad runs info as well. The name argument is a greedy string, so it takes the rest of
     * the line and must stay the last node on its branch.
     */
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("squad")
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(SquadCommands::create)))
                .then(Commands.literal("add")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(SquadCommands::add)))
                .then(Commands.literal("kick")
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(SquadCommands::kick)))
                .then(Commands.literal("leave").executes(SquadCommands::leave))
                .then(Commands.literal("info").executes(SquadCommands::info))
                .executes(SquadCommands::info));
    }

    /**
     * Fires only for ServerPlayer entities and syncs the whole server, not just the player who
     * joined.
     */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) Squads.sync(p.server);
    }

    /**
     * Checks run in order: the caller is not already in a squad, the trimmed name is 1 to 32
     * characters, and no squad already has that name. For example, "  Red Team " becomes "Red
     * Team" (8 characters). Input made only of spaces trims to empty and is rejected.
     */
    private static int create(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        Squads data = Squads.get(ctx.getSource().getServer());
        String name = StringArgumentType.getString(ctx, "name").trim();
        Squads.Squad mine = data.of(me.getUUID());
        if (mine != null) return fail(ctx, "message.vallanor.squad.already", mine.name);
        if (name.isEmpty() || name.length() > 32) return fail(ctx, "message.vallanor.squad.bad_name");
        if (data.named(name) != null) return fail(ctx, "message.vallanor.squad.exists", name);
        data.create(name, me.getUUID());
        Squads.sync(ctx.getSource().getServer());
        return ok(ctx, "message.vallanor.squad.created", name);
    }

    private static int add(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        ServerPlayer who = EntityArgument.getPlayer(ctx, "player");
        Squads data = Squads.get(ctx.getSource().getServer());
        // Only the squad's leader may add a player, and not themselves. The target is told only
        // after the change is stored and synced.
        Squads.Squad mine = data.of(me.getUUID());
        if (mine == null) return fail(ctx, "message.vallanor.squad.none");
        if (!me.getUUID().equals(mine.leader)) return fail(ctx, "message.vallanor.squad.not_leader");
        if (who == me) return fail(ctx, "message.vallanor.squad.self");
        data.add(mine, who.getUUID());
        Squads.sync(ctx.getSource().getServer());
        who.sendSystemMessage(Component.translatable("message.vallanor.squad.joined", mine.name,
                me.getDisplayName()).withStyle(net.minecraft.ChatFormatting.GREEN));
        return ok(ctx, "message.vallanor.squad.added", who.getDisplayName(), mine.name);
    }

    private static int kick(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        ServerPlayer who = EntityArgument.getPlayer(ctx, "player");
        Squads data = Squads.get(ctx.getSource().getServer());
        // The target must belong to the caller's own squad. This compares Squad objects by
        // reference, so it counts only when of returns the same instance for both players. A
        // leader can't kick themselves and must use leave.
        Squads.Squad mine = data.of(me.getUUID());
        if (mine == null) return fail(ctx, "message.vallanor.squad.none");
        if (!me.getUUID().equals(mine.leader)) return fail(ctx, "message.vallanor.squad.not_leader");
        if (who == me || data.of(who.getUUID()) != mine)
            return fail(ctx, "message.vallanor.squad.not_member", who.getDisplayName());
        data.remove(who.getUUID());
        Squads.sync(ctx.getSource().getServer());
        who.sendSystemMessage(Component.translatable("message.vallanor.squad.kicked_you", mine.name)
                .withStyle(net.minecraft.ChatFormatting.YELLOW));
        return ok(ctx, "message.vallanor.squad.kicked", who.getDisplayName());
    }

    private static int leave(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        // remove returns the squad the player was in, or null when there was none. In that case
        // the command fails and no sync is sent.
        Squads.Squad was = Squads.get(ctx.getSource().getServer()).remove(me.getUUID());
        if (was == null) return fail(ctx, "message.vallanor.squad.none");
        Squads.sync(ctx.getSource().getServer());
        return ok(ctx, "message.vallanor.squad.left", was.name);
    }

    /**
     * Builds a comma-separated member list. Each name comes from the profile cache when one
     * exists. Otherwise it shows the first 8 characters of the UUID, so "123e4567-e89b-..." shows
     * as "123e4567". The leader is marked with a star.
     */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer me = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        Squads.Squad mine = Squads.get(server).of(me.getUUID());
        if (mine == null) return fail(ctx, "message.vallanor.squad.none");
        StringBuilder names = new StringBuilder();
        for (UUID m : mine.members) {
            String name = server.getProfileCache() == null ? null
                    : server.getProfileCache().get(m).map(com.mojang.authlib.GameProfile::getName).orElse(null);
            if (names.length() > 0) names.append(", ");
            names.append(name != null ? name : m.toString().substring(0, 8))
                    .append(m.equals(mine.leader) ? " ★" : "");
        }
        return ok(ctx, "message.vallanor.squad.info", mine.name, names.toString());
    }

    /**
     * Returns 1 so Brigadier counts the command as a success. The false flag keeps the message
     * from being broadcast to operators.
     */
    private static int ok(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        ctx.getSource().sendSuccess(() -> Component.translatable(key, args)
                .withStyle(net.minecraft.ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Returns 0 so each handler can end with a single return fail(...) statement.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String key, Object... args) {
        ctx.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }
}
