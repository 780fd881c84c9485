// Stand-in for the game server's API: a command whose first argument picks a subcommand.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Alone it lists its subcommands; otherwise the first word (a name or alias, any case) picks the
 * subcommand, which gets the remaining words.
 */
public abstract class AbstractCommandCollection extends AbstractCommand {

    private final List<AbstractCommand> subCommands = new ArrayList<>();

    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    protected void addSubCommand(AbstractCommand command) {
        subCommands.add(command);
        command.setParent(this);
    }

    public List<AbstractCommand> getSubCommands() {
        return Collections.unmodifiableList(subCommands);
    }

    @Override
    public String getUsage() {
        return "/" + getFullName() + " <subcommand>";
    }

    @Override
    public void dispatch(CommandSender sender, List<String> tokens) {
        if (tokens.isEmpty()) {
            sender.sendMessage(listing());
            return;
        }
        String label = tokens.getFirst();
        for (AbstractCommand subCommand : subCommands) {
            if (subCommand.isCalled(label)) {
                subCommand.dispatch(sender, tokens.subList(1, tokens.size()));
                return;
            }
        }
        sender.sendMessage(Message.raw("Unknown subcommand: " + label + ". Type /" + getFullName()
                + " for the list."));
    }

    @Override
    protected void perform(CommandContext context) {
        context.sendMessage(listing());
    }

    private Message listing() {
        StringBuilder text = new StringBuilder("Usage: ").append(getUsage());
        for (AbstractCommand subCommand : subCommands) {
            text.append("\n  ").append(subCommand.getUsage()).append(" - ").append(subCommand.getDescription());
        }
        return Message.raw(text.toString());
    }
}
