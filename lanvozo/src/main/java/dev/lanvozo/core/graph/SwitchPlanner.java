/*
 * Works out which mods one toggle has to switch. Disabling takes the mod and every mod that is on
 * and depends on it, transitively; enabling takes the mod and every dependency that is off,
 * transitively (built-ins are never pulled in). A dependency found nowhere and a locked unit are
 * problems. Locked: built-ins, LanvoZo itself and mods nested in another jar.
 */
package dev.lanvozo.core.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class SwitchPlanner {
    public enum Action { ENABLE, DISABLE }

    public enum LockReason { BUILTIN, SELF, NESTED }

    /** units: every mod the plan switches, the requested one first; extra: the others. */
    public record Plan(Action action, List<String> extra, List<String> units) { }

    /** Provided by the game itself even when a graph lacks them. */
    private static final Set<String> PROVIDED = Set.of("minecraft", "java", "fabricloader", "fabric-api");

    private final ModGraph graph;

    public SwitchPlanner(ModGraph graph) {
        this.graph = graph;
    }

    public LockReason lockReason(String id) {
        if ("lanvozo".equals(id)) return LockReason.SELF;
        ModInfo m = graph.get(id);
        if (m == null) return null;
        return switch (m.source()) {
            case BUILTIN -> LockReason.BUILTIN;
            case NESTED -> LockReason.NESTED;
            default -> null;
        };
    }

    /**
     * Plans the toggle of id: DISABLE when on says it is on, else ENABLE. on tells whether a mod is
     * (or will be after the next start) on. Problem lines go to problemsOut.
     */
    public Plan plan(String id, Predicate<String> on, List<String> problemsOut) {
        Action action = on.test(id) ? Action.DISABLE : Action.ENABLE;
        Set<String> units = new LinkedHashSet<>(List.of(id));
        if (lockReason(id) != null || !graph.contains(id)) {
            problemsOut.add(graph.contains(id) ? lockProblem(id) : id + " is not installed");
            return new Plan(action, List.of(), List.of(id));
        }
        Deque<String> todo = new ArrayDeque<>(units);
        while (!todo.isEmpty()) {
            String u = todo.poll();
            if (action == Action.DISABLE) {
                for (String d : graph.dependentsOf(u)) if (on.test(d) && units.add(d)) todo.add(d);
                continue;
            }
            for (String d : graph.dependenciesOf(u)) {
                ModInfo dep = graph.get(d);
                if (dep == null) {
                    if (!PROVIDED.contains(d)) problemsOut.add((u.equals(id) ? "" : u + ": ") + "needs " + d + ", which is not installed");
                } else if (dep.source() != ModInfo.Source.BUILTIN && !on.test(d) && units.add(d)) {
                    todo.add(d);
                }
            }
        }
        for (String u : units) if (!u.equals(id) && lockReason(u) != null) problemsOut.add(lockProblem(u));
        List<String> all = List.copyOf(units);
        return new Plan(action, all.subList(1, all.size()), all);
    }

    private String lockProblem(String id) {
        return switch (lockReason(id)) {
            case BUILTIN -> id + " is built into the game and cannot be switched";
            case SELF -> id + " is LanvoZo itself and cannot be switched";
            case NESTED -> id + " is inside the jar of " + graph.rootOf(id) + " and cannot be switched alone";
        };
    }
}
