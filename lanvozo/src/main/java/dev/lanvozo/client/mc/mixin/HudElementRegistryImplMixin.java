/*
 * Hooks Fabric's HUD element registry so that every added element and every replacer passes
 * through HudGate before the registry stores it.
 */
package dev.lanvozo.client.mc.mixin;

import dev.lanvozo.client.live.HudGate;

import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = HudElementRegistryImpl.class, remap = false)
public abstract class HudElementRegistryImplMixin {

    /**
     * Injecting at HEAD with argsOnly swaps the parameter itself, so the registry keeps the Gated
     * wrapper; when HudGate finds no calling mod, the original element passes through.
     */
    @ModifyVariable(method = {"addFirst", "addLast", "attachElementBefore", "attachElementAfter"}, at = @At("HEAD"), argsOnly = true)
    private static HudElement lanvozo$gate(HudElement element) {
        return HudGate.wrapAdded(element);
    }

    @ModifyVariable(method = "replaceElement", at = @At("HEAD"), argsOnly = true)
    private static Function<HudElement, HudElement> lanvozo$gateReplacement(
            Function<HudElement, HudElement> replacer) {
        // Replacers are wrapped rather than elements, because the element being replaced is only
        // known when the registry applies the function.
        return HudGate.wrapReplacement(replacer);
    }
}
