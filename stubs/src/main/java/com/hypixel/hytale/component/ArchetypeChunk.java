// Stand-in for the game server's API: the entities a system handles in one call.
package com.hypixel.hytale.component;

import java.util.List;

public class ArchetypeChunk<ECS> {

    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(List<Ref<ECS>> refs) {
        this.refs = List.copyOf(refs);
    }

    public Ref<ECS> getReferenceTo(int index) {
        return refs.get(index);
    }

    public int size() {
        return refs.size();
    }
}
