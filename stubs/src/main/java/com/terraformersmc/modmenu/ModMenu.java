/* Stand-in for Mod Menu's ModMenu: the settings screens the mods offer through their "modmenu" entrypoints. Not the real class. */
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
    private ModMenu() {
    }

    public static boolean hasConfigScreen(String modId) {
        return factory(modId) != null;
    }

    /** null when the mod offers none */
    public static Screen getConfigScreen(String modId, Screen parent) {
        ConfigScreenFactory<?> factory = factory(modId);
        return factory == null ? null : factory.create(parent);
    }

    private static ConfigScreenFactory<?> factory(String modId) {
        for (EntrypointContainer<ModMenuApi> c : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<?> factory = c.getProvider().getMetadata().getId().equals(modId)
                    ? c.getEntrypoint().getModConfigScreenFactory() : null;
            if (factory != null) {
                return factory;
            }
        }
        return null;
    }
}
