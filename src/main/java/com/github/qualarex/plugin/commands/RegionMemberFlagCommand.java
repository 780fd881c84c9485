/*
 * Sets a flag value that applies to a region's members, through the shared region API. The command
 * finds the region and lets through admins, or owners whose region has owners-modify-flags set to
 * true. It then validates the flag key, refuses when the region's members-use-global-flags flag is
 * true, converts the value text to the flag's declared type, and sends the change asynchronously.
 * The outcome is reported from the future's completion callback.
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

public class RegionMemberFlagCommand extends AbstractPlayerCommand {
    private final RequiredArg<String> regionNameArg;
    private final RequiredArg<String> flagNameArg;
    private final RequiredArg<String> flagValueArg;
    /**
     * Obtained once from the factory. Every lookup, ownership test and flag write below goes
     * through it.
     */
    private final RegionAPI regionAPI;

    public RegionMemberFlagCommand() {
        super("memberflag", "Set member-specific flags for a region");
        this.regionAPI = RegionAPIFactory.getAPI();

        this.regionNameArg = withRequiredArg("region", "Name of the region", ArgTypes.STRING);
        this.flagNameArg = withRequiredArg("flag", "Flag name to set for members", ArgTypes.STRING);
        this.flagValueArg = withRequiredArg("value", "Value for the member flag", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        Player player = store.getComponent(ref, Player.getComponentType());

        String regionName = regionNameArg.get(context);
        String flagKey = flagNameArg.get(context);
        // All three values are read as raw text. Nothing is lowercased here, so the flag key
        // reaches RegionFlag.fromKey exactly as typed.
        String valueStr = flagValueArg.get(context);

        // Get region
        Optional<AbstractRegion> regionOpt = regionAPI.getRegion(regionName);
        // An unknown region stops the command before any permission or flag check.
        if (regionOpt.isEmpty()) {
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Region '").color(Color.RED),
                    Message.raw(regionName).color(Color.WHITE),
                    Message.raw("' not found.").color(Color.RED)));
            return;
        }

        AbstractRegion region = regionOpt.get();
        UUID executorId = playerRef.getUuid();

        // Check if player can manage flags
        boolean isAdmin = player.hasPermission("region.admin");
        boolean isOwner = regionAPI.isOwner(regionName, executorId);
        // A null flag definition, or a null getBoolean result, is treated as false through the
        // empty Optional. Owners are then refused unless an admin holds the permission.
        boolean canModify = Optional.ofNullable(RegionFlag.fromKey("owners-modify-flags"))
                .map(region::getBoolean)
                .orElse(false);

        // Example: an owner whose region has owners-modify-flags false gets !false && (false ||
        // true) = true and is refused. A non-owner without admin permission is always refused, and
        // an admin always passes.
        if (!isAdmin && (!isOwner || !canModify)) {
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("You don't have permission to modify member flags.").color(Color.RED),
                    Message.raw("\nRequired: region.admin permission or be owner with modify permission").color(Color.GRAY)));
            return;
        }

        // Parse flag
        RegionFlag flag = RegionFlag.fromKey(flagKey);
        // Only keys that fromKey recognises continue, so a typo ends the command with the key
        // shown.
        if (flag == null) {
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Invalid flag '").color(Color.RED),
                    Message.raw(flagKey).color(Color.WHITE),
                    Message.raw("'.").color(Color.RED)));
            return;
        }

        // Check if members use global flags setting
        boolean membersUseGlobalFlags = Optional.ofNullable(RegionFlag.fromKey("members-use-global-flags"))
                .map(region::getBoolean)
                .orElse(false);

        // This check runs only after permission and key validation, so a caller who passes both
        // still cannot set member flags while the region's members-use-global-flags flag is true.
        if (membersUseGlobalFlags) {
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Cannot set member-specific flags when MEMBERS_USE_GLOBAL_FLAGS is enabled.").color(Color.RED),
                    Message.raw("\nUse /region flag to set global flags instead.").color(Color.GRAY)));
            return;
        }

        // Parse value based on flag type
        Object value;
        try {
            // Boolean flags accept "true", "yes", "on" or "1" in any case as true. Any other text,
            // such as "maybe", becomes false rather than an error.
            if (flag.getValueType() == Boolean.class) {
                value = valueStr.equalsIgnoreCase("true") ||
                        valueStr.equalsIgnoreCase("yes") ||
                        valueStr.equalsIgnoreCase("on") ||
                        valueStr.equalsIgnoreCase("1");
            } else if (flag.getValueType() == String.class) {
                value = valueStr;
            } else if (flag.getValueType() == Integer.class) {
                // parseInt throws NumberFormatException for text like "ten" or an out-of-range
                // value like "3000000000". The catch below turns that into an invalid-value
                // message.
                value = Integer.parseInt(valueStr);
            } else {
                // Value types other than Boolean, String and Integer keep the raw text,
                // unconverted.
                value = valueStr;
            }
        } catch (Exception e) {
            // Any exception from the conversion above ends the command before the API is called,
            // so no partial value is written.
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Invalid value '").color(Color.RED),
                    Message.raw(valueStr).color(Color.WHITE),
                    Message.raw("' for flag ").color(Color.RED),
                    Message.raw(flag.getKey()).color(Color.WHITE)));
            return;
        }

        // Set the member flag
        CompletableFuture<Boolean> future = regionAPI.setMemberFlag(regionName, flag, value);

        // The callback gets either a Boolean or a throwable. On success it echoes the converted
        // value, so a boolean input of "yes" is shown as "true".
        future.whenComplete((success, error) -> {
            if (error != null) {
                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("Error setting member flag: ").color(Color.RED),
                        Message.raw(error.getMessage()).color(Color.WHITE)));
                return;
            }

            if (success) {
                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("Member flag '").color(Color.GREEN),
                        Message.raw(flag.getKey()).color(Color.WHITE),
                        Message.raw("' set to '").color(Color.GREEN),
                        Message.raw(value.toString()).color(Color.WHITE),
                        Message.raw("' for region '").color(Color.GREEN),
                        Message.raw(regionName).color(Color.WHITE),
                        Message.raw("'").color(Color.GREEN)));
            } else {
                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("Failed to set member flag.").color(Color.RED)));
            }
        });
    }
}
