// Stand-in for the game server's API: one run of a command, with its sender and parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.Map;

public class CommandContext {

    private final AbstractCommand command;
    private final CommandSender sender;
    private final Map<Argument<?>, Object> values;

    public CommandContext(AbstractCommand command, CommandSender sender, Map<Argument<?>, Object> values) {
        this.command = command;
        this.sender = sender;
        this.values = Map.copyOf(values);
    }

    public AbstractCommand getCalledCommand() {
        return command;
    }

    public CommandSender sender() {
        return sender;
    }

    public boolean isPlayer() {
        return sender instanceof Player;
    }

    /** The sender as the given type; throws ClassCastException if it is not one. */
    public <T> T senderAs(Class<T> type) {
        return type.cast(sender);
    }

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }

    public boolean provided(Argument<?> argument) {
        return values.containsKey(argument);
    }

    public Object getValue(Argument<?> argument) {
        return values.get(argument);
    }
}
