// Stand-in for the host: in-memory event subscription and dispatch.
package org.teldatra.app.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.bgcrm.util.sql.ConnectionSet;

public class EventProcessor {
    @FunctionalInterface
    public interface EventListener<E> {
        void notify(E event, ConnectionSet conSet) throws Exception;
    }

    private static final Map<Class<?>, List<EventListener<?>>> LISTENERS = new ConcurrentHashMap<>();

    public static <E> void subscribe(EventListener<E> listener, Class<E> eventClass) {
        LISTENERS.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Passes the event to each listener of its class; an exception aborts the change that fired it. */
    @SuppressWarnings("unchecked")
    public static <E> void processEvent(E event, ConnectionSet conSet) throws Exception {
        for (EventListener<?> listener : LISTENERS.getOrDefault(event.getClass(), List.of())) {
            ((EventListener<E>) listener).notify(event, conSet);
        }
    }
}
