/*
 * Handles a player command that sets one flag on a named region, then reports the result in chat.
 * The three string arguments are read, and the region and flag are resolved. Permissions and
 * ownership are checked, and the raw value is converted to the flag's value type. The change is
 * handed to RegionAPI.setRegionFlag, which returns a future. Each failed step sends a coloured
 * error message and returns early, so no later step runs. The helper methods only build the text
 * for those error messages.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class RegionFlagCommand extends AbstractPlayerCommand {
    
    /**
     * The three arguments are registered in the constructor and read back from the CommandContext
     * in execute.
     */
    private final RequiredArg<String> regionNameArg;
    private final RequiredArg<String> flagNameArg;
    private final RequiredArg<String> flagValueArg;
    /**
     * The API handle is fetched once in the constructor and reused by every execution of this
     * command instance.
     */
    private final RegionAPI regionAPI;

    /**
     * Registers three required string arguments, named region, flag and value; all three are read
     * as plain strings and converted later in execute.
     */
    public RegionFlagCommand() {
        super("flag", "Set a flag for a region");
        this.regionAPI = RegionAPIFactory.getAPI();
        this.regionNameArg = withRequiredArg("region", "Name of the region", ArgTypes.STRING);
        this.flagNameArg = withRequiredArg("flag", "Flag name to set", ArgTypes.STRING);
        this.flagValueArg = withRequiredArg("value", "Value for the flag", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());

        String regionName = regionNameArg.get(context);
        String flagKey = flagNameArg.get(context);
        String valueStr = flagValueArg.get(context);

        // The region is resolved first, so an unknown region name is reported even when the flag
        // key is also invalid.
        Optional<AbstractRegion> regionOpt = regionAPI.getRegion(regionName);
        if (regionOpt.isEmpty()) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Region '").color(Color.RED),
                Message.raw(regionName).color(Color.WHITE),
                Message.raw("' not found.").color(Color.RED)
            ));
            return;
        }

        AbstractRegion region = regionOpt.get();
        // The executor's UUID is used only for the ownership check below.
        UUID executorId = playerRef.getUuid();
        
        // Find the flag
        RegionFlag flag = RegionFlag.fromKey(flagKey);
        if (flag == null) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Invalid flag '").color(Color.RED),
                Message.raw(flagKey).color(Color.WHITE),
                Message.raw("'.").color(Color.RED),
                Message.raw("\nAvailable flags: ").color(Color.GRAY),
                Message.raw(getAvailableFlags()).color(Color.WHITE)
            ));
            return;
        }

        // Check permission for modifying this flag
        String modifyPermission = flag.getModifyPermission();
        // The flag's own modify permission, region.admin or the wildcard region.flags.modify.*
        // each grant access on their own.
        boolean hasPermission = player.hasPermission(modifyPermission) || 
                               player.hasPermission("region.admin") ||
                               player.hasPermission("region.flags.modify.*");

        // Check if executor has admin permission
        boolean isAdmin = player.hasPermission("region.admin");

        // Check if executor is an owner and if owners-modify-flags is enabled
        boolean isOwner = regionAPI.isOwner(regionName, executorId);
        // The owner bypass depends on the region's own owners-modify-flags value; if that key does
        // not resolve to a flag, owners get no bypass and need one of the permissions.
        RegionFlag ownersModifyFlag = RegionFlag.fromKey("owners-modify-flags");
        boolean ownersCanModifyFlag = (ownersModifyFlag != null) && region.getBoolean(ownersModifyFlag);
        boolean ownerCanModifyAll = isOwner && ownersCanModifyFlag;

        // Check permissions
        if (!hasPermission && !ownerCanModifyAll && !isAdmin) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("You don't have permission to modify the '").color(Color.RED),
                Message.raw(flag.getKey()).color(Color.WHITE),
                Message.raw("' flag.").color(Color.RED),
                Message.raw("\nRequired permission: ").color(Color.GRAY),
                Message.raw(modifyPermission).color(Color.WHITE)
            ));
            return;
        }

        // Special check: only admins or region owners may modify these settings
        if (flag.getKey().equals("owners-modify-flags") || 
            flag.getKey().equals("members-use-global-flags") ||
            flag.getKey().equals("priority")) {
            if (!isAdmin && !isOwner) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Only administrators or region owners can modify the '").color(Color.RED),
                    Message.raw(flag.getKey()).color(Color.WHITE),
                    Message.raw("' setting.").color(Color.RED)
                ));
                return;
            }
        }

        // Parse value based on flag type
        Object value;
        try {
            // Boolean flags accept eight spellings, ignoring case; "YES" or "1" becomes true,
            // "off" or "0" becomes false, and "maybe" throws so the catch below reports it.
            if (flag.getValueType() == Boolean.class) {
                if (!valueStr.equalsIgnoreCase("true") && !valueStr.equalsIgnoreCase("false") &&
                    !valueStr.equalsIgnoreCase("yes") && !valueStr.equalsIgnoreCase("no") &&
                    !valueStr.equalsIgnoreCase("on") && !valueStr.equalsIgnoreCase("off") &&
                    !valueStr.equalsIgnoreCase("1") && !valueStr.equalsIgnoreCase("0")) {
                    throw new IllegalArgumentException("Invalid boolean value");
                }
                value = (valueStr.equalsIgnoreCase("true") || valueStr.equalsIgnoreCase("yes") || 
                        valueStr.equalsIgnoreCase("on") || valueStr.equalsIgnoreCase("1"));
            } else if (flag.getValueType() == String.class) {
                value = valueStr;
            } else if (flag.getValueType() == Integer.class) {
                // A non-numeric or out-of-range string such as "12a" makes parseInt throw
                // NumberFormatException, which the catch below handles.
                value = Integer.parseInt(valueStr);
            } else {
                // Value types other than Boolean, String and Integer are passed on as the raw
                // string.
                value = valueStr;
            }
        } catch (Exception e) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Invalid value '").color(Color.RED),
                Message.raw(valueStr).color(Color.WHITE),
                Message.raw("' for flag ").color(Color.RED),
                Message.raw(flag.getKey()).color(Color.WHITE),
                Message.raw(" (type: ").color(Color.RED),
                Message.raw(flag.getValueType().getSimpleName()).color(Color.WHITE),
                Message.raw(")").color(Color.RED),
                Message.raw("\nExpected: ").color(Color.GRAY),
                Message.raw(getExpectedValueType(flag)).color(Color.WHITE)
            ));
            return;
        }

        // Special handling for list flags
        if ((flag.getKey().equals("owners") || flag.getKey().equals("members")) && value instanceof String listStr) {
            if (!listStr.trim().isEmpty()) {
                // Each item is trimmed only for the check, so "a, b" is validated as "a" and "b"
                // but stored with its spaces. The first bad item stops the command.
                String[] items = listStr.split(",");
                for (String item : items) {
                    try {
                        UUID.fromString(item.trim());
                    } catch (IllegalArgumentException e) {
                        player.sendMessage(Message.join(
                            Message.raw("[RegionManager] ").color(Color.YELLOW),
                            Message.raw("Invalid UUID in list: ").color(Color.RED),
                            Message.raw(item).color(Color.WHITE)
                        ));
                        return;
                    }
                }
            }
        }

        // Set the flag
        CompletableFuture<Boolean> future = regionAPI.setRegionFlag(regionName, flag, value);
        
        // The callback may run after execute has returned. An exceptional completion is reported
        // first, a false result gives a generic failure message, and only true sends the success
        // text.
        future.whenComplete((success, error) -> {
            if (error != null) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Error setting flag: ").color(Color.RED),
                    Message.raw(error.getMessage()).color(Color.WHITE)
                ));
                return;
            }

            if (success) {
                Message successMsg = Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Flag '").color(Color.GREEN),
                    Message.raw(flag.getKey()).color(Color.WHITE),
                    Message.raw("' set to '").color(Color.GREEN),
                    Message.raw(value.toString()).color(Color.WHITE),
                    Message.raw("' for region '").color(Color.GREEN),
                    Message.raw(regionName).color(Color.WHITE),
                    Message.raw("'").color(Color.GREEN)
                );

                // Add special notes for certain flags
                if (flag.getKey().equals("owners-modify-flags")) {
                    // The unboxing cast relies on this flag's value type being Boolean, so value
                    // came from the boolean branch above; the same holds for the two notes below.
                    boolean boolValue = (boolean) value;
                    successMsg = Message.join(
                        successMsg,
                        Message.raw("\n  → ").color(Color.GRAY),
                        Message.raw(boolValue ? "Owners can now modify region flags." : 
                                   "Only administrators can modify region flags.").color(boolValue ? Color.GREEN : Color.YELLOW)
                    );
                }

                // When this is set to false, the note also points the player to the
                // member-specific flag command.
                if (flag.getKey().equals("members-use-global-flags")) {
                    boolean boolValue = (boolean) value;
                    successMsg = Message.join(
                        successMsg,
                        Message.raw("\n  → ").color(Color.GRAY),
                        Message.raw(boolValue ? "Members will use global region flags." : 
                                   "Members will use their own specific flags.").color(boolValue ? Color.CYAN : Color.ORANGE),
                        Message.raw(!boolValue ? "\n    Use /regionmemberflag to set member-specific flags." : "").color(Color.GRAY)
                    );
                }

                if (flag.getKey().equals("members-can-invite")) {
                    boolean boolValue = (boolean) value;
                    successMsg = Message.join(
                        successMsg,
                        Message.raw("\n  → ").color(Color.GRAY),
                        Message.raw(boolValue ? "Members can now invite other players." : 
                                   "Only owners can invite new members.").color(boolValue ? Color.GREEN : Color.YELLOW)
                    );
                }

                player.sendMessage(successMsg);
            } else {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Failed to set flag.").color(Color.RED)
                ));
            }
        });
    }

    /**
     * Joins every flag key with ", " in the order RegionFlag.getAllFlags() returns them; if there
     * are no flags, the result is the empty string.
     */
    private String getAvailableFlags() {
        StringBuilder sb = new StringBuilder();
        for (RegionFlag flag : RegionFlag.getAllFlags()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(flag.getKey());
        }
        return sb.toString();
    }

    /**
     * Describes the accepted input for each type that execute parses specially; any other type
     * falls back to its simple class name, matching the raw-string branch.
     */
    private String getExpectedValueType(RegionFlag flag) {
        if (flag.getValueType() == Boolean.class) {
            return "true/false, yes/no, on/off, 1/0";
        } else if (flag.getValueType() == String.class) {
            return "text string";
        } else if (flag.getValueType() == Integer.class) {
            return "integer number";
        }
        return flag.getValueType().getSimpleName();
    }
}
