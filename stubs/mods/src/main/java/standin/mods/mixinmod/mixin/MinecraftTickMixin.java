/* Example mod "mixinmod" for the stand-in game: one void @Inject at HEAD of Minecraft.tick(). */
package standin.mods.mixinmod.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.mods.mixinmod.MixinMod;

@Mixin(value = Minecraft.class, remap = false)
abstract class MinecraftTickMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void mixinmod$count(CallbackInfo ci) {
        MixinMod.tick();
    }
}
