/*
 * An immutable snapshot of the mods and their dependency edges, in the order they were found.
 * Nested mods point at the mod whose jar holds them; rootOf follows that chain to the outermost.
 */
package dev.lanvozo.core.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModGraph {
    private final Map<String, ModInfo> mods = new LinkedHashMap<>();
    private final Map<String, String> parents;

    /** parents: nested mod id -> id of the mod whose jar contains it. */
    public ModGraph(List<ModInfo> mods, Map<String, String> parents) {
        for (ModInfo m : mods) this.mods.putIfAbsent(m.id(), m);
        this.parents = Map.copyOf(parents);
    }

    public List<ModInfo> all() {
        return List.copyOf(mods.values());
    }

    public ModInfo get(String id) {
        return mods.get(id);
    }

    public boolean contains(String id) {
        return mods.containsKey(id);
    }

    public String rootOf(String id) {
        String root = id;
        for (int i = 0; parents.containsKey(root) && i < 16; i++) root = parents.get(root);
        return root;
    }

    public List<String> dependenciesOf(String id) {
        ModInfo m = mods.get(id);
        return m == null ? List.of() : m.depends();
    }

    public List<String> dependentsOf(String id) {
        List<String> out = new ArrayList<>();
        for (ModInfo m : mods.values()) if (m.depends().contains(id)) out.add(m.id());
        return out;
    }
}
