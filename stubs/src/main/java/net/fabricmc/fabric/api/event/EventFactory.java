/* Stand-in for Fabric API's EventFactory. Not the real class. */
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

import net.fabricmc.fabric.impl.base.event.EventFactoryImpl;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is invokerFactory applied to the current listeners (typed array of type). */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return EventFactoryImpl.createArrayBacked(type, invokerFactory);
    }
}
