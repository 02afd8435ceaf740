/*
 * What ArrayBackedEventMixin adds to Fabric's array-backed event, so that EventTracker can take a
 * mod's listeners out of their phase and put them back at the same place. It lives outside the
 * mixin package because classes there cannot be loaded directly.
 */
package dev.lanvozo.core.live.tracking;

/** A Fabric event whose listeners can be removed and reinserted per phase. */
public interface SwitchableEvent {
    /** Removes the listener from the phase; its index there, or -1 when it was not found. */
    int lanvozo$remove(Object phase, Object listener);

    /** The listener interface (the component type of the handlers array). */
    Class<?> lanvozo$listenerType();

    /** Puts the listener back into the phase at the index lanvozo$remove returned. */
    void lanvozo$insert(Object phase, Object listener, int index);
}
