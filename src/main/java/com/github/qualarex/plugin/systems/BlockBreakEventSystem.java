/*
 * Handles each break-block event raised on a player entity. It looks up the entity's Player and
 * PlayerRef components. It then asks RegionProtectionHelper whether the action.break flag stops
 * this player at the target block's coordinates in the player's world, and cancels the event when
 * the helper returns true. BlockPlaceEventSystem follows the same pattern with another flag key
 * and message.
 */
package com.github.qualarex.plugin.systems;

import com.github.qualarex.plugin.systems.util.RegionProtectionHelper;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Cancels block breaking where the action.break flag denies it at the block's position, then
 * tells the player why.
 */
public class BlockBreakEventSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    /**
     * Passing the event class ties this system to BreakBlockEvent, so handle receives only that
     * event type.
     */
    public BlockBreakEventSystem() {
        super(BreakBlockEvent.class);
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull BreakBlockEvent event) {

        // The index picks this entity's row in the chunk, and both components are read from the
        // store through that reference.
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // An entity lacking either component, or a player not in a world, returns early and the
        // break goes ahead unchecked. The world check also guards the getWorldConfig call below.
        if (playerRef == null || player == null || player.getWorld() == null) {
            return;
        }

        // The flag is checked where the block is, not where the player stands.
        if (RegionProtectionHelper.checkAndCancelAction(
                player,
                playerRef.getUuid(),
                player.getWorld().getWorldConfig().getUuid(),
                event.getTargetBlock().getX(),
                event.getTargetBlock().getY(),
                event.getTargetBlock().getZ(),
                "action.break",
                "You cannot break blocks in this area.")) {
            // Only a true result cancels, and this code never sets the flag back to false, so a
            // cancel made before this point stays in place.
            event.setCancelled(true);
        }
    }

    /**
     * Returns the query for this system. We only care about entities with
     * PlayerRef components.
     */
    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }

    /**
     * Returns the dependencies of this system.
     */
    @NonNullDecl
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return Collections.singleton(RootDependency.first());
    }
}
