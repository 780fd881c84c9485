/*
 * Handles /region delete <name>. Players must hold the region.admin permission, while non-player
 * senders such as the console skip that check. It calls removeRegion without waiting. The
 * completion callback sends the sender one of three messages: an error with the exception message,
 * success when the result is Boolean.TRUE, or not found for any other result. No existence check
 * happens here, so a missing name is reported only through the result of removeRegion.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class RegionDeleteCommand extends CommandBase {

    private final RequiredArg<String> regionNameArg;
    private final RegionAPI regionAPI;

    public RegionDeleteCommand() {
        super("delete", "Delete a region");
        // The API is taken from the factory once, when the command is constructed.
        this.regionAPI = RegionAPIFactory.getAPI();
        this.regionNameArg = withRequiredArg("name", "Name of the region to delete", ArgTypes.STRING);
    }

    @Override
    protected void executeSync(@Nonnull CommandContext context) {
        String regionName = regionNameArg.get(context);

        // The permission gate applies only to players, so console and other non-player senders can
        // always delete.
        if (context.isPlayer()) {
            Player player = context.senderAs(Player.class);
            if (!player.hasPermission("region.admin")) {
                context.sendMessage(Message.raw("You don't have permission to delete regions.")
                    .color(java.awt.Color.RED));
                return;
            }
        }

        // The region name is passed to removeRegion as typed, with no check that it exists first.
        CompletableFuture<Boolean> future = regionAPI.removeRegion(regionName);

        // Replies go through context rather than a Player, so the same path works for both console
        // and player senders.
        future.whenComplete((success, error) -> {
            if (error != null) {
                context.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                    Message.raw("Error deleting region: ").color(java.awt.Color.RED),
                    Message.raw(error.getMessage()).color(java.awt.Color.WHITE)
                ));
            } else if (Boolean.TRUE.equals(success)) {
                context.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                    Message.raw("Region '").color(java.awt.Color.GREEN),
                    Message.raw(regionName).color(java.awt.Color.WHITE),
                    Message.raw("' deleted successfully!").color(java.awt.Color.GREEN)
                ));
            } else {
                // This branch covers both false and null results, so the message cannot tell "not
                // found" apart from other refusals.
                context.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(java.awt.Color.YELLOW),
                    Message.raw("Region '").color(java.awt.Color.RED),
                    Message.raw(regionName).color(java.awt.Color.WHITE),
                    Message.raw("' not found or couldn't be deleted.").color(java.awt.Color.RED)
                ));
            }
        });
    }
}
