// Stand-in for Minecraft's EntitySelector: a player name, @s (the source) or @a (every player).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;
    private final boolean single;

    public EntitySelector(String text, boolean single) {
        this.text = text;
        this.single = single;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found;
        // Understands only @s, @a and an exact player name; other selectors the game accepts, such
        // as @p, @r and @e, are rejected here as unknown.
        if (text.equals("@s")) found = source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
        else if (text.equals("@a")) found = List.copyOf(source.getServer().getPlayerList().getPlayers());
        else if (text.startsWith("@")) throw new CommandSyntaxException("Unknown selector type '" + text + "'");
        else {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(text);
            found = p == null ? List.of() : List.of(p);
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return found.get(0);
    }

    public boolean isSingle() {
        return single;
    }
}
