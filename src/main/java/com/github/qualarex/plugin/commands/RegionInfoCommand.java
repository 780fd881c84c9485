/*
 * Answers a player's request for details about one region, picked either by name or by the block
 * the player stands in, and replies with one colored chat message. execute resolves the region
 * through the shared region API. It then works out whether the caller is an admin, owner or member
 * and passes that single yes/no to sendRegionInfo. sendRegionInfo chains the private builders in a
 * fixed order: basic fields and bounds, the caller's own permissions, non-default flags, then
 * either owner and member lists with member settings or a count-only notice. Each builder takes
 * the message built so far and returns a new joined Message, so call order is display order.
 */
package com.github.qualarex.plugin.commands;

import com.github.qualarex.plugin.api.RegionAPIFactory;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.region.BoundedRegion;
import com.github.qualarex.plugin.region.GlobalRegion;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.awt.Color;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Region info command with permission-based detail display:
 * - Basic info (for all players): name, world, type, bounds, priority, own permissions, non-default flags
 * - Detailed info (for owners/members/admin): owners, members, member settings
 */
public class RegionInfoCommand extends AbstractPlayerCommand {
    /**
     * Optional string argument; when it is absent, execute falls back to the region covering the
     * player's current block.
     */
    private final OptionalArg<String> regionNameArg;
    /**
     * Static, so every instance and all the static helpers share one API object, taken from
     * RegionAPIFactory once when the class is initialized.
     */
    private static final RegionAPI regionAPI = RegionAPIFactory.getAPI();

