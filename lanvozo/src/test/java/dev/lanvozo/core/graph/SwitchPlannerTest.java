/*
 * The planner's rules on a graph built by hand: dependents pulled in on disable, dependencies on
 * enable (built-ins skipped), a missing dependency and locked units as problems.
 */
package dev.lanvozo.core.graph;

import dev.lanvozo.core.graph.SwitchPlanner.Action;
import dev.lanvozo.core.graph.SwitchPlanner.LockReason;
import dev.lanvozo.core.graph.SwitchPlanner.Plan;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SwitchPlannerTest {
    /**
     * Every field except source and dependencies is fixed, and the display name equals the id.
     */
    private static ModInfo mod(String id, ModInfo.Source source, String... deps) {
        return new ModInfo(id, id, "1", null, false, source, null, null, true, true, List.of(deps));
    }

    // app -> lib -> core; tool -> app; all need minecraft; nested sits in app's jar and needs core
    private final ModGraph graph = new ModGraph(List.of(
            mod("minecraft", ModInfo.Source.BUILTIN),
            mod("lanvozo", ModInfo.Source.MODS, "minecraft"),
            mod("core", ModInfo.Source.MODS, "minecraft"),
            mod("lib", ModInfo.Source.MODS, "core", "minecraft"),
            mod("app", ModInfo.Source.MODS, "lib"),
            mod("tool", ModInfo.Source.MODS, "app", "ghost"),
            mod("nested", ModInfo.Source.NESTED, "core")), Map.of("nested", "app"));
    /**
     * The map handed to ModGraph makes app the jar that holds nested, which rootOf reads back
     * below.
     */
    private final SwitchPlanner planner = new SwitchPlanner(graph);

    @Test
    void disablePullsInEveryOnDependent() {
        Set<String> on = Set.of("minecraft", "core", "lib", "app", "tool");
        List<String> problems = new ArrayList<>();
        // app depends on lib and tool on app, and both are on, so disabling lib pulls them in. The
        // second list holds the pulled-in units, the third holds lib followed by them.
        Plan plan = planner.plan("lib", on::contains, problems);
        assertEquals(new Plan(Action.DISABLE, List.of("app", "tool"), List.of("lib", "app", "tool")), plan);
        assertEquals(List.of(), problems);
    }

    @Test
    void enablePullsInOffDependenciesAndReportsMissingOnes() {
        List<String> problems = new ArrayList<>();
        // With only minecraft and core on, enabling tool walks tool, app, lib and stops at core,
        // which is on. ghost has no entry in the graph, so it is reported as a problem instead of
        // being added as a unit.
        Plan plan = planner.plan("tool", Set.of("minecraft", "core")::contains, problems);
        assertEquals(Action.ENABLE, plan.action());
        assertEquals(List.of("tool", "app", "lib"), plan.units());
        assertEquals(List.of("needs ghost, which is not installed"), problems);

        problems.clear();
        // Even with nothing on, minecraft is BUILTIN, so it is neither added nor reported missing.
        planner.plan("app", id -> false, problems);
        assertEquals(List.of(), problems, "built-in minecraft is never pulled in nor missing");
    }

    @Test
    void lockedUnitsAreProblems() {
        assertEquals(LockReason.BUILTIN, planner.lockReason("minecraft"));
        assertEquals(LockReason.SELF, planner.lockReason("lanvozo"));
        assertEquals(LockReason.NESTED, planner.lockReason("nested"));
        assertNull(planner.lockReason("app"));
        assertEquals("app", graph.rootOf("nested"));

        List<String> problems = new ArrayList<>();
        // A locked target still gets a plan holding just itself, and the lock is written into
        // problems.
        assertEquals(List.of("minecraft"), planner.plan("minecraft", id -> true, problems).units());
        assertEquals(List.of("minecraft is built into the game and cannot be switched"), problems);

        problems.clear();
        // Disabling core pulls in nested, which is on, and reports its NESTED lock with the root
        // jar app. lib and app are off here, so they are not pulled in.
        Plan plan = planner.plan("core", Set.of("core", "nested")::contains, problems);
        assertEquals(List.of("core", "nested"), plan.units());
        assertEquals(List.of("nested is inside the jar of app and cannot be switched alone"), problems);
    }
}
