package com.github.qualarex.plugin.systems;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * Ticks every entity that has a TransformComponent. Players are skipped, and each entity is
 * sampled once per checkIntervalTicks.
 */
public class MobEntryProtectionSystem extends EntityTickingSystem<EntityStore> {

    private final RegionManager regionManager;
    private final int checkIntervalTicks;
    /**
     * Holds the last world tick seen. It is overwritten on every entity tick.
     */
    private final AtomicLong currentTick = new AtomicLong(0L);

    public MobEntryProtectionSystem() {
        this.regionManager = RegionManager.getInstance();
        this.checkIntervalTicks = 20; // Interval between checks, in ticks
    }

    @Override
    public void tick(float deltaTime,
            int index,
            @NonNullDecl ArchetypeChunk<EntityStore> archetypeChunk,
            @NonNullDecl Store<EntityStore> store,
            @NonNullDecl CommandBuffer<EntityStore> commandBuffer) {

        // Get the world to access the current tick
        World world = store.getExternalData().getWorld();
        // Adding the chunk index staggers entities across ticks. With an interval of 20, index 3
        // is processed when the tick is 17, 37, 57 and so on. Entities at the same index in
        // different chunks share a phase.
        long serverTick = world.getTick();
        currentTick.set(serverTick);

        // Only process every N ticks to avoid performance issues
        if ((index + serverTick) % this.checkIntervalTicks != 0)
            return;

        // Get the entity reference
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);

        // Skip if it's a player
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Players are skipped here.
        if (playerRef != null)
            return;

        // Get the entity's position
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        Vector3d pos = transform.getPosition();
        if (pos == null) {
            return;
        }

        // Convert to block coordinates
        int x = (int) Math.floor(pos.x);
        int y = (int) Math.floor(pos.y);
        int z = (int) Math.floor(pos.z);

        // Get world UUID
        World entityWorld = store.getExternalData().getWorld();
        UUID worldUuid = entityWorld.getWorldConfig().getUuid();

        // Get applicable region at the entity's position
        AbstractRegion region = regionManager.getApplicableRegionAt(worldUuid, x, y, z);

        // Entities inside a non-global region are currently left alone
        if (region != null && !region.isGlobal()) {
            return;
        }
    }

    /**
     * Splits a comma-separated list into a set of uppercase strings.
     * 
     * @param csv The comma-separated string
     * @return A set of uppercase strings, empty if the input is null or blank
     */
    private Set<String> parseCommaList(String csv) {
        // Null or blank input gives an empty, immutable set.
        if (csv == null || csv.trim().isEmpty()) {
            return Collections.emptySet();
        }
        // Splits on commas with any surrounding spaces, so "cow, pig" becomes {"COW", "PIG"}.
        // Leading space before the first item is kept. toUpperCase follows the default locale.
        return new HashSet<>(Arrays.asList(csv.toUpperCase().split("\\s*,\\s*")));
    }

    /**
     * Returns the entity type name for an entity reference.
     * This is a placeholder implementation that does not inspect the entity.
     * 
     * @param ref   The entity reference
     * @param store The entity store
     * @return The entity type name in uppercase
     */
    private String getEntityTypeName(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Placeholder: the actual entity type is not read yet
        return "ZOMBIE";
    }

    /**
     * Checks if an entity type is considered a passive/neutral mob.
     * 
     * @param typeUpper The uppercase entity type name
     * @return True if the entity is passive/neutral
     */
    private boolean isPassiveOrNeutral(String typeUpper) {
        // Common passive/neutral entity types
        Set<String> passiveLike = Set.of(
                "COW", "PIG", "SHEEP", "CHICKEN", "RABBIT", "VILLAGER", "KWEEBEC", "CRITTER",
                "BLUEBIRD", "DUCK", "BUTTERFLY");
        // Exact, case-sensitive match, so callers must pass uppercase names. The set is rebuilt on
        // every call.
        return passiveLike.contains(typeUpper);
    }

    /**
     * Checks if an entity type is considered hostile.
     * 
     * @param typeUpper The uppercase entity type name
     * @return True if the entity is hostile
     */
    private boolean isHostile(String typeUpper) {
        // Common hostile entity types
        Set<String> hostile = Set.of(
                "ZOMBIE", "SKELETON", "CREEPER", "SPIDER", "ENDERMAN", "SCOUT", "SENTRY",
                "WARRIOR", "SHAMAN", "CHIEFTAIN", "ABERRANT", "GOBLIN", "EMBER_GOLEM");
        // Exact, case-sensitive match against uppercase names. The set is rebuilt on every call.
        return hostile.contains(typeUpper);
    }

    @NullableDecl
    @Override
    public Query<EntityStore> getQuery() {
        // Any entity with a TransformComponent is ticked, whether or not it is a player.
        return TransformComponent.getComponentType();
    }
}