    public RegionInfoCommand() {
        super("info", "Show information about a region");
        // The "name" argument is checked with provided(context) twice in execute: once to choose
        // the lookup and again to choose the not-found wording.
        this.regionNameArg = this.withOptionalArg("name", "Name of the region (or empty for current region)", ArgTypes.STRING);
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // The Player component supplies sendMessage and hasPermission for everything below.
        Player player = store.getComponent(ref, Player.getComponentType());
        Optional<AbstractRegion> regionOpt = Optional.empty();

        // Get target region (by name or at player's position)
        if (regionNameArg.provided(context)) {
            String regionName = regionNameArg.get(context);
            // The lookup takes only the name and no world id, so the current world does not narrow
            // the search here.
            regionOpt = regionAPI.getRegion(regionName);
        } else {
            // Show info for region player is standing in
            UUID worldId = world.getWorldConfig().getUuid();
            // Flooring gives the block the player stands in, so 3.7 becomes 3 and -3.7 becomes -4,
            // before the region lookup.
            int x = (int) Math.floor(playerRef.getTransform().getPosition().x);
            int y = (int) Math.floor(playerRef.getTransform().getPosition().y);
            int z = (int) Math.floor(playerRef.getTransform().getPosition().z);
            // getApplicableRegionAt returns at most one region for the block; which region wins
            // where several overlap is decided inside the API, not here.
            regionOpt = regionAPI.getApplicableRegionAt(worldId, x, y, z);
        }

        // An empty result ends the command after one message. "Region not found" fits a named
        // lookup, while a position lookup reports that the player is outside every region.
        if (regionOpt.isEmpty()) {
            if (regionNameArg.provided(context)) {
                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("Region not found.").color(Color.RED)
                ));
            } else {
                player.sendMessage(Message.join(
                        Message.raw("[RegionManager] ").color(Color.YELLOW),
                        Message.raw("You are not inside any region.").color(Color.WHITE)
                ));
            }
            return;
        }

        AbstractRegion region = regionOpt.get();
        // The caller's UUID is checked against the region's owner and member sets by region name.
        UUID playerId = playerRef.getUuid();

        // Determine permission level
        boolean isOwnerOrMember = regionAPI.isOwner(region.getName(), playerId) ||
                regionAPI.isMember(region.getName(), playerId);
        // The region.admin permission alone is enough for details, even for a player who is
        // neither owner nor member.
        boolean isAdmin = player.hasPermission("region.admin");
        // Details are for admins, owners and members only.
        boolean canViewDetails = isAdmin || isOwnerOrMember;

        // Display info based on permission level
        sendRegionInfo(playerRef, region, player, canViewDetails);
    }

    /**
     * Send formatted region information
     */
    public static void sendRegionInfo(@NonNullDecl PlayerRef ref, AbstractRegion region, Player player, boolean canViewDetails) {
        // Basic info (always shown)
        Message info = buildBasicInfo(region);

        // Player's own permissions (always shown)
        UUID playerId = ref.getUuid();
        // isOwner, isMember and canModifyFlags are each evaluated twice: once for the Yes/No text
        // and once for its color. Can Modify Flags is Yes for region.admin, or for an owner when
        // owners-modify-flags is true; membership alone gives No.
        info = Message.join(info,
                Message.raw("\n\n  Your Permissions:").color(Color.GRAY),
                Message.raw("\n    • Owner: ").color(Color.GRAY),
                Message.raw(regionAPI.isOwner(region.getName(), playerId) ? "Yes" : "No")
                        .color(regionAPI.isOwner(region.getName(), playerId) ? Color.YELLOW : Color.RED),
                Message.raw("\n    • Member: ").color(Color.GRAY),
                Message.raw(regionAPI.isMember(region.getName(), playerId) ? "Yes" : "No")
                        .color(regionAPI.isMember(region.getName(), playerId) ? Color.CYAN : Color.RED),
                Message.raw("\n    • Can Modify Flags: ").color(Color.GRAY),
                Message.raw(canModifyFlags(player, ref, region) ? "Yes" : "No")
                        .color(canModifyFlags(player, ref, region) ? Color.GREEN : Color.RED)
        );

        // Flags (always shown, but only non-default values)
        info = addNonDefaultFlags(info, region);

        // Detailed info (only for owners/members/admin)
        if (canViewDetails) {
            // canViewDetails comes from the caller, and sendRegionInfo makes no permission check
            // of its own, so the caller decides who sees owner and member names.
            info = addDetailedInfo(info, region);
        } else {
            info = addLimitedInfo(info, region);
        }

        // The whole report is sent as a single message, built up across all the steps above.
        player.sendMessage(info);
    }

    /**
     * Build basic region information
     */
    private static Message buildBasicInfo(AbstractRegion region) {
        // The type shows "Global Region" only for GlobalRegion instances; any other subclass is
        // labeled "Bounded Region".
        Message info = Message.join(
                Message.raw("[RegionManager] Information for '").color(Color.YELLOW),
                Message.raw(region.getName()).color(Color.BLUE),
                Message.raw("':").color(Color.YELLOW),
                Message.raw("\n  World: ").color(Color.GRAY),
                Message.raw(region.getWorldId().toString()).color(Color.WHITE),
                Message.raw("\n  Priority: ").color(Color.GRAY),
                Message.raw(String.valueOf(region.getPriority())).color(Color.YELLOW),
                Message.raw("\n  Type: ").color(Color.GRAY),
                Message.raw(region instanceof GlobalRegion ? "Global Region" : "Bounded Region")
                        .color(region instanceof GlobalRegion ? Color.CYAN : Color.GREEN)
        );

        // Add bounds for bounded regions
        if (region instanceof BoundedRegion boundedRegion) {
            // Size counts both the low and high corners as inside, so each axis is high - low + 1.
            // For example, low X 0 and high X 9 gives 10 blocks.
            WorldBounds bounds = boundedRegion.getBounds();
            info = Message.join(info,
                    Message.raw("\n  Bounds: ").color(Color.GRAY),
                    Message.raw(String.format("(%d, %d, %d) to (%d, %d, %d)",
                            bounds.getLowBoundX(), bounds.getLowBoundY(), bounds.getLowBoundZ(),
                            bounds.getHighBoundX(), bounds.getHighBoundY(), bounds.getHighBoundZ()))
                            .color(Color.WHITE),
                    Message.raw("\n  Size: ").color(Color.GRAY),
                    Message.raw(String.format("%d x %d x %d blocks",
                            bounds.getHighBoundX() - bounds.getLowBoundX() + 1,
                            bounds.getHighBoundY() - bounds.getLowBoundY() + 1,
                            bounds.getHighBoundZ() - bounds.getLowBoundZ() + 1))
                            .color(Color.WHITE)
            );
        } else {
            // Any other region covers the entire world
            info = Message.join(info,
                    Message.raw("\n  Bounds: ").color(Color.GRAY),
                    Message.raw("Global (entire world)").color(Color.CYAN)
            );
        }

        // The returned Message is the base that sendRegionInfo keeps joining onto.
        return info;
    }

    /**
     * Add non-default flags to the info message
     */
    private static Message addNonDefaultFlags(Message info, AbstractRegion region) {
        // Which flags count as non-default is decided by getNonDefaultFlags. When the map is
        // empty, the Flags heading is left out as well.
        Map<RegionFlag, Object> nonDefaultFlags = region.getNonDefaultFlags();

        if (!nonDefaultFlags.isEmpty()) {
            info = Message.join(info,
                    Message.raw("\n\n  Flags:").color(Color.GRAY)
            );

            // Flags print in the map's iteration order; no sorting happens here.
            for (Map.Entry<RegionFlag, Object> entry : nonDefaultFlags.entrySet()) {
                Color flagColor = Color.GREEN;
                String flagKey = entry.getKey().getKey();

                // Color code special flags
                if (flagKey.equals("owners-modify-flags")) {
                    // owners-modify-flags is always yellow, whatever its value.
                    flagColor = Color.YELLOW;
                } else if (flagKey.equals("members-use-global-flags")) {
                    // equals(true) compares against the boxed Boolean.TRUE, so only a Boolean true
                    // value picks cyan. False, or a value of any other type, picks orange.
                    flagColor = entry.getValue().equals(true) ? Color.CYAN : Color.ORANGE;
                }

                // Each flag appears as "key: value", with the value rendered through its toString.
                info = Message.join(info,
                        Message.raw("\n    • ").color(Color.DARK_GRAY),
                        Message.raw(flagKey).color(flagColor),
                        Message.raw(": ").color(Color.GRAY),
                        Message.raw(entry.getValue().toString()).color(Color.WHITE)
                );
            }
        }

        return info;
    }

    /**
     * Add detailed information for owners/members/admins
     */
    private static Message addDetailedInfo(Message info, AbstractRegion region) {
        // Owners
        if (!region.getOwners().isEmpty()) {
            // The header shows the owner count, e.g. "Owners (2):", before the names.
            info = Message.join(info,
                    Message.raw("\n\n  Owners (").color(Color.GRAY),
                    Message.raw(String.valueOf(region.getOwners().size())).color(Color.YELLOW),
                    Message.raw("):").color(Color.GRAY)
            );

            // Each owner is shown through getPlayerName. That gives the username when Universe
            // finds the player, and otherwise the first eight UUID characters followed by "...".
            for (UUID ownerId : region.getOwners()) {
                String ownerName = getPlayerName(ownerId);
                info = Message.join(info,
                        Message.raw("\n    • ").color(Color.DARK_GRAY),
                        Message.raw(ownerName != null ? ownerName : ownerId.toString().substring(0, 8) + "...")
                                .color(Color.YELLOW)
                );
            }
        }

        // Members
        if (!region.getMembers().isEmpty()) {
            // Unlike the Owners header, this one has no leading blank line, so members follow
            // directly under the owner list.
            info = Message.join(info,
                    Message.raw("\n  Members (").color(Color.GRAY),
                    Message.raw(String.valueOf(region.getMembers().size())).color(Color.CYAN),
                    Message.raw("):").color(Color.GRAY)
            );

            for (UUID memberId : region.getMembers()) {
                String memberName = getPlayerName(memberId);
                info = Message.join(info,
                        Message.raw("\n    • ").color(Color.DARK_GRAY),
                        Message.raw(memberName != null ? memberName : memberId.toString().substring(0, 8) + "...")
                                .color(Color.CYAN)
                );
            }
        }

        // Member permission settings
        RegionFlag useGlobalFlag = RegionFlag.fromKey("members-use-global-flags");
        RegionFlag ownersModifyFlag = RegionFlag.fromKey("owners-modify-flags");
        RegionFlag membersInviteFlag = RegionFlag.fromKey("members-can-invite");

        // If fromKey returns null because a key is unknown, fixed fallbacks are shown instead: Use
        // Global Flags Yes, Owners Can Modify Yes, Members Can Invite No.
        boolean useGlobalFlags = useGlobalFlag != null ? region.getBoolean(useGlobalFlag) : true;
        boolean ownersCanModify = ownersModifyFlag != null ? region.getBoolean(ownersModifyFlag) : true;
        boolean membersCanInvite = membersInviteFlag != null ? region.getBoolean(membersInviteFlag) : false;

        // These three settings are shown even when the region has no owners and no members.
        info = Message.join(info,
                Message.raw("\n  Member Settings:").color(Color.GRAY),
                Message.raw("\n    • Use Global Flags: ").color(Color.GRAY),
                Message.raw(useGlobalFlags ? "Yes" : "No").color(useGlobalFlags ? Color.CYAN : Color.ORANGE),
                Message.raw("\n    • Owners Can Modify Flags: ").color(Color.GRAY),
                Message.raw(ownersCanModify ? "Yes" : "No").color(ownersCanModify ? Color.GREEN : Color.RED),
                Message.raw("\n    • Members Can Invite: ").color(Color.GRAY),
                Message.raw(membersCanInvite ? "Yes" : "No").color(membersCanInvite ? Color.GREEN : Color.RED)
        );

        return info;
    }

    /**
     * Add limited information message (for non-owners/members)
     */
    private static Message addLimitedInfo(Message info, AbstractRegion region) {
        // The notice is always added for callers without detail rights, whether or not the region
        // has owners or members.
        info = Message.join(info,
                Message.raw("\n\n  ").color(Color.GRAY),
                Message.raw("You need to be an owner, member, or admin to view additional details.")
                        .color(Color.RED)
        );

        // Show minimal info about number of owners/members without names
        if (!region.getOwners().isEmpty() || !region.getMembers().isEmpty()) {
            // Only counts are shown, never names, and the line is skipped only when both sets are
            // empty. For example, 0 owners and 2 members still prints "0 owner(s) and 2
            // member(s)."
            info = Message.join(info,
                    Message.raw("\n  ").color(Color.GRAY),
                    Message.raw("This region has ").color(Color.GRAY),
                    Message.raw(String.valueOf(region.getOwners().size())).color(Color.YELLOW),
                    Message.raw(" owner(s) and ").color(Color.GRAY),
                    Message.raw(String.valueOf(region.getMembers().size())).color(Color.CYAN),
                    Message.raw(" member(s).").color(Color.GRAY)
            );
        }

        return info;
    }

    /**
     * Check if player can modify region flags
     */
    private static boolean canModifyFlags(Player player, PlayerRef ref, AbstractRegion region) {
        UUID playerId = ref.getUuid();

        // The admin permission returns true before any region lookup is made.
        if (player.hasPermission("region.admin")) {
            return true;
        }

        // Owners are allowed only while owners-modify-flags is true; if fromKey finds no such
        // flag, the result is false.
        if (regionAPI.isOwner(region.getName(), playerId)) {
            RegionFlag ownersModifyFlag = RegionFlag.fromKey("owners-modify-flags");
            return ownersModifyFlag != null && region.getBoolean(ownersModifyFlag);
        }

        // Members and everyone else get false here, whatever the flags say.
        return false;
    }

    /**
     * Get player name from UUID
     */
    public static String getPlayerName(UUID uuid) {
        try {
            // A null result and any exception from the Universe lookup both fall back to the first
            // UUID group, the eight hex digits before the first hyphen, plus "...".
            PlayerRef player = Universe.get().getPlayer(uuid);
            if (player != null) {
                return player.getUsername();
            }
            return uuid.toString().substring(0, 8) + "...";
        } catch (Exception e) {
            return uuid.toString().substring(0, 8) + "...";
        }
    }
}
