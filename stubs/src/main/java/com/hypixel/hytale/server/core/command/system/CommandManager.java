// Stand-in for the game server's API: the server-wide table of top-level commands.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandManager {

    private final List<AbstractCommand> commands = new CopyOnWriteArrayList<>();

    public void register(AbstractCommand command) {
        for (AbstractCommand existing : commands) {
            if (existing.isCalled(command.getName())) {
                System.err.println("[WARNING] [CommandManager] /" + command.getName() + " registered twice; the later one wins");
                commands.remove(existing);
            }
        }
        commands.add(command);
    }

    /** The command with this name or alias (case-insensitive), or null. */
    public AbstractCommand find(String label) {
        for (AbstractCommand command : commands) {
            if (command.isCalled(label)) {
                return command;
            }
        }
        return null;
    }

    public List<AbstractCommand> getCommands() {
        return List.copyOf(commands);
    }

    /**
     * Runs a command line (without the leading slash) for the sender. An unknown command gets
     * {@code Unknown command: NAME}; a command that throws gets a one-line error, with the stack
     * trace on standard error.
     */
    public void execute(CommandSender sender, String commandLine) {
        List<String> tokens = tokenize(commandLine);
        if (tokens.isEmpty()) {
            sender.sendMessage(Message.raw("Unknown command: "));
            return;
        }
        String label = tokens.getFirst();
        AbstractCommand command = find(label);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + label));
            return;
        }
        try {
            command.dispatch(sender, tokens.subList(1, tokens.size()));
        } catch (RuntimeException e) {
            System.err.println("[SEVERE] [CommandManager] /" + commandLine + " failed");
            e.printStackTrace();
            sender.sendMessage(Message.raw("An error occurred while running /" + label + ": " + e));
        }
    }

    /** Splits on spaces; a double-quoted part ("two words") is one token, without the quotes. */
    public static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inToken = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                inToken = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inToken) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
