/*
 * Guards the ticks right after a live switch. LiveSwitcher arms it with the switched mods; the
 * window closes after WINDOW client ticks (counted by an END_CLIENT_TICK listener that AgentBridge
 * registers at start). A tick that throws inside the window goes to tryRescue: the switch is undone
 * (source RESCUE, not guarded again), the mod in the throwable's stack is blamed, a report file is
 * written to <state dir>/reports/, the failure is remembered (persisted) for the verdict of the
 * culprit (of every switched mod when the culprit was not switched), and one
 * unseen Rescue is kept for the client to show.
 */
package dev.lanvozo.core.live;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.SwitchSource;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/** Undoes a live switch that made the game fail. */
public final class SwitchGuard {
    /** Client ticks after a switch during which a failing tick undoes it. */
    static final int WINDOW = 40;

    /** The switch that was undone: its mods, and whether it had turned them off. */
    public record Undone(List<String> mods, boolean off) { }

    /** An undone switch, the blamed mod (nullable), the error text and the report file (nullable). */
    public record Rescue(Undone undone, String culprit, String error, Path report) { }

    private static Undone armed;
    private static int ticksLeft;
    private static final AtomicReference<Rescue> UNSEEN = new AtomicReference<>();
    /** mod id -> the error a live switch of it caused; loaded lazily from the state dir */
    private static Map<String, String> failures;

    private SwitchGuard() { }

    static synchronized void arm(List<String> mods, boolean off) {
        armed = new Undone(List.copyOf(mods), off);
        ticksLeft = WINDOW;
    }

    /** Counts one client tick of the window down. */
    public static synchronized void tick() {
        if (armed != null && --ticksLeft <= 0) {
            armed = null;
        }
    }

    /** True when the failure came inside the window and the switch was undone. */
    public static boolean tryRescue(Throwable thrown) {
        Undone switched;
        synchronized (SwitchGuard.class) {
            switched = armed;
            armed = null;
        }
        if (switched == null) {
            return false;
        }
        LanvoZo.LOGGER.error("A tick failed right after a live switch of {}; undoing it", switched.mods(), thrown);
        LiveSwitcher.Result undo = LiveSwitcher.switchLive(switched.mods(), !switched.off(), SwitchSource.RESCUE);
        String culprit = blame(thrown);
        String error = thrown.toString();
        synchronized (SwitchGuard.class) {
            // The culprit alone is remembered when it was switched; else every switched mod.
            boolean alone = culprit != null && switched.mods().contains(culprit);
            (alone ? List.of(culprit) : switched.mods()).forEach(m -> failures().put(m, error));
            save();
        }
        UNSEEN.set(new Rescue(switched, culprit, error, report(switched, culprit, thrown, undo)));
        return undo.ok();
    }

    /** The rescue not yet shown, once; null when none. */
    public static Rescue takeUnseenRescue() {
        return UNSEEN.getAndSet(null);
    }

    /** Throws t unchanged, checked or not; declared to return so callers can write "throw sneaky(t)". */
    public static RuntimeException sneaky(Throwable t) {
        throw SwitchGuard.<RuntimeException>hide(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T hide(Throwable t) throws T {
        throw (T) t;
    }

    /** The error a live switch of the mod once caused, or null. */
    static synchronized String failureOf(String modId) {
        return failures().get(modId);
    }

    /** The first mod found in the stack traces of the throwable and its causes. */
    static String blame(Throwable thrown) {
        int depth = 0;
        for (Throwable t = thrown; t != null && depth++ < 20; t = t.getCause()) {
            for (StackTraceElement e : t.getStackTrace()) {
                try {
                    String mod = ModAttribution.modOf(Class.forName(e.getClassName(), false,
                            SwitchGuard.class.getClassLoader()));
                    if (mod != null) {
                        return mod;
                    }
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // hidden classes (lambdas) and other loaders' classes have no name to look up
                }
            }
        }
        return null;
    }

    private static Path report(Undone switched, String culprit, Throwable thrown, LiveSwitcher.Result undo) {
        StringWriter trace = new StringWriter();
        thrown.printStackTrace(new PrintWriter(trace));
        String text = "LanvoZo: a tick failed right after a live switch, which was undone.\n"
                + "Switched " + (switched.off() ? "off" : "on") + ": " + String.join(", ", switched.mods()) + "\n"
                + "Culprit: " + (culprit == null ? "unknown" : culprit) + "\n"
                + "Undo: " + (undo.ok() ? "done" : "failed: " + String.join("; ", undo.errors())) + "\n\n" + trace;
        try {
            Path dir = Files.createDirectories(LanvoZo.stateDir().resolve("reports"));
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"));
            return Files.writeString(dir.resolve(stamp + ".txt"), text);
        } catch (IOException e) {
            LanvoZo.LOGGER.warn("Could not write the rescue report", e);
            return null;
        }
    }

    private static Map<String, String> failures() {
        if (failures == null) {
            failures = new TreeMap<>();
            try {
                Path file = LanvoZo.stateDir().resolve("live-failures.json");
                if (Files.exists(file)) {
                    failures.putAll(new Gson().fromJson(Files.readString(file),
                            new TypeToken<Map<String, String>>() { }.getType()));
                }
            } catch (IOException | RuntimeException e) {
                LanvoZo.LOGGER.warn("Could not read the live failures", e);
            }
        }
        return failures;
    }

    private static void save() {
        try {
            Files.writeString(LanvoZo.stateDir().resolve("live-failures.json"), new Gson().toJson(failures));
        } catch (IOException e) {
            LanvoZo.LOGGER.warn("Could not save the live failures", e);
        }
    }
}
