/*
 * Decides whether a player's command is blocked at the block they stand on, by checking three
 * region flags in turn: a global command flag, an allow list and a deny list. setup publishes one
 * instance in the JVM system properties and stores the RegionAPI in static fields, which every
 * instance shares. shouldBlockCommand returns false until setup has run and after shutdown. Any
 * missing precondition or any exception lets the command through.
 */
package com.github.qualarex.plugin.hook;

import com.github.qualarex.plugin.RegionManagerPlugin;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Central hook for handling command execution and blocking logic
 */
public class CommandExecutionHook {

    /**
     * Key of the system property holding the registered instance; isActive tests it.
     */
    private static final String COMMAND_HOOK_KEY = "region_manager_mixin.hook.commands";
    private static RegionAPI regionAPI;
    /**
     * Volatile, so a value written by setup or shutdown is seen by threads calling
     * shouldBlockCommand.
     */
    private static volatile boolean apiReady = false;

    // Preloaded flags to avoid repeated lookups
    private static final RegionFlag FLAG_COMMAND = RegionFlag.fromKey("player.command");
    /**
     * Resolved once at class load; a null allow or deny flag is treated below as "*" or an empty
     * list.
     */
    private static final RegionFlag FLAG_COMMAND_ALLOW = RegionFlag.fromKey("player.command.allow");
    private static final RegionFlag FLAG_COMMAND_DENY = RegionFlag.fromKey("player.command.deny");

    /**
     * Determines if a player should be blocked from executing a specific command in a region
     */
    public boolean shouldBlockCommand(Player player, String cmdName, CommandSender sender) {
        // Without a ready API or a player, nothing is blocked.
        if (!apiReady || regionAPI == null || player == null) return false;

        try {
            World world = player.getWorld();
            if (world == null) return false;

            // The position comes from the PlayerRef found by the sender's UUID.
            PlayerRef playerRef = Universe.get().getPlayer(sender.getUuid());
            if (playerRef == null) return false;

            UUID worldUuid = world.getWorldConfig().getUuid();
            // Flooring gives the block the player stands in, so -0.7 becomes -1.
            int x = (int) Math.floor(playerRef.getTransform().getPosition().x);
            int y = (int) Math.floor(playerRef.getTransform().getPosition().y);
            int z = (int) Math.floor(playerRef.getTransform().getPosition().z);

            // Normalize command name to lower case
            String normalizedCmd = cmdName.toLowerCase();

            // If the global flag denies, the allow and deny lists are never read.
            if (checkGlobalFlag(worldUuid, x, y, z, sender)) return true;

            // "*" means no allow list. Any other value acts as a whitelist and skips the deny
            // list. For example, allow "spawn, home" with command "tp" gives {spawn, home}, which
            // lacks "tp", so the command is blocked.
            String allowValue = "*";
            if (FLAG_COMMAND_ALLOW != null) {
                String rawAllow = regionAPI.getFlagAt(worldUuid, x, y, z, FLAG_COMMAND_ALLOW, String.class);
                if (rawAllow != null) allowValue = rawAllow;
            }

            // A list such as "spawn,*" is not a wildcard; "*" is matched only as a literal entry.
            if (!allowValue.equals("*")) {
                Set<String> allowed = parseCommaSeparated(allowValue);
                return !allowed.contains(normalizedCmd);
            }

            return checkDenyFlag(worldUuid, x, y, z, normalizedCmd);
        } catch (Exception e) {
            // Exceptions, such as a null cmdName, are logged and the command is let through.
            RegionManagerPlugin.LOGGER.atSevere().withCause(e).log("Error checking command block");
            return false;
        }
    }

    private static boolean checkDenyFlag(UUID worldUuid, int x, int y, int z, String normalizedCmd) {
        // Empty means nothing is denied when the flag is missing or unset.
        String denyValue = "";
        if (FLAG_COMMAND_DENY != null) {
            String rawDeny = regionAPI.getFlagAt(worldUuid, x, y, z, FLAG_COMMAND_DENY, String.class);
            if (rawDeny != null) denyValue = rawDeny;
        }

        if (!denyValue.isEmpty()) {
            Set<String> denied = parseCommaSeparated(denyValue);
            return denied.contains(normalizedCmd);
        }
        return false;
    }

    private static boolean checkGlobalFlag(UUID worldUuid, int x, int y, int z, CommandSender sender) {
        boolean globalAllowed = regionAPI.isAllowedAt(worldUuid, x, y, z, FLAG_COMMAND, sender);
        return !globalAllowed;
    }

    /**
     * Parses a comma-separated list of values
     */
    private static Set<String> parseCommaSeparated(String input) {
        // A blank allow value gives an empty set, so every command is blocked.
        if (input == null || input.trim().isEmpty()) {
            return Collections.emptySet();
        }

        // Entries are trimmed and lower-cased to match normalizedCmd; "a,,b" adds an empty entry.
        return Arrays.stream(input.split(","))
                .map(String::trim)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
    }

    /**
     * Gets the denial message for a command
     */
    public Message getDenialMessage() {
        String denyMsg = "You cannot use this command in this region.";

        // Only the global flag's message is used, even when the allow or deny list caused the
        // block; otherwise the default text applies.
        if (FLAG_COMMAND != null && FLAG_COMMAND.getDenyMessage() != null) {
            denyMsg = FLAG_COMMAND.getDenyMessage();
        }

        return Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("» ").color(Color.DARK_GRAY),
                Message.raw(denyMsg).color(Color.RED)
        );
    }

    /**
     * Initializes the hook and stores it in the system properties
     */
    public static void setup(RegionAPI api) {
        // Without the plugin-id property, the API is not stored and checks stay disabled.
        if (System.getProperties().containsKey(HookUtil.HOOK_PLUGIN_ID)) {
            regionAPI = api;
            apiReady = true;
            System.getProperties().put(COMMAND_HOOK_KEY, new CommandExecutionHook());
            RegionManagerPlugin.LOGGER.atInfo().log("[CommandExecutionHook] Hook registered.");
        } else {
            RegionManagerPlugin.LOGGER.atInfo().log("[CommandExecutionHook] Hook not registered.");
        }
    }

    /**
     * Cleans up the hook
     */
    public static void shutdown() {
        // Afterwards shouldBlockCommand returns false until setup runs again.
        System.getProperties().remove(COMMAND_HOOK_KEY);
        regionAPI = null;
        apiReady = false;
        RegionManagerPlugin.LOGGER.atInfo().log("[CommandExecutionHook] Hook unregistered");
    }

    /**
     * Checks if the hook is active
     */
    public static boolean isActive() {
        // Both the published instance and the ready flag are required.
        return System.getProperties().get(COMMAND_HOOK_KEY) != null && apiReady;
    }
}
