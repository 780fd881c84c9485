// Stand-in for the game server's API: a named command with aliases and positional arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Required arguments are positional in declaration order; optional arguments follow them, also
 * positional. A wrong count or a value that does not parse gets a one-line reply to the sender.
 */
public abstract class AbstractCommand {

    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<Argument<?>> requiredArgs = new ArrayList<>();
    private final List<Argument<?>> optionalArgs = new ArrayList<>();
    private AbstractCommand parent;

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getAliases() {
        return Collections.unmodifiableList(aliases);
    }

    protected void addAliases(String... aliases) {
        Collections.addAll(this.aliases, aliases);
    }

    protected <D> RequiredArg<D> withRequiredArg(String name, String description, ArgumentType<D> type) {
        RequiredArg<D> argument = new RequiredArg<>(name, description, type);
        requiredArgs.add(argument);
        return argument;
    }

    protected <D> OptionalArg<D> withOptionalArg(String name, String description, ArgumentType<D> type) {
        OptionalArg<D> argument = new OptionalArg<>(name, description, type);
        optionalArgs.add(argument);
        return argument;
    }

    /** Whether this name or one of the aliases is the label (case-insensitive). */
    public boolean isCalled(String label) {
        if (name.equalsIgnoreCase(label)) {
            return true;
        }
        for (String alias : aliases) {
            if (alias.equalsIgnoreCase(label)) {
                return true;
            }
        }
        return false;
    }

    public AbstractCommand getParent() {
        return parent;
    }

    /** Set by the collection that holds this command as a subcommand. */
    public void setParent(AbstractCommand parent) {
        this.parent = parent;
    }

    /** For example {@code region create}. */
    public String getFullName() {
        return parent == null ? name : parent.getFullName() + " " + name;
    }

    /** For example {@code /region info [name]}. */
    public String getUsage() {
        StringBuilder usage = new StringBuilder("/").append(getFullName());
        for (Argument<?> argument : requiredArgs) {
            usage.append(" <").append(argument.getName()).append('>');
        }
        for (Argument<?> argument : optionalArgs) {
            usage.append(" [").append(argument.getName()).append(']');
        }
        return usage.toString();
    }

    /** True for commands only a player may run. */
    protected boolean requiresPlayer() {
        return false;
    }

    /** Checks the sender, parses the arguments and runs the command. */
    public void dispatch(CommandSender sender, List<String> tokens) {
        if (requiresPlayer() && !(sender instanceof Player)) {
            sender.sendMessage(Message.raw("/" + getFullName() + " can only be used by a player."));
            return;
        }
        int required = requiredArgs.size();
        if (tokens.size() < required || tokens.size() > required + optionalArgs.size()) {
            sender.sendMessage(Message.raw("Usage: " + getUsage()));
            return;
        }
        List<Argument<?>> ordered = new ArrayList<>(requiredArgs);
        ordered.addAll(optionalArgs);
        Map<Argument<?>, Object> values = new HashMap<>();
        for (int i = 0; i < tokens.size(); i++) {
            Argument<?> argument = ordered.get(i);
            try {
                values.put(argument, argument.getType().parse(tokens.get(i)));
            } catch (IllegalArgumentException e) {
                sender.sendMessage(Message.raw("Invalid " + argument.getName() + ": " + e.getMessage()
                        + ". Usage: " + getUsage()));
                return;
            }
        }
        perform(new CommandContext(this, sender, values));
    }

    /** Runs the command once the sender and arguments are checked. */
    protected abstract void perform(CommandContext context);

    @Override
    public String toString() {
        return getUsage();
    }
}
