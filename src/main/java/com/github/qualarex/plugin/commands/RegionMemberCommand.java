/*
 * Lets a player add or remove a region's owners or members, or list them, from chat. The command
 * looks up the region, works out whether the caller may manage it, and then either prints a list
 * or resolves the target player to a UUID. It then calls the asynchronous region API and reports
 * the outcome through a callback once the future completes. A caller is allowed if they are an
 * owner, an admin, or a member when the region's members-can-invite flag is true. Changing the
 * owner role further requires being an owner or an admin.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public class RegionMemberCommand extends AbstractPlayerCommand {
    /**
     * All four arguments are required, so even "list" needs a player value, which the list path
     * never reads.
     */
    private final RequiredArg<String> regionNameArg;
    private final RequiredArg<String> playerNameArg;
    private final RequiredArg<String> actionArg;
    private final RequiredArg<String> roleArg;
    /**
     * Fetched once when the command is built. Every region lookup, role check and change goes
     * through this shared API instance.
     */
    private final RegionAPI regionAPI;

    public RegionMemberCommand() {
        super("member", "Manage owners and members of a region");
        this.regionAPI = RegionAPIFactory.getAPI();

        this.regionNameArg = withRequiredArg("region", "Name of the region", ArgTypes.STRING);
        this.playerNameArg = withRequiredArg("player", "Player name or UUID", ArgTypes.STRING);
        this.actionArg = withRequiredArg("action", "Action (add/remove/list)", ArgTypes.STRING);
        this.roleArg = withRequiredArg("role", "Role (owner/member)", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {

        Player player = store.getComponent(ref, Player.getComponentType());

        String regionName = regionNameArg.get(context);
        String playerName = playerNameArg.get(context);
        // Only action and role are lowercased, so "ADD" and "Owner" still match below. The region
        // and player names keep their case as typed.
        String action = actionArg.get(context).toLowerCase();
        String role = roleArg.get(context).toLowerCase();

        // Get region
        Optional<AbstractRegion> regionOpt = regionAPI.getRegion(regionName);
        // An unknown region ends the command before any permission check, and the caller is told
        // which name failed.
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

        // Check permissions based on flags
        boolean isOwner = regionAPI.isOwner(regionName, executorId);
        // A null flag definition becomes an empty Optional, and so does a null result from
        // getBoolean; either case counts as false. A plain member therefore can only manage when
        // the flag is set to true.
        boolean membersCanInvite = Optional.ofNullable(RegionFlag.fromKey("members-can-invite"))
                .map(region::getBoolean)
                .orElse(false);
        boolean isMember = regionAPI.isMember(regionName, executorId);
        boolean isAdmin = player.hasPermission("region.admin");

        // Determine if player can manage members
        boolean canManage = isOwner || (isMember && membersCanInvite) || isAdmin;

        // Example: a member with members-can-invite false and no region.admin permission gets
        // false || (true && false) || false = false and is refused. An admin always passes, even
        // without any role in the region.
        if (!canManage) {
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("You don't have permission to manage members of this region.").color(Color.RED)));
            return;
        }

        // Handle list action
        if (action.equals("list")) {
            // Listing runs before the target player is resolved, so an unknown or placeholder
            // player name does not block it. It still needs the canManage check above.
            if (role.equals("owner")) {
                listOwners(player, region);
            } else if (role.equals("member")) {
                listMembers(player, region);
            } else {
                sendInvalidRoleMessage(player);
            }
            return;
        }

        // Get player UUID
        UUID targetUuid = getPlayerUuid(playerName);
        // A name that matches no player by exact name, ignoring case, ends the command here. A
        // UUID string never fails this check, because it is used as given.
        if(targetUuid == null){
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Player '").color(Color.RED),
                    Message.raw(playerName).color(Color.WHITE),
                    Message.raw("' not found.").color(Color.RED)));
            return;
        }

        // For owner management, check if executor is admin or owner
        if (role.equals("owner") && !isAdmin && !isOwner) {
            // Only reached by someone admitted as a member through members-can-invite who names
            // the owner role. Because this check runs before the action is validated, such a
            // caller sees this message even for an invalid action.
            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("Only owners or admins can manage owners.").color(Color.RED)));
            return;
        }

        // Every branch below either assigns the future or returns after a usage message, so the
        // callback always has a future to attach to.
        CompletableFuture<Boolean> future;

        // Only "add" and "remove" reach the API. Any other action, or any role other than owner or
        // member, sends a usage message with no change made.
        if (action.equals("add")) {
            if (role.equals("owner")) {
                future = regionAPI.addOwner(regionName, targetUuid);
            } else if (role.equals("member")) {
                future = regionAPI.addMember(regionName, targetUuid);
            } else {
                sendInvalidRoleMessage(player);
                return;
            }
        } else if (action.equals("remove")) {
            if (role.equals("owner")) {
                future = regionAPI.removeOwner(regionName, targetUuid);
            } else if (role.equals("member")) {
                future = regionAPI.removeMember(regionName, targetUuid);
            } else {
                sendInvalidRoleMessage(player);
                return;
            }
        } else {
            sendInvalidActionMessage(player);
            return;
        }

        // Handle the result
        future.whenComplete((success, error) -> {
            // whenComplete receives either a Boolean result or a throwable. A future that fails
            // reports the throwable's message instead of a success or failure line.
            if (error != null) {
                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("Error: ").color(Color.RED),
                        Message.raw(error.getMessage()).color(Color.WHITE)));
                return;
            }

            // A future that completes with false, rather than failing, gives a generic line with
            // the lowercased action and the player name as typed, e.g. "Failed to add Steve".
            if (success) {
                // Only add and remove can reach this callback, so any action other than "add" here
                // means remove. Owner is shown in yellow and member in cyan.
                String actionText = action.equals("add") ? "Added" : "Removed";
                Color actionColor = action.equals("add") ? Color.GREEN : Color.ORANGE;

                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw(actionText).color(actionColor),
                        Message.raw(" ").color(actionColor),
                        Message.raw(playerName).color(Color.WHITE),
                        Message.raw(" as ").color(actionColor),
                        Message.raw(role).color(role.equals("owner") ? Color.YELLOW : Color.CYAN),
                        Message.raw(" of '").color(actionColor),
                        Message.raw(regionName).color(Color.WHITE),
                        Message.raw("'").color(actionColor)));
            } else {
                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("Failed to ").color(Color.RED),
                        Message.raw(action).color(Color.WHITE),
                        Message.raw(" ").color(Color.RED),
                        Message.raw(playerName).color(Color.WHITE)));
            }
        });
    }

    /**
     * Builds one message starting from a header and joins a bulleted line for each owner UUID. An
     * empty owner set sends the header alone.
     */
    private void listOwners(Player player, AbstractRegion region) {
        Message msg = Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Owners of '").color(Color.GREEN),
                Message.raw(region.getName()).color(Color.WHITE),
                Message.raw("':").color(Color.GREEN));

        for (UUID ownerId : region.getOwners()) {
            // Each owner gets a display name from getPlayerName. The ternary fallback uses the
            // same shortened UUID form that getPlayerName returns.
            String ownerName = getPlayerName(ownerId);
            msg = Message.join(msg,
                    Message.raw("\n  • ").color(Color.DARK_GRAY),
                    Message.raw(ownerName != null ? ownerName : ownerId.toString().substring(0, 8) + "...").color(Color.WHITE));
        }
        player.sendMessage(msg);
    }

    /**
     * Works the same way as listOwners, but reads the region's member set.
     */
    private void listMembers(Player player, AbstractRegion region) {
        Message msg = Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Members of '").color(Color.GREEN),
                Message.raw(region.getName()).color(Color.WHITE),
                Message.raw("':").color(Color.GREEN));

        for (UUID memberId : region.getMembers()) {
            String memberName = getPlayerName(memberId);
            msg = Message.join(msg,
                    Message.raw("\n  • ").color(Color.DARK_GRAY),
                    Message.raw(memberName != null ? memberName : memberId.toString().substring(0, 8) + "...").color(Color.WHITE));
        }
        player.sendMessage(msg);
    }

    /**
     * Sent for any role other than owner or member, from both the list path and the add/remove
     * paths.
     */
    private void sendInvalidRoleMessage(Player player) {
        player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Invalid role. Use: owner or member").color(Color.RED)));
    }

    /**
     * Sent when the action is none of add, remove or list.
     */
    private void sendInvalidActionMessage(Player player) {
        player.sendMessage(Message.join(
                Message.raw("[RegionManager] ").color(Color.YELLOW),
                Message.raw("Invalid action. Use: add, remove, or list").color(Color.RED)));
    }

    /**
     * Returns the username from the Universe lookup when that lookup yields a player. When it
     * yields null or throws, the result is the first eight characters of the UUID plus "...", e.g.
     * "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567...".
     */
    private String getPlayerName(UUID uuid) {
        try {
            PlayerRef player = Universe.get().getPlayer(uuid);
            if (player != null) {
                return player.getUsername();
            }
            return uuid.toString().substring(0, 8) + "...";
        } catch (Exception e) {
            return uuid.toString().substring(0, 8) + "...";
        }
    }

    /**
     * A string that parses as a UUID is used directly, even if no such player is known to the
     * server. Any other string is looked up as a username with exact, case-insensitive matching,
     * and the result is null when none matches.
     */
    private UUID getPlayerUuid(String playerNameOrUuid){
        UUID targetUuid;
        if (isValidUUID(playerNameOrUuid)) {
            targetUuid = UUID.fromString(playerNameOrUuid);
        } else {
            PlayerRef target = Universe.get().getPlayerByUsername(playerNameOrUuid, NameMatching.EXACT_IGNORE_CASE);
            targetUuid = target != null ? target.getUuid() : null;
        }
        return targetUuid;
    }

    /**
     * Returns false for null or for any string UUID.fromString rejects, catching its
     * IllegalArgumentException. This lets getPlayerUuid test the input before parsing it for real.
     */
    public static boolean isValidUUID(String str) {
        if (str == null) return false;
        try {
            UUID.fromString(str);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
