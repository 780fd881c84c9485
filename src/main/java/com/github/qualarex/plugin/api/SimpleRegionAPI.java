/*
 * Puts the region API on top of the shared RegionManager. Calls that change regions run as tasks
 * on a private worker pool and return a CompletableFuture. Lookups and permission checks call the
 * manager directly on the caller's thread. Priority, flag, owner, member and resize changes take a
 * lock tied to the region name, so two such tasks for one region never interleave, while different
 * regions proceed in parallel. After a successful change the region is marked modified and each
 * registered listener is told of the event; the payload depends on the event type. A task that
 * throws yields a future failed with a CompletionException wrapping the original cause, and
 * shutdown stops the pool.
 */
package com.github.qualarex.plugin.api;

import com.github.qualarex.plugin.RegionManager;
import com.github.qualarex.plugin.RegionManagerPlugin;
import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.api.util.RegionBatchOperation;
import com.github.qualarex.plugin.api.util.RegionEvent;
import com.github.qualarex.plugin.api.util.RegionListener;
import com.github.qualarex.plugin.api.util.RegionStats;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.flag.util.FlagValue;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.github.qualarex.plugin.region.BoundedRegion;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Простая реализация API для работы с регионами.
 */
public class SimpleRegionAPI implements RegionAPI {
    
    /**
     * Taken once from RegionManager.getInstance() at construction; every lookup and change below
     * goes through this one manager.
     */
    private final RegionManager regionManager;
    /**
     * Runs every asynchronous task this class starts, including the batch operations.
     */
    private final ExecutorService executor;
    /**
     * notifyListeners iterates a snapshot of this list, so a listener added or removed during a
     * notification only takes part from the next event on.
     */
    private final List<RegionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Holds one monitor object per lower-cased region name, created on demand by getLock;
     * computeIfAbsent gives two threads asking for the same name the same object.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();
    
    protected SimpleRegionAPI() {
        this.regionManager = RegionManager.getInstance();
        // Pool size is half the processors but never below two; for example 8 processors give 4
        // threads and 3 processors give max(2, 1) = 2.
        this.executor = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors() / 2),
            new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(0);
                
