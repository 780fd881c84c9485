/*
 * Defines the region service that commands and other plugins call. Edits return a
 * CompletableFuture, and callers react to it when it completes, while lookups, overlap checks and
 * permission checks return at once. Regions are addressed by name for edits, priority, flags and
 * membership. Spatial queries use a world UUID plus block coordinates or bounds. Listeners
 * registered here receive RegionEvent notifications, and executeBatch hands the same API to a
 * RegionBatchOperation.
 */
package com.github.qualarex.plugin.api.util;

import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface RegionAPI {

    /**
     * The create command treats an exceptional completion as a failure with a message, and a null
     * region as an unknown failure, so callers must handle both outcomes.
     */
    CompletableFuture<AbstractRegion> createRegion(String name, UUID worldId, WorldBounds bounds);

    /**
     * Same as the bounds overload, but takes the two corners as six separate block coordinates.
     */
    CompletableFuture<AbstractRegion> createRegion(String name, UUID worldId,
                                                   int minX, int minY, int minZ,
                                                   int maxX, int maxY, int maxZ);

    CompletableFuture<AbstractRegion> createGlobalRegion(String name, UUID worldId);

    Optional<AbstractRegion> getRegion(String name);

    /**
     * Returns every region covering the block, whereas getApplicableRegionAt yields at most one
     * region.
     */
    List<AbstractRegion> getRegionsAt(UUID worldId, int x, int y, int z);

    Optional<AbstractRegion> getApplicableRegionAt(UUID worldId, int x, int y, int z);

    List<AbstractRegion> getRegionsInWorld(UUID worldId);

    List<AbstractRegion> getRegionsInArea(UUID worldId, WorldBounds bounds);

    boolean canCreateRegion(UUID worldId, WorldBounds bounds);

    /**
     * The delete command reads any result other than Boolean.TRUE, including null or false, as
     * "not found or couldn't be deleted".
     */
    CompletableFuture<Boolean> removeRegion(String name);

    CompletableFuture<Boolean> resizeRegion(String name, WorldBounds newBounds);

    CompletableFuture<Boolean> setRegionPriority(String name, int priority);

    CompletableFuture<Boolean> setRegionFlag(String name, RegionFlag flag, Object value);

    CompletableFuture<Boolean> setMemberFlag(String name, RegionFlag flag, Object value);

    <T> T getFlagAt(UUID worldId, int x, int y, int z, RegionFlag flag, Class<T> valueType);

    boolean isAllowedAt(UUID worldId, int x, int y, int z, RegionFlag flag, UUID playerUuid);

    /**
     * Overload that takes a command sender instead of a player UUID.
     */
    boolean isAllowedAt(UUID worldId, int x, int y, int z, RegionFlag flag, CommandSender sender);

    CompletableFuture<Boolean> addOwner(String regionName, UUID playerUuid);

    CompletableFuture<Boolean> removeOwner(String regionName, UUID playerUuid);

    CompletableFuture<Boolean> addMember(String regionName, UUID playerUuid);

    CompletableFuture<Boolean> removeMember(String regionName, UUID playerUuid);

    boolean isOwner(String regionName, UUID playerUuid);

    boolean isMember(String regionName, UUID playerUuid);

    void registerListener(RegionListener listener);

    void unregisterListener(RegionListener listener);

    RegionStats getStats();

    <T> CompletableFuture<T> executeBatch(RegionBatchOperation<T> operation);
}
