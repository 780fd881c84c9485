/*
 * Checks each craft-recipe event on a player entity against the player.craft flag. Unlike the
 * block systems there is no target block, so the player's own position from TransformComponent is
 * floored to block coordinates. That position is sent with the player and world ids to
 * RegionProtectionHelper, and a true result cancels the craft. ItemDropProtectionEventSystem takes
 * the same steps with item.drop.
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
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Cancels crafting where the player.craft flag denies it at the player's position, then tells
 * the player why.
 */
public class CraftingProtectionEventSystem extends EntityEventSystem<EntityStore, CraftRecipeEvent> {

    /**
     * Registers CraftRecipeEvent as the event type delivered to handle.
     */
    public CraftingProtectionEventSystem() {
        super(CraftRecipeEvent.class);
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull CraftRecipeEvent event) {

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // TransformComponent is needed here because the check uses where the player stands; the
        // block systems never read it.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());

        // If any of the three components or the world is missing, the craft goes on without a
        // check.
        if (playerRef == null || player == null || transform == null || player.getWorld() == null) {
            return;
        }

        // Flooring gives the block the player stands in, as in ItemPickupProtectionEventSystem.
        Vector3d position = transform.getPosition();
        // Math.floor is used instead of a plain int cast because the cast rounds toward zero. For
        // example, an x of -0.5 floors to -1 but casts to 0, which would test the wrong block on
        // the negative side.
        if (RegionProtectionHelper.checkAndCancelAction(
                player,
                playerRef.getUuid(),
                player.getWorld().getWorldConfig().getUuid(),
                (int) Math.floor(position.getX()),
                (int) Math.floor(position.getY()),
                (int) Math.floor(position.getZ()),
                "player.craft",
                "You cannot craft items in this area.")) {
            // Only a true result cancels; this code never clears a cancel already set.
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
