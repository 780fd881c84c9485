// Stand-in for the game server's API: an argument the command cannot run without.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

public class RequiredArg<T> extends Argument<T> {

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        super(name, description, type);
    }

    public T get(CommandContext context) {
        return getType().cast(context.getValue(this));
    }
}
