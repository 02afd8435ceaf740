/*
 * Attributes each non-vanilla registry registration to the mod whose code made the call, and keeps
 * the first few ids per mod and registry type as samples. onRegister fills one shared map.
 * entriesOf and harmlessEntriesOf read that map back, split by whether the registry type is in
 * HARMLESS, and both synchronize on the same per-mod map.
 */
package dev.lanvozo.core.live.tracking;

import dev.lanvozo.core.live.ModAttribution;
import dev.lanvozo.mc.McCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;

/**
 * Records the registry entries a mod registers, grouped by registry type, by
 * attributing every registration to the calling mod. Only a few example ids
 * are kept per registry type.
 */
public final class RegistryTracker {
    /** how many ids to sample per registry type */
    private static final int MAX_EXAMPLES = 3;

    /** registry types whose entries are reported separately as harmless */
    public static final Set<String> HARMLESS = Set.of(
        "game_rule", "sound_event", "custom_stat", "stat_type",
            "mob_effect", "particle_type", "command_argument_type",
            "trigger_type", "attribute");

    /**
     * Maps mod id to registry path to at most MAX_EXAMPLES strings of the form "registryPath
     * namespace:path". The inner maps are LinkedHashMaps, so results follow the order in which
     * registry types first appeared.
     */
    private static final Map<String, Map<String, List<String>>> BY_MOD =
        new ConcurrentHashMap<>();

    private RegistryTracker() { }

    /** records one registration by the mod calling this hook; vanilla's own
     * registrations are skipped */
    public static void onRegister(ResourceKey<?> key) {
        // Keys in the minecraft namespace are dropped before attribution is attempted.
        if ("minecraft".equals(McCore.namespace(key))) {
            return;
        }
        String mod = ModAttribution.callerMod();
        // A registration that cannot be attributed to a mod is not recorded at all.
        if (mod == null) {
            return;
        }
        // computeIfAbsent on the ConcurrentHashMap is atomic, so concurrent first registrations of
        // one mod share a single inner map and its lock.
        Map<String, List<String>> registries = BY_MOD.computeIfAbsent(
            mod, k -> new LinkedHashMap<>());
        // the per-mod map is not thread-safe, so guard it with its own lock
        synchronized (registries) {
            List<String> examples = registries.computeIfAbsent(
                key.registry().getPath(), k -> new ArrayList<>());
            // Only the first three entries per registry type are kept. For example, a fourth block
            // registration by the same mod adds nothing.
            if (examples.size() < MAX_EXAMPLES) {
                // For example, registry path "item" and id "examplemod:ruby" give "item
                // examplemod:ruby".
                examples.add(key.registry().getPath() + " " + McCore.id(key));
            }
        }
    }

    /** the sampled entries of the mod outside the {@link #HARMLESS} registry types */
    public static List<String> entriesOf(String modId) {
        return collect(modId, /*harmless*/ false);
    }

    /** the sampled entries of the mod in the {@link #HARMLESS} registry types */
    public static List<String> harmlessEntriesOf(String modId) {
        return collect(modId, /*harmless*/ true);
    }

    /**
     * The harmless flag selects registry types whose HARMLESS membership equals it. True yields
     * only HARMLESS types, and false yields the rest.
     */
    private static List<String> collect(String modId, boolean harmless) {
        Map<String, List<String>> registries = BY_MOD.get(modId);
        if (registries == null) {
            // An unknown mod yields an immutable empty list rather than null.
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // iterate under the per-mod lock - register may insert from another thread
        synchronized (registries) {
            for (Map.Entry<String, List<String>> e : registries.entrySet()) {
                if (HARMLESS.contains(e.getKey()) == harmless) {
                    out.addAll(e.getValue());
                }
            }
        }
        // out is a new list built under the lock, so callers can use it after the lock is
        // released.
        return out;
    }

}
