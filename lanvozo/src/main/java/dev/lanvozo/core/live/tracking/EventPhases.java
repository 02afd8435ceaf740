/*
 * Edits one phase of Fabric's array-backed event: the phase data's own listeners array (by
 * reflection) and the flat handlers array rebuilt from every phase in sortedPhases order, with the
 * component type of the old one. With a single phase the handlers are that phase's own array, as
 * Fabric does it, so handlers.length always equals the sum of the phase lengths and the next
 * registration neither overflows nor brings a removed listener back. Callers hold the event's lock.
 */
package dev.lanvozo.core.live.tracking;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Removes and inserts listeners in a phase of an array-backed event. */
public final class EventPhases {
    private static final Map<Class<?>, Field> LISTENERS = new ConcurrentHashMap<>();

    private EventPhases() { }

    /** The new handlers and the index the listener had in its phase. */
    public record Removed(Object[] handlers, int index) { }

    /** Takes the listener (compared by identity) out of the phase; null when the phase lacks it. */
    public static Removed remove(Object phaseData, List<Object> sortedPhases, Object[] handlers, Object listener) {
        Object[] old = listeners(phaseData);
        int index = -1;
        for (int i = 0; i < old.length && index < 0; i++) {
            if (old[i] == listener) {
                index = i;
            }
        }
        if (index < 0) {
            return null;
        }
        Object[] now = (Object[]) Array.newInstance(old.getClass().getComponentType(), old.length - 1);
        System.arraycopy(old, 0, now, 0, index);
        System.arraycopy(old, index + 1, now, index, old.length - index - 1);
        set(phaseData, now);
        return new Removed(rebuild(sortedPhases, handlers), index);
    }

    /** Puts the listener into the phase at index (clamped to the phase's length); the new handlers. */
    public static Object[] insert(Object phaseData, List<Object> sortedPhases, Object[] handlers, Object listener, int index) {
        Object[] old = listeners(phaseData);
        int at = Math.max(0, Math.min(index, old.length));
        Object[] now = (Object[]) Array.newInstance(old.getClass().getComponentType(), old.length + 1);
        System.arraycopy(old, 0, now, 0, at);
        now[at] = listener;
        System.arraycopy(old, at, now, at + 1, old.length - at);
        set(phaseData, now);
        return rebuild(sortedPhases, handlers);
    }

    /** Every phase's listeners in order; a single phase's own array, like Fabric's rebuildInvoker. */
    private static Object[] rebuild(List<Object> sortedPhases, Object[] handlers) {
        if (sortedPhases.size() == 1) {
            return listeners(sortedPhases.get(0));
        }
        int length = 0;
        for (Object phase : sortedPhases) {
            length += listeners(phase).length;
        }
        Object[] all = (Object[]) Array.newInstance(handlers.getClass().getComponentType(), length);
        int pos = 0;
        for (Object phase : sortedPhases) {
            Object[] l = listeners(phase);
            System.arraycopy(l, 0, all, pos, l.length);
            pos += l.length;
        }
        return all;
    }

    private static Object[] listeners(Object phaseData) {
        try {
            return (Object[]) field(phaseData).get(phaseData);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object phaseData, Object[] listeners) {
        try {
            field(phaseData).set(phaseData, listeners);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object phaseData) {
        return LISTENERS.computeIfAbsent(phaseData.getClass(), c -> {
            try {
                Field f = c.getDeclaredField("listeners");
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                throw new IllegalStateException(c + " has no listeners array", e);
            }
        });
    }
}
