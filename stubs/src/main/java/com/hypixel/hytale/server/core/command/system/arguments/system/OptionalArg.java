// Stand-in for the game server's API: an argument that may be left out.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class OptionalArg<T> extends Argument<T> {

    public OptionalArg(String name, String description, ArgumentType<T> type) {
        super(name, description, type);
    }

    public boolean provided(CommandContext context) {
        return context.provided(this);
    }

    /** The value, or null when it was not given. */
    public T get(CommandContext context) {
        return getType().cast(context.getValue(this));
    }
}
