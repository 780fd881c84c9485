package com.github.qualarex.plugin.api;

import com.github.qualarex.plugin.api.util.RegionAPI;
import com.github.qualarex.plugin.flag.RegionFlag;
import com.github.qualarex.plugin.region.AbstractRegion;
import com.hypixel.hytale.server.worldgen.util.bounds.WorldBounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Строитель для быстрого создания регионов с настройками.
 */
public class RegionBuilder {
    
    private final RegionAPI api;
    private final String name;
    private final UUID worldId;
    private WorldBounds bounds;
    private boolean isGlobal = false;
    /**
     * Priority 1 counts as unchanged: configureRegion sends a priority call only when the value
     * differs from 1.
     */
    private int priority = 1;
    /**
     * A repeated withFlag for the same flag replaces the earlier value; HashMap order means flags
     * are applied in no fixed order.
     */
    private final Map<RegionFlag, Object> flags = new HashMap<>();
    private final Map<RegionFlag, Object> memberFlags = new HashMap<>();
    private UUID owner;
    
    private RegionBuilder(RegionAPI api, String name, UUID worldId) {
        this.api = api;
        this.name = name;
        this.worldId = worldId;
    }
    
    /**
     * Создает новый строитель для региона.
     *
     * @param name имя региона
     * @param worldId ID мира
     * @return строитель региона
     */
    public static RegionBuilder create(String name, UUID worldId) {
        return new RegionBuilder(RegionAPIFactory.getAPI(), name, worldId);
    }
    
    /**
     * Создает новый строитель для региона с указанным API.
     *
     * @param api API для работы с регионами
     * @param name имя региона
     * @param worldId ID мира
     * @return строитель региона
     */
    public static RegionBuilder create(RegionAPI api, String name, UUID worldId) {
        return new RegionBuilder(api, name, worldId);
    }
    
    /**
     * Устанавливает границы для регионального объекта.
     */
    public RegionBuilder withBounds(WorldBounds bounds) {
        this.bounds = bounds;
        // Setting bounds cancels an earlier asGlobal(); whichever of the two is called last
        // decides the region kind.
        this.isGlobal = false;
        return this;
    }

