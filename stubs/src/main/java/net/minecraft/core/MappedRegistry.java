/* Stand-in for Minecraft's MappedRegistry: entries by id, in registration order; the registry mixin's target. Not the real class. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Adds an entry; an id taken already is refused. */
    public Holder.Reference<T> register(ResourceKey<T> entry, T value, RegistrationInfo info) {
        synchronized (byId) {
            if (byId.containsKey(entry.identifier())) {
                throw new IllegalStateException("Adding duplicate key '" + entry + "' to registry " + key.identifier());
            }
            Holder.Reference<T> ref = new Holder.Reference<>(value);
            byId.put(entry.identifier(), ref);
            return ref;
        }
    }
}
