/*
 * Records which mod registered each Fabric API key mapping and takes those mappings out of, or
 * puts them back into, three places: the options array, Fabric's modded list and KeyMapping's name
 * map. KeyMappingRegistryImplMixin calls onRegister after each registration. The private
 * mappingsOf method then filters owners by mod id for count, onAdded and disable. disable
 * snapshots all three structures before editing them and returns a Runnable that restores them.
 * Every change ends with KeyMapping.resetMapping so that key lookup reflects it.
 */
package dev.lanvozo.client.live;

import dev.lanvozo.client.mc.mixin.KeyMappingRegistryImplAccessor;
import dev.lanvozo.client.mixin.KeyMappingAccessor;
import dev.lanvozo.client.mixin.OptionsAccessor;
import dev.lanvozo.core.live.LiveHook;
import dev.lanvozo.core.live.ModAttribution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Removes a mod's key mappings from the options screen, and its input, when it goes down. */
public final class KeyMappingHook implements LiveHook {

    /**
     * Singleton; onRegister writes into its owners map.
     */
    public static final KeyMappingHook INSTANCE = new KeyMappingHook();

    /** Registered mappings and their owning modid; entries are never removed. */
    private final Map<KeyMapping, String> owners = new ConcurrentHashMap<>();

    private KeyMappingHook() {
    }

    /** Called after a key mapping is registered through Fabric API; records its calling mod. */
    public static void onRegister(KeyMapping mapping) {
        // Mappings with no attributable mod are never tracked, so disable never removes them.
        String mod = ModAttribution.callerMod();
        if (mod != null) {
            INSTANCE.owners.put(mapping, mod);
        }
    }

    /**
     * Scans every tracked mapping; the result follows the map's iteration order, not registration
     * order.
     */
    private List<KeyMapping> mappingsOf(String modId) {
        List<KeyMapping> result = new ArrayList<>();
        owners.forEach((k, v) -> {
            if (v.equals(modId)) {
                result.add(k);
            }
        });
        return result;
    }

    @Override
    public String name() {
        return "key mappings";
    }

    @Override
    public int count(String modId) {
        return mappingsOf(modId).size();
    }

    @Override
    public void onAdded(String modId) {
        List<KeyMapping> mappings = mappingsOf(modId);
        if (mappings.isEmpty()) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // Copied into a mutable list because the options array has a fixed length.
        List<KeyMapping> current = new ArrayList<>(Arrays.asList(client.options.keyMappings));
        for (KeyMapping mapping : mappings) {
            // The contains check skips mappings already present, so a repeated call adds nothing.
            if (!current.contains(mapping)) {
                current.add(mapping);
            }
        }
        ((OptionsAccessor) client.options).lanvozo$setKeyMappings(current.toArray(new KeyMapping[0]));
        // Rebuilds key lookup so the added mappings respond to input.
        KeyMapping.resetMapping();
    }

    @Override
    public Runnable disable(String modId) {
        List<KeyMapping> mappings = mappingsOf(modId);
        // A mod that owns no mappings gets an undo that does nothing.
        if (mappings.isEmpty()) {
            return () -> {
            };
        }
        Minecraft client = Minecraft.getInstance();
        OptionsAccessor options = (OptionsAccessor) client.options;
        // The options array is cloned before any change; the undo puts back exactly this array.
        KeyMapping[] before = client.options.keyMappings.clone();
        List<KeyMapping> modded = KeyMappingRegistryImplAccessor.lanvozo$getModdedKeyMappings();
        // Copied because the modded list is live and is edited in place below.
        List<KeyMapping> moddedBefore = new ArrayList<>(modded);
        Map<String, KeyMapping> all = KeyMappingAccessor.lanvozo$getAll();

        List<KeyMapping> kept = new ArrayList<>(Arrays.asList(before));
        // removeAll drops every occurrence of each owned mapping from the kept list.
        kept.removeAll(mappings);
        options.lanvozo$setKeyMappings(kept.toArray(new KeyMapping[0]));
        modded.removeAll(mappings);
        for (KeyMapping mapping : mappings) {
            // Releases mappings that are held down, so none stays pressed after it is removed.
            mapping.setDown(false);
            // only remove the entry if it still belongs to this mapping
            all.remove(mapping.getName(), mapping);
        }
        // Rebuilds key lookup so the removed mappings no longer receive input.
        KeyMapping.resetMapping();

        // The undo resets the options array and the modded list to their snapshots in full,
        // overwriting anything changed in them between disable and undo.
        return () -> {
            options.lanvozo$setKeyMappings(before);
            modded.clear();
            modded.addAll(moddedBefore);
            for (KeyMapping mapping : mappings) {
                // put replaces any other mapping that has taken the same name since disable ran.
                all.put(mapping.getName(), mapping);
            }
            KeyMapping.resetMapping();
        };
    }
}
