package com.github.qualarex.plugin.systems;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.systems.util.PreviousRegionTracker;
import com.github.qualarex.plugin.systems.util.RegionEntryChecker;
import com.github.qualarex.plugin.systems.util.RegionTransitionHandler;
import com.github.qualarex.plugin.systems.util.SafePositionManager;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * System that detects when a player enters or exits a region and sends appropriate messages.
 * Also checks player.entry region flag and teleports players back if they don't have access.
 */
public class RegionTransitionSystem extends EntityTickingSystem<EntityStore> {

    private final RegionManager regionManager = RegionManager.getInstance();
    /**
     * This tracker is passed into the entry checker on every tick, so teleport targets come only
     * from positions this system recorded.
     */
    private final SafePositionManager safePositionManager = new SafePositionManager();
    private final PreviousRegionTracker previousRegionTracker = new PreviousRegionTracker();
    private final RegionEntryChecker regionEntryChecker = new RegionEntryChecker();
    private final RegionTransitionHandler transitionHandler = new RegionTransitionHandler(regionManager);

    /**
     * Runs once per player entity per tick. The entry check reads the safe position before this
     * tick's update, so the teleport target comes from an earlier tick. The previous region is
     * read before it is overwritten, so transitions compare the last tick with this one.
     */
    @Override
    public void tick(
            float deltaTime,
            int index,
            @NonNullDecl ArchetypeChunk<EntityStore> archetypeChunk,
            @NonNullDecl Store<EntityStore> store,
            @NonNullDecl CommandBuffer<EntityStore> commandBuffer
    ) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());

        // Entities that match the query but lack either component are skipped.
        if (playerRef == null || player == null) {
            return;
        }

        // Get player info
        UUID playerId = playerRef.getUuid();
        assert player.getWorld() != null;
        UUID worldId = player.getWorld().getWorldConfig().getUuid();
        Transform transform = playerRef.getTransform();

        int x = (int) Math.floor(transform.getPosition().x);
        int y = (int) Math.floor(transform.getPosition().y);
        int z = (int) Math.floor(transform.getPosition().z);

        // Find current region
        AbstractRegion currentRegion = regionManager.getApplicableRegionAt(worldId, x, y, z);

        // Check player.entry flag before processing (only for non-global regions)
        if (currentRegion != null && !currentRegion.isGlobal()) {
            // The teleport is only queued on the world thread, so the rest of this tick still
            // runs. Entry messages for the denied region are therefore still sent this tick.
            regionEntryChecker.checkRegionEntry(playerRef, player, currentRegion, store, ref, safePositionManager);
        }

        // Update safe position if player can enter
        safePositionManager.updateSafePosition(playerRef, transform, currentRegion);

        // Detect region transitions
        PreviousRegionTracker.PreviousRegion previousRegion = previousRegionTracker.getPreviousRegion(playerId);
        // previousRegion is null both for a player who was never tracked and for one who was
        // outside every region.
        transitionHandler.detectRegionTransition(playerRef, playerId, currentRegion, previousRegion);

        // Update previous region
        previousRegionTracker.updatePlayerRegion(playerId, currentRegion);
    }

    /**
     * Removes a player from tracking (called when player disconnects).
     *
     * @param playerId The player UUID to remove
     */
    public void removePlayer(UUID playerId) {
        // Clearing both means a reconnecting player gets the entry messages again and has no safe
        // position, so a denied entry falls back to spawn.
        previousRegionTracker.removePlayer(playerId);
        safePositionManager.removePlayer(playerId);
    }

    /**
     * Event handler for player disconnect events.
     * This method can be registered as a listener for PlayerDisconnectEvent.
     *
     * @param event The player disconnect event
     */
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        removePlayer(event.getPlayerRef().getUuid());
    }

    @NullableDecl
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities with a PlayerRef are ticked, and tick still checks for a Player component.
        return PlayerRef.getComponentType();
    }
}
