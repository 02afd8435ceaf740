/* Stand-in for Mod Menu's ModMenuApi: a mod's "modmenu" entrypoint. Not the real class. */
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /** null: no settings screen */
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return null;
    }
}