                @Override
                public Thread newThread(@NonNullDecl Runnable r) {
                    // The counter starts at zero and is incremented before use, so threads are
                    // named RegionAPI-Worker-1, -2 and so on.
                    Thread thread = new Thread(r, "RegionAPI-Worker-" + counter.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if shutdown is never called.
                    thread.setDaemon(true);
                    // One below normal priority, so region work yields to other threads under
                    // contention.
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                }
            }
        );
    }

    @Override
    public CompletableFuture<AbstractRegion> createRegion(String name, UUID worldId, WorldBounds bounds) {
        // The listener event fires only when the manager returns a region; a null result completes
        // the future with null and sends no event.
        return CompletableFuture.supplyAsync(() -> {
            try {
                AbstractRegion region = regionManager.createRegion(name, worldId, bounds);
                if (region != null) {
                    notifyListeners(RegionEvent.REGION_CREATED, region, null);
                }
                return region;
            } catch (Exception e) {
                // Wrapping keeps the original exception as the cause that join() or
                // exceptionally() will see.
                throw new CompletionException(e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<AbstractRegion> createRegion(String name, UUID worldId, 
                                                        int x1, int y1, int z1, int x2, int y2, int z2) {
        // Corners may be given in any order; (10, 0, 5) and (2, 64, -3) become min (2, 0, -3) and
        // max (10, 64, 5).
        WorldBounds bounds = new WorldBounds(
                Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)
        );
        return createRegion(name, worldId, bounds);
    }
    
    @Override
    public CompletableFuture<AbstractRegion> createGlobalRegion(String name, UUID worldId) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                AbstractRegion region = regionManager.createGlobalRegion(name, worldId);
                if (region != null) {
                    notifyListeners(RegionEvent.REGION_CREATED, region, null);
                }
                return region;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }
    
    @Override
    public Optional<AbstractRegion> getRegion(String name) {
        // This and the read methods below run synchronously on the caller's thread without taking
        // a region lock and pass the manager's result through.
        return Optional.ofNullable(regionManager.getRegion(name));
    }
    
    @Override
    public List<AbstractRegion> getRegionsAt(UUID worldId, int x, int y, int z) {
        return regionManager.getRegionsAt(worldId, x, y, z);
    }
    
    @Override
    public Optional<AbstractRegion> getApplicableRegionAt(UUID worldId, int x, int y, int z) {
        return Optional.ofNullable(regionManager.getApplicableRegionAt(worldId, x, y, z));
    }
    
    @Override
    public List<AbstractRegion> getRegionsInWorld(UUID worldId) {
        return regionManager.getRegionsInWorld(worldId);
    }
    
    @Override
    public List<AbstractRegion> getRegionsInArea(UUID worldId, WorldBounds area) {
        return regionManager.getRegionsInArea(worldId, area);
    }
    
    @Override
    public boolean canCreateRegion(UUID worldId, WorldBounds bounds) {
        return regionManager.canCreateRegion(worldId, bounds);
    }
    
    @Override
    public CompletableFuture<Boolean> removeRegion(String name) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The region is looked up before removal so the REGION_REMOVED event can carry the
                // removed object; an unknown name returns false without calling the manager.
                Optional<AbstractRegion> regionOpt = getRegion(name);
                if (regionOpt.isPresent()) {
                    boolean removed = regionManager.removeRegion(name);
                    if (removed) {
                        notifyListeners(RegionEvent.REGION_REMOVED, regionOpt.get(), null);
                    }
                    return removed;
                }
                return false;
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Boolean> resizeRegion(String name, WorldBounds newBounds) {
        return CompletableFuture.supplyAsync(() -> {
            // Holding the name's lock keeps priority, flag, owner and member changes to this
            // region from running while it is removed and rebuilt.
            synchronized (getLock(name)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(name);
                    // Only bounded regions can be resized; an unknown name or a global region
                    // returns false.
                    if (regionOpt.isEmpty() || !(regionOpt.get() instanceof BoundedRegion)) {
                        return false;
                    }
                    
                    AbstractRegion oldRegion = regionOpt.get();
                    UUID worldId = oldRegion.getWorldId();
                    
                    // Проверяем, можно ли создать регион с новыми границами
                    if (!canCreateRegion(worldId, newBounds)) {
                        // A refused area may still be accepted when the only region it overlaps is
                        // this one; growing "farm" over its own space gives [farm] and continues,
                        // but also touching "road" gives two entries and returns false. The name
                        // match is exact, case included.
                        List<AbstractRegion> intersecting = getRegionsInArea(worldId, newBounds);
                        if (intersecting.size() != 1 || !intersecting.get(0).getName().equals(name)) {
                            return false;
                        }
                    }
                    
                    // The old region is taken out first, so new bounds that meet the old ones pass
                    // the overlap check; refused bounds put it back as it was.
                    regionManager.removeRegion(name);
                    BoundedRegion resized;
                    try {
                        // The rebuilt region keeps the old name; if the manager refuses the new
                        // bounds with IllegalArgumentException, the old region is restored and
                        // false is returned.
                        resized = regionManager.createRegion(oldRegion.getName(), worldId, newBounds);
                    } catch (IllegalArgumentException e) {
                        regionManager.restoreRegion(oldRegion);
                        return false;
                    }
                    
                    // Копируем все настройки из старого региона
                    copyRegionSettings(oldRegion, resized);
                    
                    // Marked modified only after the copy, once the new region holds its final
                    // settings.
                    regionManager.markRegionModified(resized);
                    // The event carries the replaced region object as its data.
                    notifyListeners(RegionEvent.REGION_MODIFIED, resized, oldRegion);
                    
                    return true;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    /**
     * Copies priority, flags, member flags, owners and members from the old region onto its
     * rebuilt replacement, so a resize keeps the region's configuration.
     */
    private void copyRegionSettings(AbstractRegion source, AbstractRegion target) {
        // Копируем приоритет
        target.setPriority(source.getPriority());
        
        // Копируем флаги, отличные от значений по умолчанию
        source.getAllFlags().forEach((flag, value) -> {
            // Only values that differ from the flag's default are copied; a flag whose default is
            // true and whose value is true is skipped.
            if (!Objects.equals(value, flag.getDefaultValue())) {
                target.setFlag(flag, value);
            }
        });
        
        // Копируем флаги участников; для логических флагов значением по умолчанию считается false
        source.getAllMemberFlags().forEach((flag, value) -> {
            // For boolean member flags false is the baseline whatever the flag's default, so a
            // member flag with default true and value true is copied, while value false is not.
            Object defaultValue = flag.getValueType() == Boolean.class ? false : flag.getDefaultValue();
            if (!Objects.equals(value, defaultValue)) {
                target.setMemberFlag(flag, value);
            }
        });
        
        // Копируем владельцев
        for (UUID owner : source.getOwners()) {
            // Owners and members are added one at a time through the target's own methods.
            target.addOwner(owner);
        }
        
        // Копируем участников
        for (UUID member : source.getMembers()) {
            target.addMember(member);
        }
    }
    
    @Override
    public CompletableFuture<Boolean> setRegionPriority(String name, int priority) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getLock(name)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(name);
                    if (regionOpt.isPresent()) {
                        AbstractRegion oldRegion = regionOpt.get();
                        AbstractRegion region = regionOpt.get();
                        // The priority is changed in place on the live region object.
                        region.setPriority(priority);
                        regionManager.markRegionModified(region);
                        notifyListeners(RegionEvent.REGION_MODIFIED, region, oldRegion);
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Boolean> setRegionFlag(String regionName, RegionFlag flag, Object value) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getLock(regionName)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(regionName);
                    if (regionOpt.isPresent()) {
                        AbstractRegion region = regionOpt.get();
                        // oldValue is null when the region's flag map has no entry for this flag.
                        Object oldValue = region.getAllFlags().get(flag);
                        region.setFlag(flag, value);

                        regionManager.markRegionModified(region);

                        // Listeners read the keys "flag", "oldValue" and "newValue" from this map.
                        Map<String, Object> changes = new HashMap<>();
                        changes.put("flag", flag);
                        changes.put("oldValue", oldValue);
                        changes.put("newValue", value);
                        notifyListeners(RegionEvent.FLAG_CHANGED, region, changes);
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Boolean> setMemberFlag(String regionName, RegionFlag flag, Object value) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getLock(regionName)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(regionName);
                    if (regionOpt.isPresent()) {
                        AbstractRegion region = regionOpt.get();
                        Object oldValue = region.getAllMemberFlags().get(flag);
                        region.setMemberFlag(flag, value);

                        regionManager.markRegionModified(region);

                        Map<String, Object> changes = new HashMap<>();
                        changes.put("flag", flag);
                        changes.put("oldValue", oldValue);
                        changes.put("newValue", value);
                        // The extra "target" entry lets listeners tell member-flag changes from
                        // region-flag changes, which share the FLAG_CHANGED event.
                        changes.put("target", "members");
                        notifyListeners(RegionEvent.FLAG_CHANGED, region, changes);
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    @Override
    public <T> T getFlagAt(UUID worldId, int x, int y, int z, RegionFlag flag, Class<T> type) {
        // Uses the flag values the manager combines for this point and unwraps the one for the
        // requested flag.
        Map<RegionFlag, FlagValue<?>> flags = regionManager.getCombinedFlagsAt(worldId, x, y, z);
        FlagValue<?> wrapped = flags.get(flag);
        Object value = wrapped != null ? wrapped.getValue() : null;
        
        if (value == null) {
            // With no value present the flag's default is returned; if that default is not a T,
            // Class.cast throws ClassCastException.
            return type.cast(flag.getDefaultValue());
        }
        
        // A value of another type yields null; for example an Integer value asked for as Boolean.
        return type.isInstance(value) ? type.cast(value) : null;
    }
    
    @Override
    public boolean isAllowedAt(UUID worldId, int x, int y, int z, RegionFlag flag, UUID playerId) {
        return regionManager.isAllowedAt(worldId, x, y, z, flag, playerId);
    }
    
    @Override
    public boolean isAllowedAt(UUID worldId, int x, int y, int z, RegionFlag flag, CommandSender sender) {
        return regionManager.isAllowedAt(worldId, x, y, z, flag, sender);
    }
    
    @Override
    public CompletableFuture<Boolean> addOwner(String regionName, UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getLock(regionName)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(regionName);
                    if (regionOpt.isPresent()) {
                        AbstractRegion region = regionOpt.get();
                        // Adding an existing owner still returns true, but skips the modified mark
                        // and the event.
                        boolean wasOwner = region.isOwner(playerId);
                        if (!wasOwner) {
                            region.addOwner(playerId);
                            regionManager.markRegionModified(region);
                            notifyListeners(RegionEvent.OWNER_ADDED, region, playerId);
                        }
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Boolean> removeOwner(String regionName, UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getLock(regionName)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(regionName);
                    if (regionOpt.isPresent()) {
                        AbstractRegion region = regionOpt.get();
                        // Returns true whenever the region exists; the change, mark and event
                        // happen only if the player was an owner.
                        boolean wasOwner = region.isOwner(playerId);
                        if (wasOwner) {
                            region.removeOwner(playerId);
                            regionManager.markRegionModified(region);
                            notifyListeners(RegionEvent.OWNER_REMOVED, region, playerId);
                        }
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Boolean> addMember(String regionName, UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getLock(regionName)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(regionName);
                    if (regionOpt.isPresent()) {
                        AbstractRegion region = regionOpt.get();
                        // Same pattern as addOwner: an existing member returns true with no event.
                        boolean wasMember = region.isMember(playerId);
                        if (!wasMember) {
                            region.addMember(playerId);
                            regionManager.markRegionModified(region);
                            notifyListeners(RegionEvent.MEMBER_ADDED, region, playerId);
                        }
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Boolean> removeMember(String regionName, UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (getLock(regionName)) {
                try {
                    Optional<AbstractRegion> regionOpt = getRegion(regionName);
                    if (regionOpt.isPresent()) {
                        AbstractRegion region = regionOpt.get();
                        // Returns true for any existing region; only an actual member triggers
                        // removal and MEMBER_REMOVED.
                        boolean wasMember = region.isMember(playerId);
                        if (wasMember) {
                            region.removeMember(playerId);
                            regionManager.markRegionModified(region);
                            notifyListeners(RegionEvent.MEMBER_REMOVED, region, playerId);
                        }
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            }
        }, executor);
    }
    
    @Override
    public boolean isOwner(String regionName, UUID playerId) {
        Optional<AbstractRegion> region = getRegion(regionName);
        // An unknown region name gives false rather than an error.
        return region.isPresent() && region.get().isOwner(playerId);
    }
    
    @Override
    public boolean isMember(String regionName, UUID playerId) {
        Optional<AbstractRegion> region = getRegion(regionName);
        return region.isPresent() && region.get().isMember(playerId);
    }
    
    @Override
    public void registerListener(RegionListener listener) {
        // The list does not reject duplicates, so a listener registered twice is notified twice
        // per event.
        listeners.add(listener);
    }
    
    @Override
    public void unregisterListener(RegionListener listener) {
        // Removes only the first matching entry.
        listeners.remove(listener);
    }
    
    @Override
    public RegionStats getStats() {
        // The three counts are read one after another, not as one snapshot, so concurrent changes
        // can make them disagree.
        return new RegionStats(
                regionManager.getRegionCount(),
                regionManager.getGlobalRegionCount(),
                regionManager.getBoundedRegionCount()
        );
    }
    
    @Override
    public <T> CompletableFuture<T> executeBatch(RegionBatchOperation<T> operation) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The whole operation runs on a single worker thread and receives this API to call
                // into; any exception fails the returned future.
                return operation.execute(this);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }, executor);
    }
    
    private Object getLock(String regionName) {
        // Names are lower-cased, so "Spawn" and "spawn" share one lock.
        return locks.computeIfAbsent(regionName.toLowerCase(), k -> new Object());
    }
    
    private void notifyListeners(RegionEvent event, AbstractRegion region, Object data) {
        for (RegionListener listener : listeners) {
            try {
                // Listeners run on the worker thread, still inside the region lock for the locked
                // methods; an exception from one listener is logged and the rest are still called.
                listener.onRegionEvent(event, region, data);
            } catch (Exception e) {
                RegionManagerPlugin.LOGGER.atWarning().withCause(e)
                        .log("Error in region listener for event: " + event);
            }
        }
    }
    
    /**
     * Завершает работу ExecutorService.
     */
    public void shutdown() {
        // New tasks are refused from here on, while queued ones may finish.
        executor.shutdown();
        try {
            // Waits up to five seconds for running tasks before interrupting them with
            // shutdownNow.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can still see that it was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
