// Stand-in for the game server's API: turns one typed word into a value.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public class ArgumentType<T> {

    private final String name;
    private final Class<T> valueClass;
    private final Function<String, T> parser;

    public ArgumentType(String name, Class<T> valueClass, Function<String, T> parser) {
        this.name = name;
        this.valueClass = valueClass;
        this.parser = parser;
    }

    public String getName() {
        return name;
    }

    /** Throws IllegalArgumentException, with a short reason, for a bad value. */
    public T parse(String input) {
        return parser.apply(input);
    }

    public T cast(Object value) {
        return valueClass.cast(value);
    }
}
