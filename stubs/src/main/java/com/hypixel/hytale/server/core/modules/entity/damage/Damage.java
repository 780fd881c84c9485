// Stand-in for the game server's API: damage dealt to an entity (a cancellable entity event).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Damage extends CancellableEcsEvent {

    /** What dealt the damage. */
    public interface Source {
    }

    /** Damage dealt by another entity. */
    public static class EntitySource implements Source {

        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    private final Source source;
    private final float amount;

    public Damage(Source source, float amount) {
        this.source = source;
        this.amount = amount;
    }

    public Source getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }
}
