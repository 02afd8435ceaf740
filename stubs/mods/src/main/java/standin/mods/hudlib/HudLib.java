/* Example library mod "hudlib" for the stand-in game: the tiny HUD API hudmod draws with. */
package standin.mods.hudlib;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudLib {
    private HudLib() {
    }

    /** Draws text on HUD line `row` (top left, 10 px apart). */
    public static void line(GuiGraphicsExtractor g, int row, String text) {
        g.drawString(Minecraft.getInstance().font, text, 4, 4 + row * 10, 0xFFFFFFFF, true);
    }
}
