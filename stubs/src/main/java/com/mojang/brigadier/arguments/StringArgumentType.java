package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Brigadier's StringArgumentType: one unquoted word, or the rest of the line. */
public final class StringArgumentType {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /**
     * Brigadier's quotable string() type has no counterpart in this stub.
     */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Where this argument ends when it starts at {@code start}, or -1 when it cannot start there. */
    public int end(String input, int start) {
        if (greedy) return input.length();
        int end = start;
        while (end < input.length() && allowed(input.charAt(end))) end++;
        return end > start ? end : -1;
    }

    private static boolean allowed(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
