/* Stand-in for Fabric API's Screens: getWidgets is the screen's live widget list (Screen.widgets(), the host's hook). Not the real class. */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {
    }

    /** adding draws and clicks the widget; removing takes it off the screen */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgets();
    }
}
