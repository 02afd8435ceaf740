/*
 * Keeps the render-thread check the client installs at start. The switch service asks it before
 * switching anything live; with no check installed (tests, early start) every thread counts.
 */
package dev.lanvozo.core.api;

import java.util.function.BooleanSupplier;

public final class LanvoZoApiImpl {
    private static volatile BooleanSupplier renderThreadCheck;

    private LanvoZoApiImpl() { }

    public static void setRenderThreadCheck(BooleanSupplier check) {
        renderThreadCheck = check;
    }

    public static boolean onRenderThread() {
        BooleanSupplier check = renderThreadCheck;
        return check == null || check.getAsBoolean();
    }
}
