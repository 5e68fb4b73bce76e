package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.StringArgumentType;

/** Stand-in for Brigadier's RequiredArgumentBuilder: a node that takes a named string argument. */
public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    /**
     * No suggests(), and name and type are fields instead of Brigadier's getters.
     */
    public final String name;
    public final StringArgumentType type;

    private RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    public static <S> RequiredArgumentBuilder<S> argument(String name, StringArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    @Override
    protected RequiredArgumentBuilder<S> getThis() {
        return this;
    }
}
