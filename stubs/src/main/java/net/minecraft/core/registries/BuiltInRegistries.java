/* Stand-in for Minecraft's BuiltInRegistries: just the item and sound event registries. Not the real class. */
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = create("item");
    public static final Registry<SoundEvent> SOUND_EVENT = create("sound_event");

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(String name) {
        return new MappedRegistry<>(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", name)));
    }
}
