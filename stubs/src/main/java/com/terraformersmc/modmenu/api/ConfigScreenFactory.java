/* Stand-in for Mod Menu's ConfigScreenFactory: builds a mod's settings screen. Not the real class. */
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
