/*
 * Stand-in for Fabric API's KeyMappingRegistryImpl: keeps the modded key mappings, which Options adds to
 * its array (process) when it is created. LanvoZo's mixins hook registerKeyMapping (including the
 * Minecraft.options read) and read MODDED_KEY_BINDINGS: keep both exactly so. Not the real class.
 */
package net.fabricmc.fabric.impl.client.keymapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingRegistryImpl {
    /** edited in place by LanvoZo (identity-based remove) */
    private static final List<KeyMapping> MODDED_KEY_BINDINGS = new ArrayList<>();

    private KeyMappingRegistryImpl() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (Minecraft.getInstance().options != null) {
            throw new IllegalStateException("GameOptions has already been initialised");
        }
        for (KeyMapping existing : MODDED_KEY_BINDINGS) {
            if (existing == mapping || existing.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("key mapping " + mapping.getName() + " is already registered");
            }
        }
        MODDED_KEY_BINDINGS.add(mapping);
        return mapping;
    }

    /** all (the vanilla mappings) followed by the modded ones it lacks */
    public static KeyMapping[] process(KeyMapping[] all) {
        List<KeyMapping> out = new ArrayList<>(Arrays.asList(all));
        MODDED_KEY_BINDINGS.stream().filter(m -> !out.contains(m)).forEach(out::add);
        return out.toArray(new KeyMapping[0]);
    }
}
