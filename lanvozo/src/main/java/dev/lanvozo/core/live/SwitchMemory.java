/*
 * The one-time hint after a live switch (a mod switched off live still sits in memory until the
 * game restarts). Shown once per game dir: a marker file in the state dir remembers it.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.LanvoZo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Whether the memory hint is still to be shown. */
public final class SwitchMemory {
    private static boolean shown;

    private SwitchMemory() { }

    /** True the first time per game dir, then false. */
    public static synchronized boolean takeHint() {
        if (shown) {
            return false;
        }
        shown = true;
        Path marker = LanvoZo.stateDir().resolve("memory-hint-shown");
        if (Files.exists(marker)) {
            return false;
        }
        try {
            Files.createFile(marker);
        } catch (IOException e) {
            LanvoZo.LOGGER.warn("Could not write {}", marker, e);
        }
        return true;
    }
}
