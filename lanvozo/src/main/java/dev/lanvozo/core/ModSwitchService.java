/*
 * The one place a mod is switched. state() reads a mod's state from what is loaded, what is
 * switched off live and how its jar is named on disk. A toggle is planned by the planner and runs
 * live when every unit can (the cached live verdicts, filled in the background), else for the next
 * start through the restart fallback. Also adds jars live (dropped on the window, found in the
 * mods folder, installed from Modrinth) and restores the mods switched off at the last start.
 * Live work runs on the render thread only.
 */
package dev.lanvozo.core;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.api.LanvoZoApiImpl;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner;
import dev.lanvozo.core.graph.SwitchPlanner.Action;
import dev.lanvozo.core.live.LiveState;
import dev.lanvozo.core.live.LiveSwitcher;
import dev.lanvozo.core.live.ModAdder;
import dev.lanvozo.core.live.StartOffGuard;
import dev.lanvozo.fallback.RestartFallback;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModDependency;

public final class ModSwitchService {
    public enum State { ON, OFF, OFF_LIVE, LOCKED, PENDING_OFF, PENDING_ON }

    public enum Mode { LIVE, RESTART }

    /** ok is false when problems is not empty; liveReasons say why the toggle is not live. */
    public record Toggle(boolean ok, List<String> problems, List<String> liveReasons, Mode mode, SwitchPlanner.Plan plan) { }

    /** added: ids loaded live; restart: entries that load at the next start; errors. */
    public record AddReport(List<String> added, List<String> restart, List<String> errors) { }

    public record StartOffReport(List<String> failed) { }

    /** The reason a mod touching the network gives while in a world (LanvoZoScreen matches it). */
    public static final String NETWORK = "changes the connection to the server, switch it live in the main menu";
    static final String OFF_THREAD = "live switches run on the game thread only";

    private static volatile BooleanSupplier inWorldCheck = () -> false;

    private final RestartFallback fallback;
    /** Live verdicts by mod id: empty = can switch live. */
    private final Map<String, List<String>> verdicts = new ConcurrentHashMap<>();
    private final AtomicBoolean checking = new AtomicBoolean();

    public ModSwitchService(RestartFallback fallback) {
        this.fallback = fallback;
    }

    public static void setInWorldCheck(BooleanSupplier check) {
        inWorldCheck = check;
    }

    private static boolean inWorld() {
        return inWorldCheck.getAsBoolean();
    }

    public RestartFallback fallback() {
        return fallback;
    }

    public State state(String id) {
        if (fallback.planner().lockReason(id) != null) return State.LOCKED;
        if (FabricLoader.getInstance().isModLoaded(id)) {
            if (LiveState.isOff(id)) return State.OFF_LIVE;
            return fallback.disabledOnDisk(id) ? State.PENDING_OFF : State.ON;
        }
        return fallback.jarOf(id) != null && !fallback.disabledOnDisk(id) ? State.PENDING_ON : State.OFF;
    }

    /** Whether the mod is on now, or will be after the next start. */
    private boolean on(String id) {
        State s = state(id);
        return s == State.ON || s == State.LOCKED || s == State.PENDING_ON;
    }

    /** Empty while the background check has not reached the mod. */
    public Optional<List<String>> cachedLiveReasons(String id) {
        return Optional.ofNullable(verdicts.get(id));
    }

