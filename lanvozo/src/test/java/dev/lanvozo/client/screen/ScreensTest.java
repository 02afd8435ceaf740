/*
 * The client layer from the start: the menu button on the title screen opens the LanvoZo screen, and
 * the LanvoZo, options and Modrinth screens draw through Gfx, McButton and Ui with translated titles.
 */
package dev.lanvozo.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.Test;
import standin.game.Game;

import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class ScreensTest {
    @Test
    void menuButtonOpensTheScreensAndTheyDraw() {
        Minecraft mc = Game.boot();
        mc.setScreen(new TitleScreen());
        assertTrue(mc.screen.children().stream().anyMatch(c -> c instanceof MenuButton));
        BufferedImage frame = mc.renderFrame();
        // The button (4,4, 20x20 GUI px, drawn at scale 2) differs from the backdrop on the same row.
        assertNotEquals(frame.getRGB(120, 28), frame.getRGB(12, 28));

        Game.run("click 14 14");
        LanvoZoScreen lanvozo = assertInstanceOf(LanvoZoScreen.class, mc.screen);
        assertTrue(lanvozo.visibleRows() > 0);
        assertEquals("LanvoZo", lanvozo.getTitle().getString());
        mc.renderFrame();

        for (Screen s : new Screen[] {new OptionsScreen(lanvozo), new ModrinthScreen(lanvozo)}) {
            mc.setScreen(s);
            mc.renderFrame();
            assertFalse(s.getTitle().getString().startsWith("lanvozo."), s.getTitle().getString());
        }
        mc.setScreen(new TitleScreen());
    }
}
