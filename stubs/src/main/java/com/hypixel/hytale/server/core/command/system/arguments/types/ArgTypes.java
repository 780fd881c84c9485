// Stand-in for the game server's API: the argument types commands declare.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.Locale;

public final class ArgTypes {

    public static final ArgumentType<String> STRING = new ArgumentType<>("string", String.class, input -> input);

    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", Integer.class, input -> {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("'" + input + "' is not a whole number");
        }
    });

    public static final ArgumentType<Boolean> BOOLEAN = new ArgumentType<>("boolean", Boolean.class, input -> {
        switch (input.toLowerCase(Locale.ROOT)) {
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("'" + input + "' is not true or false");
        }
    });

    private ArgTypes() {
    }
}
