// Stand-in for Cobblemon's EventObservable: handlers by priority, and post for the host.
package com.cobblemon.mod.common.api.reactive;

import com.cobblemon.mod.common.api.Priority;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class EventObservable<T> {
    private record Handler<T>(Priority priority, Consumer<T> handler) {}

    private final List<Handler<T>> handlers = new ArrayList<>();

    public synchronized void subscribe(Priority priority, Consumer<T> handler) {
        handlers.add(new Handler<>(priority, handler));
        // Stable sort: within one priority, handlers keep their subscription order.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void subscribe(Consumer<T> handler) { subscribe(Priority.NORMAL, handler); }

    /** Host: runs every handler on the event, highest priority first, and returns it. */
    public T post(T event) {
        List<Handler<T>> now;
        synchronized (this) { now = new ArrayList<>(handlers); }
        for (Handler<T> h : now) h.handler().accept(event);
        return event;
    }
}
