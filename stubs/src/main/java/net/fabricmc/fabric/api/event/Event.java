/* Stand-in for Fabric API's Event: listeners registered per phase, called through one invoker. Not the real class. */
package net.fabricmc.fabric.api.event;

import net.minecraft.resources.Identifier;

public abstract class Event<T> {
    /** the phase of register(T) */
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    protected volatile T invoker;

    /** calls every listener, phases in creation order */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);

    public abstract void register(Identifier phase, T listener);
}