    /**
     * Устанавливает границы для регионального объекта.
     */
    public RegionBuilder withBounds(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Corners are normalised so their order does not matter, e.g. (10,0,5) and (2,64,8) become
        // (2,0,5)-(10,64,8).
        this.bounds = new WorldBounds(
                Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2)
        );
        this.isGlobal = false;
        return this;
    }
    
    /**
     * Указывает, что регион должен быть глобальным.
     * 
     * @return строитель региона
     */
    public RegionBuilder asGlobal() {
        this.isGlobal = true;
        this.bounds = null;
        return this;
    }
    
    /**
     * Устанавливает приоритет региона.
     * 
     * @param priority приоритет
     * @return строитель региона
     */
    public RegionBuilder withPriority(int priority) {
        this.priority = priority;
        return this;
    }
    
    /**
     * Добавляет флаг региона.
     * 
     * @param flag флаг
     * @param value значение
     * @return строитель региона
     */
    public RegionBuilder withFlag(RegionFlag flag, Object value) {
        this.flags.put(flag, value);
        return this;
    }
    
    /**
     * Добавляет флаг для участников региона.
     * 
     * @param flag флаг
     * @param value значение
     * @return строитель региона
     */
    public RegionBuilder withMemberFlag(RegionFlag flag, Object value) {
        this.memberFlags.put(flag, value);
        return this;
    }
    
    /**
     * Устанавливает владельца региона.
     * 
     * @param owner UUID владельца
     * @return строитель региона
     */
    public RegionBuilder withOwner(UUID owner) {
        this.owner = owner;
        return this;
    }
    
    /**
     * Устанавливает стандартные флаги строительства.
     * 
     * @param allowBuild разрешить строительство
     * @return строитель региона
     */
    public RegionBuilder allowBuild(boolean allowBuild) {
        // An unknown key leaves the builder unchanged instead of failing.
        RegionFlag buildFlag = RegionFlag.fromKey("action.build");
        if (buildFlag != null) {
            withFlag(buildFlag, allowBuild);
        }
        return this;
    }
    
    /**
     * Устанавливает стандартные флаги разрушения.
     * 
     * @param allowBreak разрешить разрушение
     * @return строитель региона
     */
    public RegionBuilder allowBreak(boolean allowBreak) {
        RegionFlag breakFlag = RegionFlag.fromKey("action.break");
        if (breakFlag != null) {
            withFlag(breakFlag, allowBreak);
        }
        return this;
    }
    
    /**
     * Устанавливает стандартные флаги взаимодействия.
     * 
     * @param allowInteract разрешить взаимодействие
     * @return строитель региона
     */
    public RegionBuilder allowInteract(boolean allowInteract) {
        RegionFlag interactFlag = RegionFlag.fromKey("interact");
        if (interactFlag != null) {
            withFlag(interactFlag, allowInteract);
        }
        return this;
    }
    
    /**
     * Устанавливает стандартные флаги PvP.
     * 
     * @param allowPvP разрешить PvP
     * @return строитель региона
     */
    public RegionBuilder allowPvP(boolean allowPvP) {
        RegionFlag pvpFlag = RegionFlag.fromKey("player.pvp");
        if (pvpFlag != null) {
            withFlag(pvpFlag, allowPvP);
        }
        return this;
    }
    
    /**
     * Создает регион с указанными настройками.
     * 
     * @return CompletableFuture с созданным регионом
     */
    public CompletableFuture<AbstractRegion> build() {
        if (isGlobal) {
            return buildGlobal();
        } else {
            return buildBounded();
        }
    }
    
    private CompletableFuture<AbstractRegion> buildGlobal() {
        return api.createGlobalRegion(name, worldId)
            .thenCompose(this::configureRegion);
    }
    
    private CompletableFuture<AbstractRegion> buildBounded() {
        if (bounds == null) {
            // Thrown directly from build(), not through the future, when neither bounds nor
            // asGlobal() was given.
            throw new IllegalStateException("Bounds are required for non-global regions");
        }
        
        return api.createRegion(name, worldId, bounds)
            .thenCompose(this::configureRegion);
    }
    
    /**
     * Each step waits for the previous one: priority, flags, member flags, then owner. Boolean
     * results are ignored, so a false from one step does not stop the rest, but an exception fails
     * all later steps and the returned future. A null region passes through unchanged when nothing
     * is set; otherwise r.getName() fails the future.
     */
    private CompletableFuture<AbstractRegion> configureRegion(AbstractRegion region) {
        CompletableFuture<AbstractRegion> future = CompletableFuture.completedFuture(region);
        
        // Устанавливаем приоритет
        if (priority != 1) {
            future = future.thenCompose(r -> 
                api.setRegionPriority(r.getName(), priority).thenApply(success -> r));
        }
        
        // Устанавливаем флаги
        for (Map.Entry<RegionFlag, Object> entry : flags.entrySet()) {
            // The builder's fields are read only when creation has completed, so changing the
            // builder after build() can still affect this region.
            future = future.thenCompose(r -> 
                api.setRegionFlag(r.getName(), entry.getKey(), entry.getValue())
                    .thenApply(success -> r));
        }
        
        // Устанавливаем флаги для участников
        for (Map.Entry<RegionFlag, Object> entry : memberFlags.entrySet()) {
            future = future.thenCompose(r -> 
                api.setMemberFlag(r.getName(), entry.getKey(), entry.getValue())
                    .thenApply(success -> r));
        }
        
        // Добавляем владельца
        if (owner != null) {
            future = future.thenCompose(r -> 
                api.addOwner(r.getName(), owner).thenApply(success -> r));
        }
        
        return future;
    }
}
