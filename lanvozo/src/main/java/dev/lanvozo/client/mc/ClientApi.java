/*
 * Thin wrappers over Minecraft and Fabric API client calls, keeping client types such as key
 * categories, identifiers, dynamic textures, toasts and click events in one class. Each method is
 * a single call, except registerKey, which also holds one lazily created key category shared by
 * every mapping registered through it.
 */
package dev.lanvozo.client.mc;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lanvozo.client.ClientCompat;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/** Client calls for key mappings, screens, textures, toasts and chat styles. */
public final class ClientApi {

    /**
     * Created by the first registerKey call and reused afterwards; the mod id passed to later
     * calls is ignored, so every key shares the first caller's category.
     */
    private static KeyMapping.Category category;

    private ClientApi() {
    }

    /** Registers a key mapping; the category is created on first use, under the given mod id. */
    public static KeyMapping registerKey(String name, int key, String modId) {
        if (category == null) {
            // The category id is the mod id with path "main"; for example, mod id examplemod gives
            // examplemod:main.
            category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath(modId, "main"));
        }
        // Goes through KeyMappingHelper, so the registry mixins see the call and the mapping's
        // owner is recorded.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(name, key, category));
    }

    /** Adds a widget to a screen's widget list. */
    public static void addWidget(Screen screen, AbstractWidget widget) {
        Screens.getWidgets(screen).add(widget);
    }

    /** A runtime-built texture, registered and returned as its Identifier. */
    public static Object registerTexture(String namespace, String path, NativeImage image, Supplier<String> label) {
        // The return type is Object, but the value is always the Identifier registered here.
        Identifier id = Identifier.fromNamespaceAndPath(namespace, path);
        // The label is handed to DynamicTexture as a Supplier rather than as a built string.
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(label, image));
        return id;
    }

    /** Shows a system toast, updating an existing one with the same id in place. */
    public static void toast(Minecraft mc, SystemToast.SystemToastId id, Component title, Component message) {
        // ClientCompat.toasts supplies the toast manager that addOrUpdate works on.
        SystemToast.addOrUpdate(ClientCompat.toasts(mc), id, title, message);
    }

    /** Adds a click action that opens the given file. */
    public static Style openFile(Style style, Path file) {
        return style.withClickEvent(new ClickEvent.OpenFile(file));
    }
}
