// Stand-in for the game server's API: an entity store holding components and running systems.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entities with components keyed by {@link ComponentType}. Events and ticks go to the systems of
 * the store's {@link ComponentRegistry}, in registration order, for the entities their query
 * matches (in creation order).
 */
public class Store<ECS> {

    private final ComponentRegistry<ECS> registry;
    private final Map<Integer, Map<ComponentType<ECS, ?>, Object>> entities = new ConcurrentSkipListMap<>();
    private final Map<Integer, Ref<ECS>> refs = new ConcurrentHashMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger();
    private volatile ECS externalData;

    public Store(ComponentRegistry<ECS> registry) {
        this.registry = registry;
    }

    public ECS getExternalData() {
        return externalData;
    }

    public void setExternalData(ECS externalData) {
        this.externalData = externalData;
    }

    public ComponentRegistry<ECS> getRegistry() {
        return registry;
    }

    public Ref<ECS> addEntity() {
        int index = nextIndex.getAndIncrement();
        Ref<ECS> ref = new Ref<>(this, index);
        refs.put(index, ref);
        entities.put(index, new ConcurrentHashMap<>());
        return ref;
    }

    public void removeEntity(Ref<ECS> ref) {
        if (ref == null || ref.getStore() != this) {
            return;
        }
        entities.remove(ref.getIndex());
        refs.remove(ref.getIndex());
        ref.invalidate();
    }

    /** Entities in creation order. */
    public List<Ref<ECS>> getEntities() {
        List<Ref<ECS>> result = new ArrayList<>();
        for (Integer index : entities.keySet()) {
            Ref<ECS> ref = refs.get(index);
            if (ref != null) {
                result.add(ref);
            }
        }
        return result;
    }

    public <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = componentsOf(ref);
        if (components == null) {
            return null;
        }
        return type.getComponentClass().cast(components.get(type));
    }

    public boolean hasComponent(Ref<ECS> ref, ComponentType<ECS, ?> type) {
        Map<ComponentType<ECS, ?>, Object> components = componentsOf(ref);
        return components != null && components.containsKey(type);
    }

    /** Stores the component, then lets the type react to it (a teleport moves the entity). */
    public <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> components = componentsOf(ref);
        if (components == null) {
            throw new IllegalArgumentException("Entity is not in this store: " + ref);
        }
        components.put(type, component);
        ComponentType.PutHandler<ECS, T> handler = type.getPutHandler();
        if (handler != null) {
            handler.onPut(this, ref, component);
        }
    }

    public <T> void removeComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = componentsOf(ref);
        if (components != null) {
            components.remove(type);
        }
    }

    /**
     * Fires an entity event: every event system whose event class matches and whose query matches
     * the entity handles it, with a chunk holding only that entity.
     */
    public void invoke(Ref<ECS> ref, Object event) {
        // Systems run in registration order in this stub, and their declared dependencies, such as
        // RootDependency.first(), are never read, whereas the game server orders systems by those
        // dependencies.
        for (ISystem<ECS> system : registry.getSystems()) {
            if (!(system instanceof EntityEventSystem<ECS, ?> eventSystem)) {
                continue;
            }
            if (!eventSystem.getEventType().isInstance(event) || !ref.isValid()
                    || !registry.getSystems().contains(system)) {
                continue;
            }
            if (!matches(eventSystem.getQuery(), ref)) {
                continue;
            }
            // Each event gets a chunk that holds only the target entity, at index 0, while on the
            // server an archetype chunk groups the entities that share one archetype.
            ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(List.of(ref));
            try {
                handleUnchecked(eventSystem, chunk, event);
            } catch (RuntimeException | Error e) {
                System.err.println("[SEVERE] [Store] " + system.getClass().getName() + " failed on "
                        + event.getClass().getSimpleName());
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <E> void handleUnchecked(EntityEventSystem<ECS, E> system, ArchetypeChunk<ECS> chunk, Object event) {
        // Each call gets a new, empty CommandBuffer that the stub never applies, so no deferred
        // changes come through it as they would on the server.
        system.handle(0, chunk, this, new CommandBuffer<>(), (E) event);
    }

    /** Runs one tick of every ticking system over the entities its query matches. */
    public void tick(float deltaTime) {
        for (ISystem<ECS> system : registry.getSystems()) {
            if (!(system instanceof EntityTickingSystem<ECS> tickingSystem)) {
                continue;
            }
            if (!registry.getSystems().contains(system)) {
                continue;
            }
            List<Ref<ECS>> matching = new ArrayList<>();
            Query<ECS> query = tickingSystem.getQuery();
            for (Ref<ECS> ref : getEntities()) {
                if (matches(query, ref)) {
                    matching.add(ref);
                }
            }
            // Every matching entity goes into this single chunk whatever its components, unlike
            // the server, which splits entities into one chunk per archetype.
            ArchetypeChunk<ECS> chunk = new ArchetypeChunk<>(matching);
            for (int index = 0; index < matching.size(); index++) {
                if (!matching.get(index).isValid()) {
                    continue;
                }
                try {
                    tickingSystem.tick(deltaTime, index, chunk, this, new CommandBuffer<>());
                } catch (RuntimeException | Error e) {
                    System.err.println("[SEVERE] [Store] " + system.getClass().getName() + " failed to tick");
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean matches(Query<ECS> query, Ref<ECS> ref) {
        return query == null || query.test(this, ref);
    }

    private Map<ComponentType<ECS, ?>, Object> componentsOf(Ref<ECS> ref) {
        if (ref == null || ref.getStore() != this || !ref.isValid()) {
            return null;
        }
        return entities.get(ref.getIndex());
    }
}
