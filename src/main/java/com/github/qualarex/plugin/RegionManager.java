/*
 * Keeps one process-wide registry of protected regions per world and answers which regions cover a
 * block and what their flags allow there. Create, remove and restore run under the write lock and
 * keep the name, chunk and world indexes plus the one-global-region-per-world map in step, while
 * lookups take the read lock. getRegionsAt feeds both getApplicableRegionAt and
 * calculateCombinedFlags, whose per-position results are cached until any region changes.
 * checkFlagAt first asks playerHasBypass, then resolves the flag through its hierarchy. Until
 * initialize runs, changes are not handed to a persistence manager.
 */
package com.github.qualarex.plugin;

import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.flag.util.BooleanFlagValue;
import com.github.qualarex.plugin.flag.util.FlagValue;
import com.github.qualarex.plugin.flag.util.IntegerFlagValue;
import com.github.qualarex.plugin.flag.util.StringFlagValue;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.region.BoundedRegion;
import com.github.qualarex.plugin.region.GlobalRegion;
import com.github.qualarex.plugin.util.ChunkKey;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Vector3i;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.worldgen.util.bounds.ChunkBounds;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RegionManager {
    /**
     * Volatile, so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile RegionManager instance;

    /**
     * Guards compound updates across the maps below; the maps are concurrent too, so iterating
     * them never throws while another thread writes.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Map<String, AbstractRegion> regionsByName = new ConcurrentHashMap<>();
    /**
     * A bounded region is stored under every chunk its bounds touch, so point and area lookups
     * only scan regions near the position.
     */
    private final Map<ChunkKey, Set<AbstractRegion>> regionsByChunk = new ConcurrentHashMap<>();
    private final Map<UUID, Set<AbstractRegion>> regionsByWorld = new ConcurrentHashMap<>();
    private final Map<UUID, GlobalRegion> globalRegionsByWorld = new ConcurrentHashMap<>();
    /**
     * Per-block combined flag maps; emptied by clearFlagCache on every create, remove, restore or
     * modification.
     */
    private final Map<PositionKey, Map<RegionFlag, FlagValue<?>>> flagCache = new ConcurrentHashMap<>();
    /**
     * Upper bound on cached positions; once reached, new results are computed but not stored until
     * the next clear.
     */
    private static final int MAX_CACHE_SIZE = 10000;

    private RegionPersistenceManager persistenceManager;

    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private RegionManager() {
        // Private constructor
    }

    /**
     * The outer null check skips synchronisation once the instance exists; the inner one stops two
     * racing threads from each building one.
     */
    public static RegionManager getInstance() {
        if (instance == null) {
            synchronized (RegionManager.class) {
                if (instance == null) {
                    instance = new RegionManager();
                }
            }
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public void initialize(JavaPlugin plugin) {
        // compareAndSet lets only the first caller build the persistence manager; later calls do
        // nothing until shutdown resets the flag.
        if (initialized.compareAndSet(false, true)) {
            lock.writeLock().lock();
            try {
                this.persistenceManager = new RegionPersistenceManager(this, plugin);
            } finally {
                lock.writeLock().unlock();
            }
        }
    }
    /**
     * Names are unique without regard to case, so "Spawn" is rejected if "spawn" exists; a world
     * may hold only one global region.
     */
    public GlobalRegion createGlobalRegion(String name, UUID worldId) {
        lock.writeLock().lock();
        try {
            String lowerName = name.toLowerCase();

            if (regionsByName.containsKey(lowerName)) {
                throw new IllegalArgumentException(
                        "Region '" + name + "' already exists"
                );
            }

            if (globalRegionsByWorld.containsKey(worldId)) {
                throw new IllegalArgumentException(
                        "World " + worldId + " already has a global region"
                );
            }

            GlobalRegion region = new GlobalRegion(name, worldId);
            // Priority 0 sits below the priority 1 that createRegion gives bounded regions, so a
            // bounded region wins where both apply.
            region.setPriority(0);
            addRegionToIndexes(region);
            // addRegionToIndexes does not fill this map, so every path that adds a global region
            // must put it here itself.
            globalRegionsByWorld.put(worldId, region);
            clearFlagCache();
            markRegionModified(region);

            return region;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The name, size and overlap checks all run before any index changes, so a rejected call
     * leaves the registry untouched.
     */
    public BoundedRegion createRegion(String name, UUID worldId, WorldBounds bounds) {
        lock.writeLock().lock();
        try {
            String lowerName = name.toLowerCase();

            if (regionsByName.containsKey(lowerName)) {
                throw new IllegalArgumentException(
                        "Region '" + name + "' already exists"
                );
            }

            validateBounds(bounds);

            // canCreateRegion takes the read lock while this thread holds the write lock, which
            // the reentrant read-write lock permits.
            if (!canCreateRegion(worldId, bounds)) {
                throw new IllegalArgumentException(
                        "Region overlaps with existing bounded region"
                );
            }

            BoundedRegion region = new BoundedRegion(name, worldId, bounds);
            region.setPriority(1);
            addRegionToIndexes(region);
            clearFlagCache();
            markRegionModified(region);

            return region;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Sizes are high minus low per axis, so low 0 and high 10000 gives 10000 and passes, while
     * high 10001 fails; a flat region with one nonzero axis is allowed.
     */
    private void validateBounds(WorldBounds bounds) {
        int width = bounds.getHighBoundX() - bounds.getLowBoundX();
        int height = bounds.getHighBoundY() - bounds.getLowBoundY();
        int length = bounds.getHighBoundZ() - bounds.getLowBoundZ();

        if (width > 10000 || height > 10000 || length > 10000) {
            throw new IllegalArgumentException(
                    "Region bounds are too large (max 10000 blocks per dimension)"
            );
        }

        if (width == 0 && height == 0 && length == 0) {
            throw new IllegalArgumentException(
                    "Region cannot be a single point"
            );
        }
    }

    /**
     * Indexes by lower-cased name, by every chunk in the region's chunk bounds (both ends
     * inclusive) and by world; global regions get no chunk entries.
     */
    private void addRegionToIndexes (AbstractRegion region) {
        String lowerName = region.getName().toLowerCase();
        regionsByName.put(lowerName, region);

        if (region instanceof BoundedRegion boundedRegion) {
            ChunkBounds chunkBounds = boundedRegion.getBoundingChunks();

            for (int cx = chunkBounds.getLowBoundX(); cx <= chunkBounds.getHighBoundX(); cx++) {
                for (int cz = chunkBounds.getLowBoundZ(); cz <= chunkBounds.getHighBoundZ(); cz++) {
                    ChunkKey key = new ChunkKey(region.getWorldId(), cx, cz);
                    regionsByChunk.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(region);
                }
            }
        }
        regionsByWorld.computeIfAbsent(region.getWorldId(), k -> ConcurrentHashMap.newKeySet()).add(region);
    }

    /**
     * Mirrors addRegionToIndexes and also drops global regions from globalRegionsByWorld; chunk
     * and world sets left empty are removed so the maps do not keep dead keys.
     */
    private void removeRegionFromIndexes (AbstractRegion region) {
        String lowerName = region.getName().toLowerCase();
        regionsByName.remove(lowerName);

        if (region instanceof GlobalRegion) {
            globalRegionsByWorld.remove(region.getWorldId());
        }

        if (region instanceof BoundedRegion boundedRegion) {
            ChunkBounds chunkBounds = boundedRegion.getBoundingChunks();

            for (int cx = chunkBounds.getLowBoundX(); cx <= chunkBounds.getHighBoundX(); cx++) {
                for (int cz = chunkBounds.getLowBoundZ(); cz <= chunkBounds.getHighBoundZ(); cz++) {
                    ChunkKey key = new ChunkKey(region.getWorldId(), cx, cz);
                    Set<AbstractRegion> set = regionsByChunk.get(key);

                    if (set != null) {
                        set.remove(region);
                        if (set.isEmpty()) {
                            regionsByChunk.remove(key);
                        }
                    }
                }
            }
        }

        Set<AbstractRegion> worldRegions = regionsByWorld.get(region.getWorldId());

        if (worldRegions != null) {
            worldRegions.remove(region);
            if (worldRegions.isEmpty()) {
                regionsByWorld.remove(region.getWorldId());
            }
        }
    }

    /**
     * Returns false for an unknown name; otherwise the removed region is still passed to
     * markRegionModified so the persistence manager learns of the deletion.
     */
    public boolean removeRegion (String name) {
        lock.writeLock().lock();
        try {
            String lowerName = name.toLowerCase();
            AbstractRegion removed = regionsByName.get(lowerName);

            if (removed == null) {
                return false;
            }
            removeRegionFromIndexes(removed);
            clearFlagCache();
            markRegionModified(removed);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public AbstractRegion getRegion (String name) {
        lock.readLock().lock();
        try {
            // A null name yields null instead of failing in toLowerCase.
            if (name == null) {
                return null;
            }
            return regionsByName.get(name.toLowerCase());
        } finally {
            lock.readLock().unlock();
        }
    }

    public GlobalRegion getGlobalRegion (UUID worldId) {
        lock.readLock().lock();
        try {
            return globalRegionsByWorld.get(worldId);
        } finally {
            lock.readLock().unlock();
        }
    }

    public Collection<AbstractRegion> getAllRegions() {
        lock.readLock().lock();
        try {
            // The result is a read-only view over the live map values, so it reflects later
            // changes and is read after the lock is released.
            return Collections.unmodifiableCollection(regionsByName.values());
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<AbstractRegion> getRegionsInWorld(UUID worldId) {
        lock.readLock().lock();
        try {
            Set<AbstractRegion> worldRegions = regionsByWorld.get(worldId);

            if (worldRegions == null) {
                return Collections.emptyList();
            }

            // Copied, so the caller may change the list without touching the index.
            return new ArrayList<>(worldRegions);
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<AbstractRegion> getBoundedRegionsInWorld(UUID worldId) {
        lock.readLock().lock();
        try {
            List<AbstractRegion> result = new ArrayList<>();
            Set<AbstractRegion> worldRegions = regionsByWorld.get(worldId);

            if (worldRegions != null) {
                for (AbstractRegion region : worldRegions) {
                    if (region instanceof BoundedRegion) {
                        result.add(region);
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * The global region, if any, comes first; bounded regions are taken from the block's chunk
     * entry and kept only if their world matches and they contain the exact block.
     */
    public List<AbstractRegion> getRegionsAt(UUID worldId, int x, int y, int z) {
        lock.readLock().lock();
        try {
            List<AbstractRegion> result = new ArrayList<>();
            GlobalRegion globalRegion = globalRegionsByWorld.get(worldId);

            if (globalRegion != null) {
                result.add(globalRegion);
            }

            ChunkKey chunkKey = ChunkKey.fromBlockPos(worldId, x, z);
            Set<AbstractRegion> chunkRegions = regionsByChunk.get(chunkKey);

            if (chunkRegions != null) {
                for (AbstractRegion region : chunkRegions) {
                    if (region instanceof BoundedRegion boundedRegion) {
                        if (region.getWorldId().equals(worldId) && boundedRegion.contains(x, y, z)) {
                            result.add(region);
                        }
                    }
                }
            }

            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the highest-priority region at the block, or null if none covers it.
     */
    public AbstractRegion getApplicableRegionAt(UUID worldId, int x, int y, int z) {
        List<AbstractRegion> regions = getRegionsAt(worldId, x, y, z);

        if (regions.isEmpty()) {
            return null;
        }

        // List.sort is stable, so at equal priority the order from getRegionsAt holds and a global
        // region listed first would win.
        regions.sort((r1, r2) -> Integer.compare(r2.getPriority(), r1.getPriority()));
        return regions.getFirst();
    }

    /**
     * Cache key for one block; chunkX and chunkZ follow from x and z by arithmetic shift (x 17
     * gives 1, x -1 gives -1), so equality in effect depends on world and block position.
     */
    private static class PositionKey {
        private final UUID worldId;
        private final Vector3i pos;
        private final int chunkX, chunkZ;

        public PositionKey(UUID worldId, int x, int y, int z) {
            this.worldId = worldId;
            this.pos = new Vector3i(x, y, z);
            this.chunkX = x >> 4;
            this.chunkZ = z >> 4;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PositionKey that = (PositionKey) o;
            return pos.x == that.pos.x && pos.y == that.pos.y && pos.z == that.pos.z
                    && chunkX == that.chunkX && chunkZ == that.chunkZ && worldId.equals(that.worldId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(worldId, pos.x, pos.y, pos.z, chunkX, chunkZ);
        }
    }

    public Map<RegionFlag, FlagValue<?>> getCombinedFlagsAt(UUID worldId, int x, int y, int z) {
        return calculateCombinedFlags(worldId, x, y, z);
    }

    /**
     * Returns a copy of the cached map so that callers cannot alter the cached entry.
     */
    private Map<RegionFlag, FlagValue<?>> calculateCombinedFlags(UUID worldId, int x, int y, int z) {
        PositionKey key = new PositionKey(worldId, x, y, z);
        Map<RegionFlag, FlagValue<?>> cached = flagCache.get(key);
        if (cached != null) return new HashMap<>(cached);

        Map<RegionFlag, FlagValue<?>> combined = new HashMap<>();
        List<AbstractRegion> regions = getRegionsAt(worldId, x, y, z);
        regions.sort(Comparator.comparingInt(AbstractRegion::getPriority).reversed());

        // Highest priority first, so the first explicit value set for a flag wins
        for (AbstractRegion region : regions) {
            Map<RegionFlag, Object> regionFlags = region.getAllFlags();
            for (Map.Entry<RegionFlag, Object> entry : regionFlags.entrySet()) {
                RegionFlag flag = entry.getKey();
                Object value = entry.getValue();
                // Values equal to the flag's default are skipped, so a region that leaves a flag
                // at its default does not hide a lower-priority region's explicit value;
                // putIfAbsent keeps the first, highest-priority, explicit value.
                if (value != null && !Objects.equals(value, flag.getDefaultValue())) {
                    combined.putIfAbsent(flag, wrapValue(flag, value));
                }
            }
        }

        // Flags still unset are filled from their hierarchy; because each fill is put into
        // combined at once, a flag handled later can inherit a value filled earlier, so the order
        // of RegionFlag.getAllFlags affects the result.
        for (RegionFlag flag : RegionFlag.getAllFlags()) {
            if (!combined.containsKey(flag)) {
                combined.put(flag, resolveEffectiveValue(flag, combined));
            }
        }

        // The size check and put are separate steps, so concurrent callers can push the cache
        // slightly past the limit.
        if (flagCache.size() < MAX_CACHE_SIZE) {
            flagCache.put(key, new HashMap<>(combined));
        }
        return combined;
    }

    /**
     * A null raw value falls back to the flag's default; Integer is matched before the general
     * Number case, which truncates, so a Long 5 gives 5 and a Double 2.7 gives 2.
     */
    private FlagValue<?> wrapValue (RegionFlag flag, Object rawValue) {
        rawValue = rawValue == null ? flag.getDefaultValue() : rawValue;
        return switch (rawValue) {
            case Boolean b -> new BooleanFlagValue(b);
            case String s -> new StringFlagValue(s);
            case Integer i -> new IntegerFlagValue(i);
            case Number n -> new IntegerFlagValue(n.intValue());
            default -> throw new IllegalArgumentException("Unsupported value: " + rawValue.getClass());
        };
    }

    /**
     * Walks the flag's hierarchy in order and returns the first value present in setFlags, else
     * the wrapped default.
     */
    private FlagValue<?> resolveEffectiveValue (RegionFlag flag, Map<RegionFlag, FlagValue<?>> setFlags) {
        List<RegionFlag> hierarchy = flag.getHierarchy();

        for (RegionFlag current : hierarchy) {
            FlagValue<?> value = setFlags.get(current);

            if (value != null) return value;
        }

        return wrapValue(flag, flag.getDefaultValue());
    }

    private void clearFlagCache() {
        flagCache.clear();
    }

    public boolean isAllowedAt(UUID worldId, int x, int y, int z, RegionFlag flag, UUID playerId) {
        return checkFlagAt(worldId, x, y, z, flag, playerId);
    }

    public boolean isAllowedAt(UUID worldId, int x, int y, int z, RegionFlag flag, CommandSender sender) {
        return checkFlagAt(worldId, x, y, z, flag, sender);
    }

    /**
     * A null flag denies; a bypass allows; otherwise the flag's combined value at the block
     * decides through asBoolean.
     */
    public boolean checkFlagAt(UUID worldId, int x, int y, int z, RegionFlag flag, UUID playerId) {
        if (flag == null) {
            return false;
        }

        if (playerHasBypass(flag, playerId, worldId, x, y, z)) {
            return true;
        }

        Map<RegionFlag, FlagValue<?>> combined = getCombinedFlagsAt(worldId, x, y, z);
        FlagValue<?> effective = resolveEffectiveValue(flag, combined);

        return effective.asBoolean();
    }

    /**
     * Same as the UUID overload, but the bypass check takes the sender, so only Player senders can
     * bypass.
     */
    public boolean checkFlagAt (UUID worldId, int x, int y, int z, RegionFlag flag, CommandSender sender) {
        if (flag == null) {
            return false;
        }

        if (playerHasBypass(flag, sender, worldId, x, y, z)) {
            return true;
        }

        Map<RegionFlag, FlagValue<?>> combined = getCombinedFlagsAt(worldId, x, y, z);
        FlagValue<?> effective = resolveEffectiveValue(flag, combined);

        return effective.asBoolean();
    }

    /**
     * Resolves the online player through Universe; the asserts only run with assertions enabled,
     * so a missing player otherwise fails on the next dereference.
     */
    public boolean playerHasBypass(RegionFlag flag, UUID playerId, UUID worldId, int x, int y, int z) {
        if (playerId == null || flag == null) {
            return false;
        }

        PlayerRef playerRef = Universe.get().getPlayer(playerId);

        assert playerRef != null;
        Ref<EntityStore> ref = playerRef.getReference();
        assert ref != null;

        Store<EntityStore> store = ref.getStore();
        Player player = store.getComponent(ref, Player.getComponentType());

        assert player != null;

        // The region is looked up at the coordinates passed to checkFlagAt, so owning one region
        // gives no bypass in another.
        AbstractRegion region = getApplicableRegionAt(worldId, x, y, z);

        if (region == null) {
            return hasGlobalBypassPermission(player, flag);
        }

        // Owners bypass every flag except "owners-modify-flags", for which the region's own value
        // of that flag decides.
        if (region.isOwner(playerId)) {
            if ("owners-modify-flags".equals(flag.getKey())) {
                return region.getBoolean(RegionFlag.fromKey("owners-modify-flags"));
            }
            return true;
        }

        // Members bypass every flag only when the region has "members-bypass-all" set to true.
        if (region.isMember(playerId)) {
            RegionFlag membersBypassFlag = RegionFlag.fromKey("members-bypass-all");
            if (membersBypassFlag != null && region.getBoolean(membersBypassFlag)) {
                return true;
            }
        }

        return hasGlobalBypassPermission(player, flag);
    }

    /**
     * getUuid is called before the flag check, so the sender must not be null.
     */
    public boolean playerHasBypass(RegionFlag flag, CommandSender sender, UUID worldId, int x, int y, int z) {
        if (sender.getUuid() == null || flag == null) {
            return false;
        }

        // Senders that are not players, such as a console, never get a bypass here.
        if (sender instanceof Player player) {
            AbstractRegion region = getApplicableRegionAt(worldId, x, y, z);

            if (region == null) {
                return hasGlobalBypassPermission(player, flag);
            }

            if (region.isOwner(sender.getUuid())) {
                if ("owners-modify-flags".equals(flag.getKey())) {
                    return region.getBoolean(RegionFlag.fromKey("owners-modify-flags"));
                }
                return true;
            }

            if (region.isMember(sender.getUuid())) {
                RegionFlag membersBypassFlag = RegionFlag.fromKey("members-bypass-all");
                if (membersBypassFlag != null && region.getBoolean(membersBypassFlag)) {
                    return true;
                }
            }

            return hasGlobalBypassPermission(player, flag);
        }

        return false;
    }

    private boolean hasGlobalBypassPermission(Player player, RegionFlag flag) {
        if (flag == null) {
            return false;
        }

        return player.hasPermission(flag.getBypassPermission());
    }

    private boolean hasGlobalBypassPermission(CommandSender sender, RegionFlag flag) {
        if (flag == null) {
            return false;
        }

        return sender.hasPermission(flag.getBypassPermission());
    }

    /**
     * Converts the block bounds to chunk coordinates with an arithmetic shift (block -1 is chunk
     * -1, block 16 is chunk 1), scans those chunk entries and returns each intersecting bounded
     * region once, since one region sits in several chunk sets.
     */
    public List<AbstractRegion> getRegionsInArea(UUID worldId, WorldBounds area) {
        lock.readLock().lock();
        try {
            List<AbstractRegion> result = new ArrayList<>();
            Set<AbstractRegion> checked = new HashSet<>();

            ChunkBounds areaChunks = new ChunkBounds(
                    area.getLowBoundX() >> 4,
                    area.getLowBoundZ() >> 4,
                    area.getHighBoundX() >> 4,
                    area.getHighBoundZ() >> 4
            );

            for (int cx = areaChunks.getLowBoundX(); cx <= areaChunks.getHighBoundX(); cx++) {
                for (int cz = areaChunks.getLowBoundZ(); cz <= areaChunks.getHighBoundZ(); cz++) {
                    ChunkKey chunkKey = new ChunkKey(worldId, cx, cz);
                    Set<AbstractRegion> chunkRegions = regionsByChunk.get(chunkKey);

                    if (chunkRegions != null) {
                        for (AbstractRegion region : chunkRegions) {
                            if (region instanceof BoundedRegion boundedRegion) {
                                if (!checked.contains(region)
                                        && region.getWorldId().equals(worldId)
                                        && regionsIntersect(boundedRegion.getBounds(), area)) {
                                    result.add(region);
                                    checked.add(region);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Inclusive on every axis, so regions that only share a face count as intersecting, for
     * example a high X of 10 against a low X of 10.
     */
    private boolean regionsIntersect(WorldBounds regionBounds, WorldBounds area) {
        return regionBounds.getHighBoundX() >= area.getLowBoundX() &&
                regionBounds.getLowBoundX() <= area.getHighBoundX() &&
                regionBounds.getHighBoundY() >= area.getLowBoundY() &&
                regionBounds.getLowBoundY() <= area.getHighBoundY() &&
                regionBounds.getHighBoundZ() >= area.getLowBoundZ() &&
                regionBounds.getLowBoundZ() <= area.getHighBoundZ();
    }

    /**
     * Only bounded regions are considered, so a world's global region never blocks a new bounded
     * region.
     */
    public boolean canCreateRegion(UUID worldId, WorldBounds bounds) {
        List<AbstractRegion> existingRegions = getRegionsInArea(worldId, bounds);
        return existingRegions.isEmpty();
    }

    /**
     * Replaces any region of the same name; unlike the create methods it checks neither bounds nor
     * overlap and does not call markRegionModified, so restoring queues no save.
     */
    public void restoreRegion(AbstractRegion region) {
        lock.writeLock().lock();
        try {
            String lowerName = region.getName().toLowerCase();
            AbstractRegion existing = regionsByName.get(lowerName);

            if (existing != null) {
                removeRegionFromIndexes(existing);
            }

            addRegionToIndexes(region);

            if (region instanceof GlobalRegion globalRegion) {
                globalRegionsByWorld.put(region.getWorldId(), globalRegion);
            }

            clearFlagCache();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void markRegionModified (AbstractRegion region) {
        // A changed flag, priority, owner or member changes the combined flags of its positions.
        clearFlagCache();
        // Saving does nothing until initialize has created the persistence manager.
        if (persistenceManager != null) {
            persistenceManager.markRegionModified(region);
        }
    }

    /**
     * The persistence manager is shut down while the indexes still hold every region; resetting
     * the flag lets initialize build a new one later.
     */
    public void shutdown() {
        lock.writeLock().lock();
        try {
            if (persistenceManager != null) {
                persistenceManager.shutdown();
            }

            regionsByName.clear();
            regionsByChunk.clear();
            regionsByWorld.clear();
            globalRegionsByWorld.clear();
            flagCache.clear();

            initialized.set(false);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public int getRegionCount() {
        lock.readLock().lock();
        try {
            return regionsByName.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public int getGlobalRegionCount() {
        lock.readLock().lock();
        try {
            return globalRegionsByWorld.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Counts by type each time it is called, so the cost grows with the number of regions.
     */
    public int getBoundedRegionCount() {
        lock.readLock().lock();
        try {
            return (int) regionsByName.values().stream()
                    .filter(BoundedRegion.class::isInstance)
                    .count();
        } finally {
            lock.readLock().unlock();
        }
    }
}
