/*
 * Gates HUD elements registered by off-able mods so that each one renders only while its owning
 * mod is on. The registry mixin passes every added element or replacer through wrapAdded or
 * wrapReplacement. These look up the calling mod through ModAttribution and, when there is one,
 * wrap the element in a Gated record and bump that mod's entry in the shared COUNT map. Gated
 * checks LiveState on every render, so a toggle takes effect on the next frame without
 * re-registering anything. The singleton INSTANCE reports the counts to the status screen as a
 * LiveHook.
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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * Mod-toggleable wrapper for every {@link HudElement} an off-able mod registers. Elements added or
 * replaced through the HUD registry are substituted by a {@link Gated} that renders the mod's element
 * only while the owner is on, and the replaced element (if any) while it is off.
 */
@Environment(EnvType.CLIENT)
public final class HudGate implements LiveHook {
    public static final HudGate INSTANCE = new HudGate();
    /**
     * Keyed by mod id; one increment per gated registration call, replacements included. Nothing
     * shown ever decrements or removes an entry.
     */
    private static final Map<String, AtomicInteger> COUNT = new ConcurrentHashMap<>();

    private HudGate() {
    }

    /**
     * Wrap an element added from off-able-mod code in a {@link Gated} owned by that mod and count it
     * for the status screen. Off-mod code, and elements that are already gated, are returned unchanged.
     */
    public static HudElement wrapAdded(HudElement element) {
        var mod = ModAttribution.callerMod();
        // The instanceof check stops a Gated from being wrapped and counted a second time, so one
        // registration adds exactly one to COUNT.
        if (mod == null || element instanceof Gated) {
            return element;
        }
        COUNT.computeIfAbsent(mod, k -> new AtomicInteger()).incrementAndGet();
        return new Gated(mod, element, null);
    }

    /**
     * Re-point a {@code replaceElement} replacer called from off-able-mod code so the replacement is
     * gated by that mod and the previous element shows again while the mod is off.
     */
    public static Function<HudElement, HudElement> wrapReplacement(Function<HudElement, HudElement> replacer) {
        var mod = ModAttribution.callerMod();
        if (mod == null) {
            return replacer;
        }
        COUNT.computeIfAbsent(mod, k -> new AtomicInteger()).incrementAndGet();
        // The mod is resolved and counted when replaceElement is called, not when the registry
        // later runs this lambda. The element being replaced becomes whenOff, so it reappears
        // while the mod is off.
        return previous -> new Gated(mod, replacer.apply(previous), previous);
    }

    @Override
    public String name() {
        return "HUD elements";
    }

    @Override
    public int count(String modId) {
        var c = COUNT.get(modId);
        // A mod that never registered an element reports 0, not null.
        return c == null ? 0 : c.get();
    }

    @Override
    public Runnable disable(String modId) {
        // Nothing needs undoing, because Gated re-reads LiveState on every frame.
        return () -> {};
    }

    @Environment(EnvType.CLIENT)
    public record Gated(String mod, HudElement inner, HudElement whenOff) implements HudElement {
        @Override
        public void render(class_332 graphics, class_9779 delta) {
            if (!LiveState.isOff(mod)) {
                try {
                    inner.render(graphics, delta);
                } catch (RuntimeException | LinkageError e) {
                    // If CrashGuard declines the error (returns false), it propagates unchanged.
                    // Only the mod's own element is guarded; whenOff renders unguarded.
                    if (!CrashGuard.report(mod, e)) {
                        throw e;
                    }
                }
            } else if (whenOff != null) {
                whenOff.render(graphics, delta);
            }
        }
    }
}
