/*
 * Keeps mods switched off live off across restarts. Every live off/on (except the START_OFF and
 * STANDBY switches themselves) updates <state dir>/start-off.json. At init, load() marks the
 * remembered mods that are loaded as off in LiveState (forgetting the others), so they count as
 * off from the start; after the client's first tick (started), restore() switches them off live
 * for real (source START_OFF) and returns the ids that failed, which are then forgotten.
 */
package dev.lanvozo.core.live;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.SwitchSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/** The persisted set of mods switched off live. */
public final class StartOffGuard {
    private static Set<String> remembered;
    /** marked off by load() and not switched yet */
    private static final List<String> PENDING = new ArrayList<>();
    private static boolean starting = true;

    private StartOffGuard() { }

    /** Marks the remembered mods off in LiveState; those not loaded any more are forgotten. */
    public static synchronized void load() {
        for (String id : List.copyOf(ids())) {
            if (!FabricLoader.getInstance().isModLoaded(id)) {
                remember(id, false);
            } else if (!PENDING.contains(id)) {
                LiveState.setOff(id, true);
                PENDING.add(id);
            }
        }
    }

    /** Ends the start phase: from now on restore() switches the marked mods off. */
    public static synchronized void started() {
        starting = false;
    }

    /** Switches the marked mods off live, one at a time; the ids that failed. */
    public static List<String> restore() {
        List<String> todo;
        synchronized (StartOffGuard.class) {
            if (starting) {
                return List.of();
            }
            todo = List.copyOf(PENDING);
            PENDING.clear();
        }
        List<String> failed = new ArrayList<>();
        for (String id : todo) {
            if (!LiveSwitcher.switchLive(List.of(id), true, SwitchSource.START_OFF).ok()) {
                failed.add(id);
                remember(id, false);
            }
        }
        return failed;
    }

    /** Records a live off (true) or on (false) of the mod. */
    public static synchronized void remember(String id, boolean off) {
        if (off ? ids().add(id) : ids().remove(id)) {
            try {
                Files.writeString(file(), new Gson().toJson(remembered));
            } catch (IOException e) {
                LanvoZo.LOGGER.warn("Could not save {}", file(), e);
            }
        }
    }

    private static Set<String> ids() {
        if (remembered == null) {
            remembered = new LinkedHashSet<>();
            try {
                if (Files.exists(file())) {
                    remembered.addAll(new Gson().<List<String>>fromJson(Files.readString(file()),
                            new TypeToken<List<String>>() { }.getType()));
                }
            } catch (IOException | RuntimeException e) {
                LanvoZo.LOGGER.warn("Could not read {}", file(), e);
            }
        }
        return remembered;
    }

    private static Path file() {
        return LanvoZo.stateDir().resolve("start-off.json");
    }
}
