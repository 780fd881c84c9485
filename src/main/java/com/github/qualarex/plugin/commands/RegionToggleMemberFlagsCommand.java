/*
 * Handles the membermode subcommand, which writes the boolean members-use-global-flags flag on a
 * named region. True means members use the same flags as everyone else, and false gives members
 * their own values. The region is looked up first, and then the caller must hold region.admin or
 * be an owner according to RegionAPI.isOwner. The flag definition comes from the RegionFlag
 * registry, the write goes through RegionAPI.setRegionFlag, and the asynchronous result is turned
 * into a chat reply.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class RegionToggleMemberFlagsCommand extends AbstractPlayerCommand {

    private final RequiredArg<String> regionNameArg;
    private final RequiredArg<Boolean> toggleArg;
    private final RegionAPI regionAPI;

    public RegionToggleMemberFlagsCommand() {
        super("membermode", "Toggle between global and member-specific flags");
        this.regionAPI = RegionAPIFactory.getAPI();
        this.regionNameArg = withRequiredArg("region",
                "Name of the region",
                ArgTypes.STRING);
        // Parsed as a boolean; true selects global flags and false selects member-specific flags,
        // matching the reply text below.
        this.toggleArg = withRequiredArg("mode",
                "true for global flags, false for member-specific",
                ArgTypes.BOOLEAN);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                          @Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> ref,
                          @Nonnull PlayerRef playerRef,
                          @Nonnull World world) {

        Player player = store.getComponent(ref, Player.getComponentType());
        String regionName = regionNameArg.get(context);
        boolean useGlobal = toggleArg.get(context);
        UUID executorId = playerRef.getUuid();

        // Unlike the priority command, existence is checked before permissions here, so any caller
        // who names an unknown region gets the not-found reply.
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

        // Both values are computed up front, and either one is enough to proceed.
        boolean isAdmin = player.hasPermission("region.admin");
        boolean isOwner = regionAPI.isOwner(regionName, executorId);

        if (!isAdmin && !isOwner) {
            player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Only administrators or region owners can modify the member flag mode.").color(Color.RED)
            ));
            return;
        }

        // fromKey returns null when the key is not in the registry, which
        // RegionFlag.registerStandardFlags fills. In that case a future already completed with
        // false is used, so the same callback reports the generic failure instead of throwing.
        RegionFlag membersUseGlobalFlag = RegionFlag.fromKey("members-use-global-flags");
        CompletableFuture<Boolean> future;
        if (membersUseGlobalFlag != null) {
            future = regionAPI.setRegionFlag(regionName, membersUseGlobalFlag, useGlobal);
        } else {
            future = CompletableFuture.completedFuture(false);
        }

        // The callback may run at once on this thread when the future is already complete, as in
        // the missing-flag case, or later on the thread that completes the write. The reply
        // wording and colour depend on useGlobal.
        future.whenComplete((success, error) -> {
            if (error != null) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Error: ").color(Color.RED),
                    Message.raw(error.getMessage()).color(Color.WHITE)
                ));
            } else if (success) {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Member flag mode for '").color(Color.GREEN),
                    Message.raw(regionName).color(Color.WHITE),
                    Message.raw("' set to: ").color(Color.GREEN),
                    Message.raw(useGlobal ? "GLOBAL FLAGS" : "MEMBER-SPECIFIC FLAGS").color(useGlobal ? Color.CYAN : Color.YELLOW),
                    Message.raw("\n").color(Color.GREEN),
                    Message.raw(useGlobal 
                        ? "Members will use the same flags as everyone else." 
                        : "Members will have their own set of flags that can be customized.").color(Color.GRAY)
                ));
            } else {
                player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Failed to set member flag mode.").color(Color.RED)
                ));
            }
        });
    }
}
