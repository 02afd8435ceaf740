/* Example mod "dropmixin" for the stand-in game: one void @Inject at HEAD of Minecraft.tick(). */
package standin.mods.dropmixin.mixin;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.mods.dropmixin.DropMixin;

@Mixin(value = Minecraft.class, remap = false)
abstract class MinecraftTickMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void dropmixin$count(CallbackInfo ci) {
        DropMixin.ticks++;
    }
}
