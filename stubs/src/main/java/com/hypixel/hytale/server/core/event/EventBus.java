// Stand-in for the game server's API: the server-wide handlers of global events.
package com.hypixel.hytale.server.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Handlers run in registration order for every event that is an instance of their class. */
public class EventBus {

    private record Handler<E>(Class<E> eventClass, Consumer<? super E> consumer) {

        void offer(Object event) {
            if (eventClass.isInstance(event)) {
                consumer.accept(eventClass.cast(event));
            }
        }
    }

    private final List<Handler<?>> handlers = new CopyOnWriteArrayList<>();

    public <E> void register(Class<E> eventClass, Consumer<? super E> consumer) {
        handlers.add(new Handler<>(eventClass, consumer));
    }

    /** A handler that throws is logged to standard error; the others still run. */
    public <E> E dispatch(E event) {
        for (Handler<?> handler : handlers) {
            try {
                handler.offer(event);
            } catch (RuntimeException | Error e) {
                System.err.println("[SEVERE] [EventBus] handler of " + event.getClass().getSimpleName() + " failed");
                e.printStackTrace();
            }
        }
        return event;
    }
}
