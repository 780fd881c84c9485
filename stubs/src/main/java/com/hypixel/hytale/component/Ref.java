// Stand-in for the game server's API: a reference to one entity of a store.
package com.hypixel.hytale.component;

/**
 * Points at one entity of a {@link Store}. It stays valid until the entity is removed.
 */
public class Ref<ECS> {

    private final Store<ECS> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS> getStore() {
        return store;
    }

    public int getIndex() {
        return index;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref{" + index + (valid ? "" : ", removed") + "}";
    }
}
