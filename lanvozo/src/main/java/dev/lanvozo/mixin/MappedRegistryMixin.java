/*
 * Reports every registry registration to RegistryTracker. Every Registry.register helper ends in
 * MappedRegistry.register, and the hook runs at its head, while the registering mod's frame is
 * still on the stack, so ModAttribution can tell which mod made the call.
 */
package dev.lanvozo.mixin;

import dev.lanvozo.core.live.tracking.RegistryTracker;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Feeds registry registrations to {@link RegistryTracker}. */
@Mixin(MappedRegistry.class)
public abstract class MappedRegistryMixin {

    @Inject(method = "register(Lnet/minecraft/resources/ResourceKey;Ljava/lang/Object;"
            + "Lnet/minecraft/core/RegistrationInfo;)Lnet/minecraft/core/Holder$Reference;",
            at = @At("HEAD"))
    private void lanvozo$track(ResourceKey<?> key, Object value, RegistrationInfo info,
                               CallbackInfoReturnable<?> cir) {
        RegistryTracker.onRegister(key);
    }
}