    /** Analyses every switchable mod on a daemon thread (one run at a time), then bumps the analysis version. */
    public void checkAllInBackground() {
        if (!checking.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            try {
                for (ModInfo m : fallback.graph().all()) {
                    if (fallback.planner().lockReason(m.id()) != null) continue;
                    List<String> verdict = analyze(m);
                    // A verdict for a mod that changed meanwhile is stale: the game thread stores its own.
                    verdicts.compute(m.id(), (k, v) -> m.equals(fallback.graph().get(k)) ? verdict : v);
                }
                LiveSwitcher.analysisDone();
            } finally {
                checking.set(false);
            }
        }, "LanvoZo-Check");
        t.setDaemon(true);
        t.start();
    }

    private static List<String> analyze(ModInfo m) {
        try {
            return List.copyOf(LiveSwitcher.analyze(m));
        } catch (RuntimeException | LinkageError e) {
            LanvoZo.LOGGER.warn("Checking {} failed", m.id(), e);
            return List.of("could not be checked: " + e);
        }
    }

    /** The toggle as it would be planned now, for display; an unchecked mod reads as live. */
    public Toggle peekToggle(String id) {
        return toggle(id, false);
    }

    /** The toggle to apply; verdicts still missing are computed now. */
    public Toggle planToggle(String id) {
        return toggle(id, true);
    }

    private Toggle toggle(String id, boolean compute) {
        ModGraph graph = fallback.graph();
        List<String> problems = new ArrayList<>();
        SwitchPlanner.Plan plan = fallback.planner().plan(id, this::on, problems);
        boolean live = true;
        List<String> reasons = new ArrayList<>();
        for (String u : plan.units()) {
            List<String> blocking = blocking(graph, u, compute);
            if (blocking == null) continue;
            live = false;
            for (String r : blocking) reasons.add(u.equals(id) ? r : u + ": " + r);
        }
        if (!live && plan.action() == Action.DISABLE) {
            // Mods off live still load at the next start, so they go with a jar disabled under them.
            problems.clear();
            plan = fallback.planner().plan(id, u -> on(u) || state(u) == State.OFF_LIVE, problems);
        }
        // For the next start the units are renamed (enabling one off live switches it on), so roots must be movable.
        for (String u : live ? List.<String>of() : plan.units()) {
            State s = state(u);
            ModInfo root = graph.get(graph.rootOf(u));
            boolean renamed = s != State.LOCKED && (s != State.OFF_LIVE || plan.action() == Action.DISABLE);
            if (renamed && root != null && !root.isMovable()) {
                problems.add(u + " cannot be switched for the next start: its jar is not in the mods folder");
            }
        }
        return new Toggle(problems.isEmpty(), List.copyOf(problems), List.copyOf(reasons),
                live ? Mode.LIVE : Mode.RESTART, plan);
    }

    /** Why unit u cannot switch live: null when it can, an empty list when it only waits for a restart. */
    private List<String> blocking(ModGraph graph, String u, boolean compute) {
        State s = state(u);
        ModInfo m = graph.get(u);
        // A pending-off unit (only ever enabled) just gets its jar back: nothing waits for a restart.
        if (s == State.LOCKED || s == State.PENDING_OFF || m == null) return null;
        // A unit not loaded whose dependency is only pending on cannot load before that one does.
        if (s == State.PENDING_ON || s == State.OFF
                && graph.dependenciesOf(u).stream().anyMatch(d -> state(d) == State.PENDING_ON)) return List.of();
        List<String> reasons = List.of();
        if (s != State.OFF_LIVE) {
            reasons = verdicts.get(u);
            if (reasons == null && compute) verdicts.put(u, reasons = analyze(m));
            if (reasons == null) reasons = List.of();
        }
        if (reasons.isEmpty() && inWorld() && LiveSwitcher.touchesNetwork(graph.rootOf(u))) reasons = List.of(NETWORK);
        return reasons.isEmpty() ? null : reasons;
    }

    /** Applies a planned toggle; returns the errors (empty = done) and adds a note per unit. */
    public List<String> apply(Toggle toggle, List<String> notesOut) {
        SwitchPlanner.Plan plan = toggle.plan();
        boolean off = plan.action() == Action.DISABLE;
        List<String> errors = new ArrayList<>();
        // On: dependencies first; off: dependents first.
        ModGraph graph = fallback.graph();
        List<String> units = new ArrayList<>(dependenciesFirst(plan.units(),
                (u, o) -> graph.dependenciesOf(u).contains(o)));
        if (off) Collections.reverse(units);
        List<String> offLive = units.stream().filter(u -> state(u) == State.OFF_LIVE).toList();
        if ((toggle.mode() == Mode.LIVE || !off && !offLive.isEmpty()) && !LanvoZoApiImpl.onRenderThread()) {
            return List.of(OFF_THREAD);
        }
        if (toggle.mode() == Mode.LIVE && off) {
            if (collect(LiveSwitcher.switchLive(units, true, SwitchSource.USER), notesOut, errors)) {
                units.forEach(u -> notesOut.add(u + ": off live"));
            }
        } else if (!off) {
            // Mods switched off live come back live in either mode (dependencies first); their jar is enabled too.
            if (!offLive.isEmpty() && collect(switchLive(new LinkedHashSet<>(offLive), false, SwitchSource.USER), notesOut, errors)) {
                offLive.forEach(u -> notesOut.add(u + ": on live"));
            }
            for (String u : units) {
                if (!errors.isEmpty()) break;
                State s = state(u);
                if (s == State.OFF && toggle.mode() == Mode.LIVE) {
                    addLive(u, notesOut, errors);
                } else if (s == State.OFF || s == State.PENDING_OFF) {
                    if (collectErrors(errors, fallback.setEnabledAtNextStart(u, true))) notesOut.add(u + ": on at the next start");
                }
            }
        } else {
            for (String u : units) {
                if (collectErrors(errors, fallback.setEnabledAtNextStart(u, false))) notesOut.add(u + ": off at the next start");
                else break;
            }
        }
        reanalyze(fallback.refresh(), units);
        return errors;
    }

    /** The verdicts of the switched or added mods are made again from the refreshed graph. */
    private void reanalyze(ModGraph graph, Collection<String> ids) {
        for (String id : ids) {
            ModInfo m = graph.get(id);
            if (m != null) verdicts.put(id, analyze(m));
        }
    }

    /** Enables the jar of an unloaded mod and adds it live (else at the next start); the rename is undone when the add fails. */
    private void addLive(String u, List<String> notesOut, List<String> errors) {
        if (!collectErrors(errors, fallback.setEnabledAtNextStart(u, true))) return;
        try {
            ModAdder.add(fallback.jarOf(u));
            verdicts.remove(u);
            notesOut.add(u + ": on live");
        } catch (ModAdder.RestartNeeded e) {
            notesOut.add(u + ": on at the next start");
        } catch (IOException | RuntimeException | LinkageError e) {
            fallback.setEnabledAtNextStart(u, false);
            errors.add(u + ": " + e.getMessage());
        }
    }

    /** Orders items so that each comes after the other items it needs. */
    private static <T> List<T> dependenciesFirst(List<T> items, BiPredicate<T, T> needs) {
        List<T> out = new ArrayList<>();
        List<T> left = new ArrayList<>(items);
        while (!left.isEmpty()) {
            T next = left.stream().filter(i -> left.stream().noneMatch(o -> !o.equals(i) && needs.test(i, o)))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            out.add(next);
        }
        return out;
    }

    public LiveSwitcher.Result switchLive(Set<String> ids, boolean off) {
        return switchLive(ids, off, SwitchSource.USER);
    }

    /** Switches loaded mods live; a user switching on also enables their jars for the next start. */
    public LiveSwitcher.Result switchLive(Set<String> ids, boolean off, SwitchSource source) {
        if (!LanvoZoApiImpl.onRenderThread()) return new LiveSwitcher.Result(false, List.of(), List.of(OFF_THREAD));
        LiveSwitcher.Result r = LiveSwitcher.switchLive(ids, off, source);
        if (r.ok() && !off && source == SwitchSource.USER) {
            for (String id : ids) fallback.setEnabledAtNextStart(id, true);
        }
        return r;
    }

    /** Adds each jar live; a mod that cannot go live stays for the next start (restart entry). */
    public AddReport addJars(List<Path> jars) {
        List<String> added = new ArrayList<>();
        List<String> restart = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        if (!jars.isEmpty() && !LanvoZoApiImpl.onRenderThread()) errors.add(OFF_THREAD);
        else {
            for (Path jar : libraryJarsFirst(jars)) {
                try {
                    String id = ModAdder.add(jar);
                    verdicts.remove(id);
                    added.add(id);
                } catch (ModAdder.RestartNeeded e) {
                    restart.add(e.getMessage());
                } catch (IOException | RuntimeException | LinkageError e) {
                    errors.add(jar.getFileName() + ": " + e.getMessage());
                }
            }
        }
        reanalyze(fallback.refresh(), added);
        return new AddReport(List.copyOf(added), List.copyOf(restart), List.copyOf(errors));
    }

    /** The jars with each one after the jars of the batch its mod depends on, so a library loads first. */
    private static List<Path> libraryJarsFirst(List<Path> jars) {
        Map<Path, String> ids = new HashMap<>();
        Map<Path, List<String>> needs = new HashMap<>();
        for (Path jar : jars) {
            try {
                ModAdder.Candidate c = ModAdder.peek(jar);
                ids.put(jar, c.id());
                needs.put(jar, c.metadata().getDependencies().stream()
                        .filter(d -> d.getKind() == ModDependency.Kind.DEPENDS).map(ModDependency::getModId).toList());
            } catch (IOException | RuntimeException e) {
                // stays in place; adding it reports the error
            }
        }
        return dependenciesFirst(jars,
                (j, o) -> needs.getOrDefault(j, List.of()).stream().anyMatch(d -> d.equals(ids.get(o))));
    }

    /**
     * Copies each file into the mods folder, then adds the copies. A file that is not a jar, not a
     * Fabric mod, a mod already loaded, or whose name a loaded mod's jar has, is refused.
     */
    public AddReport dropFiles(List<Path> files) {
        List<String> errors = new ArrayList<>();
        List<Path> copies = new ArrayList<>();
        List<Path> made = new ArrayList<>();
        Set<String> ids = new LinkedHashSet<>();
        for (Path f : files) {
            String name = f.getFileName().toString();
            if (!name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
                errors.add(name + ": not a jar");
                continue;
            }
            Path target = fallback.modsDir().resolve(name);
            try {
                String id = ModAdder.peek(f).id();
                if (FabricLoader.getInstance().isModLoaded(id) || !ids.add(id)) {
                    errors.add(name + ": " + id + (ids.contains(id) ? " is dropped twice" : " is already loaded"));
                    continue;
                }
                if (!Files.isSameFile(f.toAbsolutePath().getParent(), fallback.modsDir())) {
                    if (Files.exists(target) && loadedFrom(target)) {
                        errors.add(name + ": a loaded mod's jar has this name");
                        continue;
                    }
                    fallback.noteOwnFile(target);
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                    made.add(target);
                }
                copies.add(target);
            } catch (Exception e) {
                errors.add(name + ": " + e.getMessage());
            }
        }
        AddReport r = addJars(copies);
        errors.addAll(r.errors());
        for (Path copy : made) {
            // A copy that could not be added is taken out again, so it does not load at the next start.
            if (r.errors().stream().anyMatch(e -> e.startsWith(copy.getFileName() + ": "))) {
                fallback.noteOwnFile(copy);
                try {
                    Files.deleteIfExists(copy);
                } catch (IOException e) {
                    LanvoZo.LOGGER.warn("Could not remove {}", copy, e);
                }
            }
        }
        return new AddReport(r.added(), r.restart(), List.copyOf(errors));
    }

    private boolean loadedFrom(Path jar) throws IOException {
        for (ModInfo m : fallback.graph().all()) {
            if (m.loaded() && m.jar() != null && Files.exists(m.jar()) && Files.isSameFile(m.jar(), jar)) return true;
        }
        return false;
    }

    /** Switches the mods that were off live at the last exit off again. */
    public StartOffReport restoreStartOff() {
        return new StartOffReport(List.copyOf(StartOffGuard.restore()));
    }

    /** Takes over a live switch's notes and errors; true when it went through. */
    private static boolean collect(LiveSwitcher.Result r, List<String> notesOut, List<String> errors) {
        notesOut.addAll(r.notes());
        errors.addAll(r.errors());
        return r.ok();
    }

    /** Adds found errors to errors; true when there were none. */
    private static boolean collectErrors(List<String> errors, Collection<String> found) {
        errors.addAll(found);
        return found.isEmpty();
    }
}
