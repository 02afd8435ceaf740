/*
 * Collects small client helpers that each forward one call to Minecraft or Fabric with fixed
 * argument shapes. Only registerKey keeps state: the static key category, created on the first
 * call and shared by all later ones. registerTexture returns its identifier as a plain Object,
 * which Gfx.image casts back when drawing.
 */
package dev.lanvozo.client.mc;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_370;
import net.minecraft.class_437;

/**
 * The client catch-all: keybinding registration, screen-widget access, texture registration,
 * toasts and file click-events behind version-stable signatures.
 */
@Environment(EnvType.CLIENT)
public final class ClientApi {

    /** Stateful: the mod's single key category, created once. */
    private static class_304.class_11900 category;

    private ClientApi() {
    }

    /** Registers a mod keybinding under the mod's own keybind category. */
    public static class_304 registerKey(String name, int key, String modId) {
        // The category is built from whichever modId the first call passes. Later calls reuse it
        // even if they pass a different modId.
        if (category == null) {
            // The category identifier is the namespace modId with the path "main".
            category = class_304.class_11900.method_74698(class_2960.method_60655(modId, "main"));
        }
        return KeyBindingHelper.registerKeyBinding(new class_304(name, key, category));
    }

    /** Adds a widget to a client screen. */
    public static void addWidget(class_437 screen, class_339 widget) {
        // Fabric's Screens helper exposes the screen's own button list, and the widget joins the
        // screen by being appended to it.
        Screens.getButtons(screen).add(widget);
    }

    /**
     * Registers a dynamic-image texture with the texture manager and returns its opaque handle (an
     * identifier), which {@link Gfx#image} accepts.
     */
    public static Object registerTexture(String namespace, String path, class_1011 image, Supplier<String> label) {
        var id = class_2960.method_60655(namespace, path);
        class_310.method_1551().method_1531().method_4616(id, new class_1043(label, image));
        // The handle is really the identifier built above. Gfx.image casts it back, so handing
        // image any other object fails with ClassCastException.
        return id;
    }

    /** Pushes a system toast. */
    public static void toast(class_310 mc, class_370.class_9037 id, class_2561 title, class_2561 message) {
        class_370.method_1990(mc.method_1566(), id, title, message);
    }

    /** A style with an open-file click event. */
    public static class_2583 openFile(class_2583 style, Path file) {
        // The open-file click event carries the given path as-is.
        return style.method_10958(new class_2558.class_10607(file));
    }
}
