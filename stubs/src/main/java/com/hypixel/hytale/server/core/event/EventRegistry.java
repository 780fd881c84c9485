// Stand-in for the game server's API: where a plugin registers its global event handlers.
package com.hypixel.hytale.server.core.event;

import java.util.function.Consumer;

public class EventRegistry {

    private final EventBus bus;

    public EventRegistry(EventBus bus) {
        this.bus = bus;
    }

    public <E> void registerGlobal(Class<E> eventClass, Consumer<? super E> handler) {
        bus.register(eventClass, handler);
    }
}
