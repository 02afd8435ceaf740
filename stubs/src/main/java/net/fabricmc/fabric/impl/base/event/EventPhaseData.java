/* Stand-in for Fabric API's EventPhaseData: one phase's listeners and the phases that must run after it. Not the real class. */
package net.fabricmc.fabric.impl.base.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.Identifier;

class EventPhaseData<T> {
    final Identifier id;
    T[] listeners;
    /** phases ordered after this one (addPhaseOrdering) */
    final List<EventPhaseData<T>> later = new ArrayList<>();

    @SuppressWarnings("unchecked")
    EventPhaseData(Identifier id, Class<?> listenerType) {
        this.id = id;
        this.listeners = (T[]) Array.newInstance(listenerType, 0);
    }

    void addListener(T listener) {
        int n = listeners.length;
        listeners = Arrays.copyOf(listeners, n + 1);
        listeners[n] = listener;
    }
}
