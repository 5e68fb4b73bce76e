package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher: holds the registered trees and parses a typed command
 * (without its slash) word by word. A matching literal wins over an argument.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Returns nothing, unlike Brigadier's register, which returns the built LiteralCommandNode.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        int pos = 0;
        while (node == null || pos < input.length()) {
            if (node != null && input.charAt(pos++) != ' ') {
                throw new CommandSyntaxException("Expected whitespace at position " + (pos - 1) + ": " + input);
            }
            int wordEnd = input.indexOf(' ', pos) < 0 ? input.length() : input.indexOf(' ', pos);
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node == null ? roots : node.children) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.literal.equals(input.substring(pos, wordEnd))) {
                    next = child;
                    pos = wordEnd;
                    break;
                }
            }
            // The first argument child that can start here wins. Brigadier instead parses every
            // relevant argument child and keeps the attempt with the fewest errors.
            for (ArgumentBuilder<S, ?> child : node == null ? roots : node.children) {
                if (next == null && child instanceof RequiredArgumentBuilder<?> argument) {
                    int end = argument.type.end(input, pos);
                    if (end >= 0) {
                        arguments.put(argument.name, input.substring(pos, end));
                        next = child;
                        pos = end;
                    }
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incorrect command at position " + pos + ": " + input);
            }
            node = next;
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
