// Stand-in for the game server's API: where a plugin registers its commands.
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistry {

    private final CommandManager manager;

    public CommandRegistry(CommandManager manager) {
        this.manager = manager;
    }

    public void registerCommand(AbstractCommand command) {
        manager.register(command);
    }
}
