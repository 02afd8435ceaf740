/*
 * Patches Fabric API's registerKeyMapping in two places. While a mod is being added live, it
 * changes what the method reads from Minecraft.options. After each registration, it passes the
 * returned mapping to KeyMappingHook so that the mapping's owning mod is recorded.
 */
package dev.lanvozo.client.mc.mixin;

import dev.lanvozo.client.live.KeyMappingHook;
import dev.lanvozo.core.live.ModAdder;

import net.fabricmc.fabric.impl.client.keymapping.KeyMappingRegistryImpl;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks Fabric API's key mapping registration. */
@Mixin(value = KeyMappingRegistryImpl.class, remap = false)
public abstract class KeyMappingRegistryImplMixin {

    /** While a mod is being added, reports no options so registration is still allowed. */
    @Redirect(method = "registerKeyMapping",
              at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;options:Lnet/minecraft/client/Options;", opcode = Opcodes.GETFIELD))
    private static Options lanvozo$allowWhileAdding(Minecraft minecraft) {
        // Outside a live add, the real options object is returned, so normal registration is
        // unchanged.
        return ModAdder.isAdding() ? null : minecraft.options;
    }

    /** Records the owning mod of each registered mapping. */
    @Inject(method = "registerKeyMapping", at = @At("RETURN"))
    private static void lanvozo$track(CallbackInfoReturnable<KeyMapping> cir) {
        // At RETURN, the return value is the registered mapping; onRegister attributes it to the
        // calling mod, or skips it when no mod can be found.
        KeyMappingHook.onRegister(cir.getReturnValue());
    }
}
