/*
 * Generates a setter for Options' final keyMappings field; @Mutable removes the final flag so code
 * can replace the whole array later.
 */
package dev.lanvozo.client.mixin;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Makes the final {@code keyMappings} array of {@link Options} replaceable.
 */
@Mixin(Options.class)
public interface OptionsAccessor {

    @Mutable
    @Accessor("keyMappings")
    void lanvozo$setKeyMappings(KeyMapping[] keyMappings);
}
