/*
 * Stand-in for Fabric API's HudElementRegistryImpl: the HUD elements in drawing order. Replacers are kept
 * and applied each time the element is drawn. LanvoZo's mixin hooks the five static registration methods
 * by these exact signatures. extractAll is the host's hook (Minecraft.renderFrame, in a world). Not the real class.
 */
package net.fabricmc.fabric.impl.client.rendering.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistryImpl {
    private static final List<Layer> LAYERS = new ArrayList<>();

    private HudElementRegistryImpl() {
    }

    public static void addFirst(Identifier id, HudElement element) {
        insert(0, id, element);
    }

    public static void addLast(Identifier id, HudElement element) {
        insert(LAYERS.size(), id, element);
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        insert(LAYERS.indexOf(layer(beforeThis)), id, element);
    }

    public static void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        insert(LAYERS.indexOf(layer(afterThis)) + 1, id, element);
    }

    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        Layer layer = layer(id);
        layer.replacer = layer.replacer.andThen(replacer);
    }

    public static void removeElement(Identifier id) {
        LAYERS.remove(layer(id));
    }

    /** Draws every element in order. */
    public static void extractAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Layer layer : List.copyOf(LAYERS)) {
            layer.replacer.apply(layer.element).extractRenderState(graphics, deltaTracker);
        }
    }

    private static void insert(int index, Identifier id, HudElement element) {
        if (LAYERS.stream().anyMatch(l -> l.id.equals(id))) {
            throw new IllegalArgumentException("HUD element " + id + " is already registered");
        }
        LAYERS.add(index, new Layer(id, element));
    }

    private static Layer layer(Identifier id) {
        return LAYERS.stream().filter(l -> l.id.equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no HUD element " + id));
    }

    private static final class Layer {
        final Identifier id;
        final HudElement element;
        Function<HudElement, HudElement> replacer = Function.identity();

        Layer(Identifier id, HudElement element) {
            this.id = id;
            this.element = element;
        }
    }
}
