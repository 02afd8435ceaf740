/* Stand-in for Fabric API's KeyMappingHelper. Not the real class. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.fabricmc.fabric.impl.client.keymapping.KeyMappingRegistryImpl;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /** Registers a modded key mapping; only before the options exist. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return KeyMappingRegistryImpl.registerKeyMapping(mapping);
    }
}
