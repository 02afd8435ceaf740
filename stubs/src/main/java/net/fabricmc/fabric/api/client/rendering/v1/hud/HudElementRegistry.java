/* Stand-in for Fabric API's HudElementRegistry: the public face of HudElementRegistryImpl. Not the real class. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.function.Function;

import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    public static void addFirst(Identifier id, HudElement element) {
        HudElementRegistryImpl.addFirst(id, element);
    }

    public static void addLast(Identifier id, HudElement element) {
        HudElementRegistryImpl.addLast(id, element);
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        HudElementRegistryImpl.attachElementBefore(beforeThis, id, element);
    }

    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        HudElementRegistryImpl.attachElementAfter(afterThis, id, element);
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElementRegistryImpl.replaceElement(id, replacer);
    }

    public static void removeElement(Identifier id) {
        HudElementRegistryImpl.removeElement(id);
    }
}
