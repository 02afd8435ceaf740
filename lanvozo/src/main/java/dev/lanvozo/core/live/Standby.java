/*
 * With the standbyDisabledMods option, the mods folder's disabled jars (*.jar.disabled) are kept on
 * standby: added live, straight from the disabled file, and switched off live, so the user can turn
 * them on live later. load() (at init) only lists the files: adding runs a mod's client
 * entrypoints, which must wait until the host has run its own and the options exist. started()
 * (the client's first tick) adds each one and switches it off (source STANDBY). A jar that needs a
 * restart to load (mixins, ...) stays as it is.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.SwitchSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** Loads disabled jars at start, switched off live. */
public final class Standby {
    private static final List<Path> JARS = new ArrayList<>();

    private Standby() { }

    /** Lists the disabled jars when the option is on. */
    public static synchronized void load() {
        JARS.clear();
        if (!LanvoZo.config().standbyDisabledMods) {
            return;
        }
        try (Stream<Path> files = Files.list(LanvoZo.fallback().modsDir())) {
            files.filter(p -> p.getFileName().toString().endsWith(".jar.disabled")).sorted().forEach(JARS::add);
        } catch (IOException e) {
            LanvoZo.LOGGER.warn("Could not list the disabled mods", e);
        }
    }

    /** Ends the start phase: adds the listed jars and switches them off live. */
    public static synchronized void started() {
        for (Path jar : JARS) {
            try {
                String id = ModAdder.add(jar);
                LiveSwitcher.Result off = LiveSwitcher.switchLive(List.of(id), true, SwitchSource.STANDBY);
                if (!off.ok()) {
                    LanvoZo.LOGGER.warn("Standby mod {} could not be switched off: {}", id, off.errors());
                }
            } catch (ModAdder.RestartNeeded e) {
                LanvoZo.LOGGER.info("Disabled mod {} stays off: {}", jar.getFileName(), e.getMessage());
            } catch (IOException | RuntimeException | LinkageError e) {
                LanvoZo.LOGGER.warn("Disabled mod {} could not be put on standby", jar.getFileName(), e);
            }
        }
        JARS.clear();
    }
}
