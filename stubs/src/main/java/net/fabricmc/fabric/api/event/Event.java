// Stand-in for Fabric API's Event: keeps its listeners and hands them to the host that fires it.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Host side: calls each listener in the order it was registered. */
    public void fire(Consumer<T> call) {
        for (T l : listeners) call.accept(l);
    }
}
