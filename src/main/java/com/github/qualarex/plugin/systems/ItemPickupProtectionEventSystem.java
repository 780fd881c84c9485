/*
 * Cancels an interactive item pickup when the "item.pickup" flag denies it for the player at the
 * player's own block position, and sends the player a deny message. handle requires both Player
 * and PlayerRef components and lets holders of the flag's bypass permission through. It then
 * floors the player's position to block coordinates and asks RegionManager whether the flag allows
 * that player there. On denial the applicable region's message for the flag is used, or a fixed
 * fallback when no region applies.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public class ItemPickupProtectionEventSystem extends EntityEventSystem<EntityStore, InteractivelyPickupItemEvent> {

    public ItemPickupProtectionEventSystem() {
        // Subscribes to InteractivelyPickupItemEvent, the event this system may cancel.
        super(InteractivelyPickupItemEvent.class);
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull InteractivelyPickupItemEvent event) {

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // Non-player entities, or players missing either component, pick up items unchecked.
        if (playerRef == null || player == null) {
            return;
        }

        RegionFlag pickupFlag = RegionFlag.fromKey("item.pickup");
        // With no registered "item.pickup" flag the pickup is not restricted.
        if (pickupFlag == null) {
            return;
        }

        // Check bypass permission
        if (player.hasPermission(pickupFlag.getBypassPermission())) {
            // Bypass is checked before the position lookup, so permitted players skip all region
            // queries.
            return;
        }

        // Get player position
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform there is no position to check, so the pickup is allowed.
        if (transform == null) {
            return;
        }

        // Flooring gives the block the player stands in, so a position of -0.5 counts as block -1.
        int x = (int) Math.floor(transform.getPosition().getX());
        int y = (int) Math.floor(transform.getPosition().getY());
        int z = (int) Math.floor(transform.getPosition().getZ());

        // Get world UUID
        assert player.getWorld() != null;
        UUID worldId = player.getWorld().getWorldConfig().getUuid();

        // Get RegionManager
        RegionManager manager = RegionManager.getInstance();

        // Check if item pickup is allowed at the position for this player
        boolean canPickupItems = manager.isAllowedAt(worldId, x, y, z, pickupFlag, playerRef.getUuid());

        // The item's own location is not consulted; only where the player stands decides.
        if (!canPickupItems) {
            // Cancel the pickup
            event.setCancelled(true);

            // Get specific deny message
            AbstractRegion region = manager.getApplicableRegionAt(worldId, x, y, z);
            String denyMessage;
            if (region != null) {
                // The region's message is specific to the item.pickup flag; the fallback below is
                // used only when no region applies at the block.
                denyMessage = region.getDenyMessageForFlag(pickupFlag);
            } else {
                // Use default deny message for item pickup
                denyMessage = "No puedes recoger items en esta área.";
            }

            player.sendMessage(Message.join(
                    Message.raw("[RegionManager] ").color(Color.YELLOW),
                    Message.raw("» ").color(Color.DARK_GRAY),
                    Message.raw(denyMessage).color(Color.RED)));
        }
    }

    /**
     * Returns the query for this system. We only care about entities with
     * PlayerRef components.
     */
    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Queries by the PlayerRef component type, limiting handle to player entities.
        return PlayerRef.getComponentType();
    }

    /**
     * Returns the dependencies of this system.
     */
    @NonNullDecl
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        // Declares RootDependency.first() as the only ordering dependency.
        return Collections.singleton(RootDependency.first());
    }
}
