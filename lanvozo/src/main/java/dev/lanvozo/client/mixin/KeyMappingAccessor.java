/*
 * Gives code outside KeyMapping static access to its private ALL map of key mappings by string;
 * Mixin replaces the throwing body.
 */
package dev.lanvozo.client.mixin;

import java.util.Map;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link KeyMapping}'s private {@code ALL} registry.
 */
@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {

    @Accessor("ALL")
    static Map<String, KeyMapping> lanvozo$getAll() {
        throw new AssertionError();
    }
}
