/*
 * Handles the priority subcommand for a player. It reads a region name and an integer priority,
 * checks that the caller holds region.admin or owns the region, confirms the region exists, and
 * bounds the priority to 0 through 1000. It then asks the shared RegionAPI to store the priority.
 * The checks run in that order, and each failure sends a chat message and returns before any
 * update is requested. The result of the asynchronous update is reported to the same player from
 * the future's completion callback.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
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
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class RegionPriorityCommand extends AbstractPlayerCommand {

    private final RequiredArg<String> regionNameArg;
    private final RequiredArg<Integer> priorityArg;
    /**
     * Obtained once from RegionAPIFactory when the command is constructed, then reused for every
     * execution.
     */
    private final RegionAPI regionAPI;

    public RegionPriorityCommand() {
        super("priority", "Set priority for a region");
        this.regionAPI = RegionAPIFactory.getAPI();
        this.regionNameArg = withRequiredArg("region",
                "Name of the region",
                ArgTypes.STRING);
        this.priorityArg = withRequiredArg("priority",
                "Priority value (higher = more important)",
                ArgTypes.INTEGER);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef,
                          @Nonnull World world) {

        // The Player component is used both for the permission check and for every reply,
        // including the replies sent later from the completion callback.
        Player player = store.getComponent(ref, Player.getComponentType());
        String regionName = regionNameArg.get(context);
        int priority = priorityArg.get(context);

        assert player != null;

        // The permission check comes before the existence check, so for a caller without
        // region.admin the permission reply is decided before the region is ever looked up.
        if (!player.hasPermission("region.admin")) {
            // Without admin permission, only the region owner may set the priority
            if (!regionAPI.isOwner(regionName, playerRef.getUuid())) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("You don't have permission to set region priority.").color(Color.RED),
                    Message.raw("\nRequired: region.admin permission or be region owner").color(Color.GRAY)
                ));
                return;
            }
        }

        var regionOpt = regionAPI.getRegion(regionName);
        if (regionOpt.isEmpty()) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Region '").color(Color.RED),
                Message.raw(regionName).color(Color.WHITE),
                Message.raw("' not found.").color(Color.RED)
            ));
            return;
        }

        // Both ends are inclusive: 0 and 1000 pass, while -1 and 1001 are rejected. This check
        // runs after the lookup, so an unknown region is reported as not found even when the
        // priority is also out of range.
        if (priority < 0 || priority > 1000) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Priority must be between 0 and 1000.").color(Color.RED)
            ));
            return;
        }

        CompletableFuture<Boolean> future = regionAPI.setRegionPriority(regionName, priority);
        // whenComplete runs the callback on the thread that completes the future, or at once on
        // this thread if the future is already done. A non-null error takes the first branch. A
        // null or false result falls through to the generic failure message, because only
        // Boolean.TRUE counts as success.
        future.whenComplete((success, error) -> {
            if (error != null) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Error setting priority: ").color(Color.RED),
                    Message.raw(error.getMessage()).color(Color.WHITE)
                ));
            } else if (Boolean.TRUE.equals(success)) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Priority for '").color(Color.GREEN),
                    Message.raw(regionName).color(Color.WHITE),
                    Message.raw("' set to ").color(Color.GREEN),
                    Message.raw(String.valueOf(priority)).color(Color.WHITE),
                    Message.raw("").color(Color.GREEN)
                ));
            } else {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Failed to set priority.").color(Color.RED)
                ));
            }
        });
    }
}
