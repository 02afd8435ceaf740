/* Ui: half-open hit tests, pill width, rounded fills painting each pixel once. */
package dev.lanvozo.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvozo.client.mc.Gfx;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class UiTest {

    @Test
    void insideIsHalfOpen() {
        assertTrue(Ui.inside(10, 20, 10, 20, 5, 4));
        assertTrue(Ui.inside(14.9, 23.9, 10, 20, 5, 4));
        assertFalse(Ui.inside(15, 21, 10, 20, 5, 4));
        assertFalse(Ui.inside(12, 24, 10, 20, 5, 4));
    }

    @Test
    void pillIsAsWideAsPillWidth() {
        BufferedImage img = new BufferedImage(400, 80, BufferedImage.TYPE_INT_ARGB);
        Font font = new Font();
        Component label = Component.literal("Live");
        int w = Ui.pill(Gfx.of(new GuiGraphicsExtractor(img)), font, label, 10, 10, 14, 0xFF3DEBA0, 0xFF000000);
        assertEquals(Ui.pillWidth(font, label), w);
        int s = GuiGraphicsExtractor.SCALE;
        assertEquals(0xFF3DEBA0, img.getRGB((10 + w) * s - 1, 17 * s));
        assertEquals(0, img.getRGB((10 + w) * s, 17 * s));
    }

    @Test
    void roundedShapesPaintEachPixelOnce() {
        BufferedImage img = new BufferedImage(200, 80, BufferedImage.TYPE_INT_ARGB);
        Gfx g = Gfx.of(new GuiGraphicsExtractor(img));
        Ui.round(g, 2, 2, 30, 14, 0x80FFFFFF);
        Ui.roundOutline(g, 40, 2, 30, 14, 0x80FFFFFF);
        Ui.capsule(g, 2, 20, 24, 12, 0x80FFFFFF);
        Set<Integer> colours = new HashSet<>();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (img.getRGB(x, y) != 0) colours.add(img.getRGB(x, y));
            }
        }
        assertEquals(1, colours.size());
        // Cut corner, filled edge.
        assertEquals(0, img.getRGB(2 * 2, 2 * 2));
        assertTrue(img.getRGB(2 * 2, 9 * 2) != 0);
    }
}
