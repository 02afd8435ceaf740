/*
 * Wraps Minecraft.runTick so any Throwable from one tick is offered to SwitchGuard.tryRescue. A
 * true result ends that tick quietly, and the game carries on with the next one.
 */
package dev.lanvozo.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.lanvozo.core.live.SwitchGuard;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps the client tick so that a failure {@link SwitchGuard} can rescue does
 * not crash the game; anything it cannot rescue is rethrown unchanged.
 */
@Mixin(Minecraft.class)
abstract class MinecraftRunTickMixin {

    @WrapMethod(method = "runTick")
    private void lanvozo$guardRunTick(boolean endFrame, Operation<Void> original) {
        try {
            original.call(endFrame);
        } catch (Throwable thrown) {
            if (SwitchGuard.tryRescue(thrown)) {
                return;
            }
            // Reached only when tryRescue declines, so failures it cannot rescue still leave
            // runTick.
            throw SwitchGuard.sneaky(thrown);
        }
    }
}
