/*
 * Injects into Fabric's HUD registry so every element or replacer passed to it goes through
 * HudGate first. Each injection swaps the incoming argument at method entry, before the registry
 * stores it. Calls from code HudGate cannot attribute to a mod come back unchanged, so the
 * registry behaves as before for them.
 */
package dev.lanvozo.client.mc.mixin;

import dev.lanvozo.client.live.HudGate;

import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * HUD live-toggle interception: the four additive registration methods ({@code addFirst}/
 * {@code addLast}/{@code attachElementBefore}/{@code attachElementAfter}) and {@code replaceElement}
 * have their element argument wrapped as it is <em>added</em>/<em>replaced</em> in its own
 * {@linkplain HudGate.Gated gated} wrapper, giving a mod-toggleable layer.
 */
@Environment(EnvType.CLIENT)
@Mixin(value = HudElementRegistryImpl.class, remap = false)
public abstract class HudElementRegistryImplMixin {

    /**
     * At HEAD with argsOnly, the returned value replaces the HudElement parameter before the body
     * reads it. The same handler serves all four add methods.
     */
    @ModifyVariable(method = {"addFirst", "addLast", "attachElementBefore", "attachElementAfter"},
            at = @At("HEAD"), argsOnly = true)
    private static HudElement lanvozo$gate(HudElement element) {
        return HudGate.wrapAdded(element);
    }

    /**
     * Only the replacer function is swapped. The gating happens later, when the registry applies
     * it to the element being replaced.
     */
    @ModifyVariable(method = "replaceElement", at = @At("HEAD"), argsOnly = true)
    private static Function<HudElement, HudElement> lanvozo$gateReplacement(
            Function<HudElement, HudElement> replacer) {
        return HudGate.wrapReplacement(replacer);
    }
}
