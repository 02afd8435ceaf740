/*
 * The profiles LanvoZo.profiles() hands out: the current on/off set of every mod that is not
 * locked, the saved profile that set matches, saving it, and applying a saved set. Applying plans
 * each mod whose state differs, offs first, through the switch service, so every change goes live
 * where it can and waits for the next start otherwise.
 */
package dev.lanvozo.core.profile;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.ProfileResult;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.ModSwitchService;
import dev.lanvozo.core.graph.ModGraph;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

public final class Profiles {
    private final ProfileStore store;

    public Profiles(ProfileStore store) {
        this.store = store;
    }

    public ProfileStore store() {
        return store;
    }

    /** Mod id -> on, for every mod of the graph that is not locked. */
    public Map<String, Boolean> snapshot() {
        Map<String, Boolean> out = new TreeMap<>();
        for (ModInfo mod : LanvoZo.fallback().graph().all()) {
            Boolean on = on(LanvoZo.service().state(mod.id()));
            if (on != null) out.put(mod.id(), on);
        }
        return out;
    }

    /** The first profile (by name) whose mods all stand as it says; a missing mod counts as off. */
    public Optional<String> active() {
        Map<String, Boolean> now = snapshot();
        return store.list().stream()
                .filter(p -> p.states().entrySet().stream()
                        .allMatch(e -> e.getValue().equals(now.getOrDefault(e.getKey(), false))))
                .map(ProfileStore.Profile::name).findFirst();
    }

    /** Saves the current set under the cleaned name, replacing a profile of that name. */
    public Optional<ProfileStore.Profile> saveCurrent(String raw) {
        return ProfileStore.cleanName(raw).map(name -> {
            ProfileStore.Profile p = new ProfileStore.Profile(name, snapshot());
            store.put(p);
            return p;
        });
    }

    /** Empty for an unknown profile. */
    public Optional<ProfileResult> apply(String name, SwitchSource source) {
        return store.get(name).map(p -> apply(p.states(), source));
    }

    /**
     * Switches every mod whose on/off differs from the map. A mod the map wants on that is not
     * installed is an error; the other changes are still made. The service's apply takes no
     * source: all of these count as the user's.
     */
    public ProfileResult apply(Map<String, Boolean> states, SwitchSource source) {
        ModSwitchService service = LanvoZo.service();
        ModGraph graph = LanvoZo.fallback().graph();
        List<String> errors = new ArrayList<>();
        List<String> offs = new ArrayList<>();
        List<String> ons = new ArrayList<>();
        states.forEach((id, on) -> {
            if (!graph.contains(id)) {
                if (on) errors.add(id + " is not installed");
                return;
            }
            Boolean now = on(service.state(id));
            if (now != null && !now.equals(on)) (on ? ons : offs).add(id);
        });
        boolean nothingToDo = offs.isEmpty() && ons.isEmpty();
        List<String> turnedOff = new ArrayList<>();
        List<String> turnedOn = new ArrayList<>();
        Set<String> done = new HashSet<>();
        boolean restart = false;
        offs.addAll(ons);
        for (String id : offs) {
            // A unit an earlier plan already took (a dependent, a dependency) is not planned again.
            if (done.contains(id)) continue;
            ModSwitchService.Toggle toggle = service.planToggle(id);
            if (!toggle.ok()) {
                toggle.problems().forEach(p -> errors.add(id + ": " + p));
                continue;
            }
            List<String> failed = service.apply(toggle, new ArrayList<>());
            if (!failed.isEmpty()) {
                errors.addAll(failed);
                continue;
            }
            done.addAll(toggle.plan().units());
            (toggle.plan().action() == SwitchPlanner.Action.DISABLE ? turnedOff : turnedOn)
                    .addAll(toggle.plan().units());
            restart |= toggle.mode() == ModSwitchService.Mode.RESTART;
        }
        return new ProfileResult(errors.isEmpty(), errors, nothingToDo, turnedOff, turnedOn, restart);
    }

    /** On, off, or null for a locked mod. */
    private static Boolean on(ModSwitchService.State state) {
        return switch (state) {
            case LOCKED -> null;
            case ON, PENDING_ON -> true;
            case OFF, OFF_LIVE, PENDING_OFF -> false;
        };
    }
}
