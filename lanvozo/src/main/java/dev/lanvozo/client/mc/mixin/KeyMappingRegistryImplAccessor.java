/*
 * Exposes Fabric's static list of modded key mappings so that KeyMappingHook can remove and
 * restore its entries in place.
 */
package dev.lanvozo.client.mc.mixin;

import java.util.List;

import net.fabricmc.fabric.impl.client.keymapping.KeyMappingRegistryImpl;
import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Live list of modded mappings, mutated in place. */
@Mixin(value = KeyMappingRegistryImpl.class, remap = false)
public interface KeyMappingRegistryImplAccessor {

    @Accessor("MODDED_KEY_BINDINGS")
    static List<KeyMapping> lanvozo$getModdedKeyMappings() {
        // Mixin supplies this body; the throw runs only if the accessor was never applied.
        throw new AssertionError();
    }
}
