/*
 * Stand-in for Fabric API's ArrayBackedEvent. LanvoZo's ArrayBackedEventMixin shadows these exact private
 * fields and update(), and hooks register(Identifier, Object): keep names, types and the single-phase
 * rule (handlers is that phase's own listeners array) as they are. Not the real class.
 */
package net.fabricmc.fabric.impl.base.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;

class ArrayBackedEvent<T> extends Event<T> {
    private final Function<T[], T> invokerFactory;
    private final Object lock = new Object();
    private T[] handlers;
    private final Map<Identifier, EventPhaseData<T>> phases = new LinkedHashMap<>();
    /**
     * Phases stay in creation order here, whereas Fabric API sorts them by the orderings given to
     * addPhaseOrdering.
     */
    private final List<EventPhaseData<T>> sortedPhases = new ArrayList<>();

    @SuppressWarnings("unchecked")
    ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.handlers = (T[]) Array.newInstance(type, 0);
        update();
    }

    void update() {
        invoker = invokerFactory.apply(handlers);
    }

    @Override
    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    @Override
    public void register(Identifier phase, T listener) {
        Objects.requireNonNull(phase, "null phase");
        Objects.requireNonNull(listener, "null listener");
        synchronized (lock) {
            getOrCreatePhase(phase).addListener(listener);
            rebuildInvoker(handlers.length + 1);
            update();
        }
    }

    /** sortedPhases keeps creation order */
    private EventPhaseData<T> getOrCreatePhase(Identifier id) {
        EventPhaseData<T> phase = phases.get(id);
        if (phase == null) {
            phase = new EventPhaseData<>(handlers.getClass().getComponentType());
            phases.put(id, phase);
            sortedPhases.add(phase);
        }
        return phase;
    }

    private void rebuildInvoker(int newLength) {
        if (sortedPhases.size() == 1) {
            handlers = sortedPhases.get(0).listeners;
            return;
        }
        T[] all = Arrays.copyOf(handlers, newLength);
        int i = 0;
        for (EventPhaseData<T> phase : sortedPhases) {
            System.arraycopy(phase.listeners, 0, all, i, phase.listeners.length);
            i += phase.listeners.length;
        }
        handlers = all;
    }
}
