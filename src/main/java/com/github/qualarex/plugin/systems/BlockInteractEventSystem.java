/*
 * Cancels a player's block use before it takes effect when region flags at the target block deny
 * it, then tells the player why. handle maps the lower-cased block id to a flag key through
 * determineFlagKey and skips players holding that flag's bypass permission. It then asks
 * RegionManager whether both the general "interact" flag and the specific flag allow this player
 * at the block. A denial cancels the event and sends the region's deny message for the specific
 * flag, or getDefaultDenyMessage's text when no region applies. getQuery limits handling to
 * entities with a PlayerRef component.
 */
package com.github.qualarex.plugin.systems;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class BlockInteractEventSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {

    public BlockInteractEventSystem() {
        // Registers for the pre-use event, so cancelling it here stops the block use.
        super(UseBlockEvent.Pre.class);
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull UseBlockEvent.Pre event) {

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // Entities lacking either the Player or the PlayerRef component are not checked, so their
        // block use goes ahead.
        if (playerRef == null || player == null) {
            return;
        }

        // Check what type of block is being interacted with
        BlockType blockType = event.getBlockType();
        // Lower-casing with Locale.ROOT makes the substring tests in determineFlagKey
        // case-insensitive whatever the server locale.
        String blockName = blockType.getId().toLowerCase(Locale.ROOT);

        String flagKey = determineFlagKey(blockName);
        RegionFlag flag = RegionFlag.fromKey(flagKey);

        // A key that RegionFlag does not recognise leaves the interaction unchecked.
        if (flag == null) {
            return;
        }

        // Check bypass permission
        if (player.hasPermission(flag.getBypassPermission())) {
            // The bypass permission of the specific flag also skips the general "interact" check
            // below.
            return;
        }

        // Get position of interaction
        int x = (int) event.getTargetBlock().getX();
        int y = (int) event.getTargetBlock().getY();
        int z = (int) event.getTargetBlock().getZ();

        // Get world UUID
        assert player.getWorld() != null;
        UUID worldId = player.getWorld().getWorldConfig().getUuid();

        // Get RegionManager
        RegionManager manager = RegionManager.getInstance();

        // Check if interaction is allowed at the position for this flag
        // First check general interact flag, then specific flag (unless they're the same)
        RegionFlag generalInteractFlag = RegionFlag.fromKey("interact");
        // Starts true so that, for a plain "interact" key or when no general flag exists, only the
        // specific check decides; a chest thus needs both "interact" and "interact.chest" allowed.
        boolean generalInteractAllowed = true;

        if (generalInteractFlag != null && !flagKey.equals("interact")) {
            generalInteractAllowed = manager.isAllowedAt(worldId, x, y, z, generalInteractFlag, playerRef.getUuid());
        }

        // Check specific flag
        boolean specificFlagAllowed = manager.isAllowedAt(worldId, x, y, z, flag, playerRef.getUuid());

        // Either denial cancels the use; the message still comes from the specific flag even when
        // only the general check failed.
        if (!generalInteractAllowed || !specificFlagAllowed) {
            // Cancel the interaction
            event.setCancelled(true);

            // Get specific deny message
            AbstractRegion region = manager.getApplicableRegionAt(worldId, x, y, z);
            String denyMessage;

            // Determine appropriate deny message
            if (region != null) {
                denyMessage = region.getDenyMessageForFlag(flag);
            } else {
                // Use default deny message based on the specific flag
                denyMessage = getDefaultDenyMessage(flagKey);
            }

            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("» ").color(Color.DARK_GRAY),
                    Message.raw(denyMessage).color(Color.RED)));
        }
    }

    /**
     * Determines the appropriate flag key based on the block type.
     */
    private String determineFlagKey(String blockName) {
        // Tests run in order and the first match wins. An id containing both "chest" and "door"
        // maps to "interact.chest". One holding "bench" maps to "interact.bench" unless it also
        // holds "furniture", which makes it "interact.chair". "container" is tested last, and ids
        // matching none keep "interact".
        String flagKey = "interact"; // default

        if (blockName.contains("chest")) {
            flagKey = "interact.chest";
        } else if (blockName.contains("bench") && !blockName.contains("furniture")) {
            flagKey = "interact.bench";
        } else if (blockName.contains("door")) {
            flagKey = "interact.door";
        } else if (blockName.contains("chair") || blockName.contains("stool")
                || (blockName.contains("bench") && blockName.contains("furniture"))) {
            flagKey = "interact.chair";
        } else if (blockName.contains("portal") || blockName.contains("teleporter")) {
            flagKey = "interact.portal";
        } else if (blockName.contains("container")) {
            flagKey = "interact.container";
        }

        return flagKey;
    }

    /**
     * Gets the default deny message based on the flag key.
     */
    private String getDefaultDenyMessage(String flagKey) {
        // "interact" and any unlisted key share the same generic message.
        switch (flagKey) {
            case "interact.chest":
                return "You cannot access chest containers in this area.";
            case "interact.bench":
                return "You cannot access furniture containers in this area.";
            case "interact.door":
                return "You cannot access doors in this area.";
            case "interact.chair":
                return "You cannot access chairs and stools in this area.";
            case "interact.portal":
                return "You cannot access portals and teleporters in this area.";
            case "interact.container":
                return "You cannot access containers in this area.";
            case "interact":
                return "You cannot interact with blocks in this area.";
            default:
                return "You cannot interact with blocks in this area.";
        }
    }

    /**
     * Returns the query for this system. We only care about entities with
     * PlayerRef components.
     */
    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // The PlayerRef component type serves as the query, so handle runs only for player
        // entities.
        return PlayerRef.getComponentType();
    }

    /**
     * Returns the dependencies of this system.
     */
    @NonNullDecl
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        // Declares RootDependency.first() as the system's sole ordering dependency.
        return Collections.singleton(RootDependency.first());
    }
}
