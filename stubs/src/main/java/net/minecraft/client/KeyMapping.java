/* Stand-in for Minecraft's KeyMapping: a named action bound to a GLFW key, counting clicks until they
 * are consumed. ALL holds every mapping by name; the key lookup is rebuilt from ALL by resetMapping.
 * The host feeds input through click and set. Not the real class.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<Integer, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        ALL.put(name, this);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** Takes one pending click; false when there is none. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** the stand-in has no held keys, only clicks */
    public void setDown(boolean down) {
    }

    public String getName() {
        return name;
    }

    /** The bound key's name, e.g. "H". */
    public Component getTranslatedKeyMessage() {
        return Component.literal(InputConstants.nameOf(key));
    }

    /** Rebuilds the key lookup from ALL. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) {
            MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
        }
    }

    /** A press of the key: one click for every mapping bound to it. */
    public static void click(int key) {
        MAP.getOrDefault(key, List.of()).forEach(m -> m.clickCount++);
    }

    /** A group in the controls list; each id can be registered once. */
    public record Category(Identifier id) {
        private static final Set<Identifier> IDS = new HashSet<>();
        public static final Category MULTIPLAYER = register(Identifier.fromNamespaceAndPath("minecraft", "multiplayer"));
        public static final Category INVENTORY = register(Identifier.fromNamespaceAndPath("minecraft", "inventory"));

        public static Category register(Identifier id) {
            synchronized (IDS) {
                if (!IDS.add(id)) {
                    throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                }
            }
            return new Category(id);
        }
    }
}
