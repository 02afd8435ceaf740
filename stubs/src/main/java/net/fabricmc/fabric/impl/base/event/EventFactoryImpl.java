/* Stand-in for Fabric API's EventFactoryImpl: reaches the package-private ArrayBackedEvent. Not the real class. */
package net.fabricmc.fabric.impl.base.event;

import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;

public final class EventFactoryImpl {
    private EventFactoryImpl() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new ArrayBackedEvent<>(type, invokerFactory);
    }
}
