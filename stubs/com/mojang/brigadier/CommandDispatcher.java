// Stand-in for Mojang's CommandDispatcher: a command tree, parsed word by word with backtracking, then run.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    private record Parsed<S>(Command<S> command, Map<String, Object> arguments) {
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, input, 0, new LinkedHashMap<>(), source);
        return parsed.command().run(new CommandContext<>(source, input, parsed.arguments()));
    }

    private Parsed<S> parse(CommandNode<S> node, String input, int cursor, Map<String, Object> args, S source)
            throws CommandSyntaxException {
        if (node != root) {
            if (cursor >= input.length()) {
                if (node.getCommand() != null) return new Parsed<>(node.getCommand(), args);
                throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            if (input.charAt(cursor) != ' ') throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data at position " + cursor + ": " + input);
            cursor++;
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                if (child instanceof LiteralCommandNode<S> literal) {
                    int end = input.indexOf(' ', cursor);
                    if (end < 0) end = input.length();
                    if (!input.substring(cursor, end).equals(literal.getLiteral())) continue;
                    // If a matching literal's subtree fails, the loop goes on to the other
                    // children, arguments included. Brigadier, once a literal matches the word,
                    // tries only that literal.
                    return parse(child, input, end, args, source);
                }
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    StringReader reader = new StringReader(input);
                    reader.setCursor(cursor);
                    Object value = argument.getType().parse(reader);
                    if (reader.getCursor() == cursor) throw new CommandSyntaxException("Expected " + argument.getName() + " at position " + cursor + ": " + input);
                    Map<String, Object> more = new LinkedHashMap<>(args);
                    more.put(argument.getName(), value);
                    return parse(child, input, reader.getCursor(), more, source);
                }
            } catch (CommandSyntaxException e) {
                error = e;
            }
        }
        if (error != null) throw error;
        throw new CommandSyntaxException((node == root ? "Unknown command" : "Incorrect argument for command") + " at position " + cursor + ": " + input);
    }
}
