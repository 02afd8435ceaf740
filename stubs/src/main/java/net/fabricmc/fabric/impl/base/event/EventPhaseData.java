/* Stand-in for Fabric API's EventPhaseData: one phase's listeners. Not the real class. */
package net.fabricmc.fabric.impl.base.event;

import java.lang.reflect.Array;
import java.util.Arrays;

class EventPhaseData<T> {
    T[] listeners;

    @SuppressWarnings("unchecked")
    EventPhaseData(Class<?> listenerType) {
        this.listeners = (T[]) Array.newInstance(listenerType, 0);
    }

    void addListener(T listener) {
        int n = listeners.length;
        listeners = Arrays.copyOf(listeners, n + 1);
        listeners[n] = listener;
    }
}
