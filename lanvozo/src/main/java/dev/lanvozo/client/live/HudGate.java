/*
 * Wraps HUD elements and replacers registered through Fabric's HUD registry so that each one
 * renders only while the mod that registered it is on, and counts them per mod. The registry mixin
 * passes every added element and replacer through wrapAdded or wrapReplacement. Those attribute
 * the call to a mod through ModAttribution and return a Gated record. Gated reads LiveState on
 * every frame, so switching a mod off or back on needs no re-registration. Failures while
 * rendering a gated element go to CrashGuard, which decides whether they are swallowed.
 */
package dev.lanvozo.client.live;

import dev.lanvozo.core.live.CrashGuard;
import dev.lanvozo.core.live.LiveHook;
import dev.lanvozo.core.live.LiveState;
import dev.lanvozo.core.live.ModAttribution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Hides the HUD elements of mods that are switched off, live. */
public final class HudGate implements LiveHook {

    /**
     * Shared instance used to register the hook; all the counting state is static.
     */
    public static final HudGate INSTANCE = new HudGate();

    /** Gated elements and replacements, counted per mod. */
    private static final Map<String, AtomicInteger> COUNT = new ConcurrentHashMap<>();

    private HudGate() {
    }

    /**
     * Gates an element about to be registered, when its calling mod is known and it is not
     * gated already.
     */
    public static HudElement wrapAdded(HudElement element) {
        // The mod is attributed at registration time; when no calling mod can be found, the
        // element is registered unchanged and is neither gated nor counted.
        String mod = ModAttribution.callerMod();
        // The instanceof check stops an already gated element from being wrapped, and counted, a
        // second time.
        if (mod == null || element instanceof Gated) {
            return element;
        }
        // Nothing in this class decrements or removes a count, so counts only grow.
        COUNT.computeIfAbsent(mod, m -> new AtomicInteger()).incrementAndGet();
        // With whenOff null, an added element simply draws nothing while its mod is off.
        return new Gated(mod, element, null);
    }

    /**
     * Gates a replacement: while the mod is off, the replaced element renders in its place.
     */
    public static Function<HudElement, HudElement> wrapReplacement(
            Function<HudElement, HudElement> replacer) {
        String mod = ModAttribution.callerMod();
        if (mod == null) {
            return replacer;
        }
        // The count rises when the replacer is wrapped, not when it is applied.
        COUNT.computeIfAbsent(mod, m -> new AtomicInteger()).incrementAndGet();
        // The element being replaced is kept as whenOff, so turning the mod off shows the previous
        // element again instead of a gap.
        return previous -> new Gated(mod, replacer.apply(previous), previous);
    }

    @Override
    public String name() {
        return "HUD elements";
    }

    @Override
    public int count(String modId) {
        // A mod id that never gated anything reports 0.
        AtomicInteger c = COUNT.get(modId);
        return c == null ? 0 : c.get();
    }

    // Gated elements check the mod's state on every render, so there is nothing to undo here.
    @Override
    public Runnable disable(String modId) {
        return () -> {
        };
    }

    /**
     * A HUD element that renders only while its mod is on; {@code whenOff}, if present,
     * renders in its place while the mod is off.
     */
    public record Gated(String mod, HudElement inner, HudElement whenOff) implements HudElement {

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta) {
            // State is checked on every render, so a toggle takes effect on the next frame.
            if (!LiveState.isOff(mod)) {
                try {
                    inner.extractRenderState(graphics, delta);
                } catch (RuntimeException | LinkageError e) {
                    // When report returns true, the element is skipped for this frame; when it
                    // returns false, the same error is rethrown.
                    if (!CrashGuard.report(mod, e)) {
                        throw e;
                    }
                }
            } else if (whenOff != null) {
                // whenOff runs outside the try, so its failures propagate as they would without
                // gating.
                whenOff.extractRenderState(graphics, delta);
            }
        }
    }
}
