/* EventPhases keeps the flat handlers equal to the phases' listeners, single phase and multi phase. */
package dev.lanvozo.core.live.tracking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;

import org.junit.jupiter.api.Test;

class EventPhasesTest {
    /** Shaped like Fabric's EventPhaseData: a listeners array of the listener type. */
    static final class Phase {
        /**
         * EventPhases reads and replaces this field: after a single-phase change, the handlers
         * array it returns is this same array object.
         */
        Runnable[] listeners;

        Phase(Runnable... listeners) {
            this.listeners = listeners;
        }
    }

    /**
     * Three distinct no-op lambdas, so the array comparisons tell them apart by identity alone.
     */
    private final Runnable a = () -> { };
    private final Runnable b = () -> { };
    private final Runnable c = () -> { };

    @Test
    void singlePhaseUsesThePhaseArray() {
        Phase p = new Phase(a, b, c);
        List<Object> sorted = List.of(p);
        // Removing b from [a, b, c] reports index 1, which insert later uses to put b back in the
        // same place.
        EventPhases.Removed r = EventPhases.remove(p, sorted, p.listeners, b);
        assertEquals(1, r.index());
        assertSame(p.listeners, r.handlers());
        assertArrayEquals(new Runnable[] {a, c}, r.handlers());
        // The rebuilt array keeps Runnable as its component type instead of widening to Object.
        assertEquals(Runnable.class, r.handlers().getClass().getComponentType());
        // A second removal of a listener that is already gone yields null rather than a Removed.
        assertNull(EventPhases.remove(p, sorted, r.handlers(), b));

        Object[] back = EventPhases.insert(p, sorted, r.handlers(), b, r.index());
        assertSame(p.listeners, back);
        assertArrayEquals(new Runnable[] {a, b, c}, back);
    }

    @Test
    void multiPhaseRebuildsInPhaseOrder() {
        Phase early = new Phase(a);
        Phase late = new Phase(b, c);
        List<Object> sorted = List.of(early, late);
        Runnable[] handlers = {a, b, c};

        // c is at index 1 within late's own listeners [b, c], not at flat index 2, and the flat
        // handlers are rebuilt by joining the phases in sorted order: [a] then [b].
        EventPhases.Removed r = EventPhases.remove(late, sorted, handlers, c);
        assertEquals(1, r.index());
        assertArrayEquals(new Runnable[] {a, b}, r.handlers());
        assertEquals(Runnable.class, r.handlers().getClass().getComponentType());
        // The phase itself is updated, not only the returned flat array.
        assertArrayEquals(new Runnable[] {b}, late.listeners);

        EventPhases.Removed r2 = EventPhases.remove(early, sorted, r.handlers(), a);
        // After a is removed too, the flat length still equals the sum of the phases' listeners, 0
        // + 1.
        assertEquals(early.listeners.length + late.listeners.length, r2.handlers().length);

        // Reinserted in reverse order, each at its own index.
        Object[] h = EventPhases.insert(early, sorted, r2.handlers(), a, r2.index());
        // c goes back at index 1 of late, after b, which restores the flat order [a, b, c].
        h = EventPhases.insert(late, sorted, h, c, r.index());
        assertArrayEquals(handlers, h);
        assertEquals(Runnable.class, h.getClass().getComponentType());
    }
}
