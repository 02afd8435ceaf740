/* Stand-in for Minecraft's ToastManager: the toasts showing, counted down each tick and stacked at the top right. Not the real class. */
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.FormattedCharSequence;

public class ToastManager {
    private static final int WIDTH = 160;
    private final List<SystemToast> showing = new ArrayList<>();

    synchronized SystemToast find(SystemToast.SystemToastId id) {
        return showing.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    synchronized void add(SystemToast toast) {
        showing.add(toast);
    }

    /** Host: one game tick. */
    public synchronized void tick() {
        showing.removeIf(t -> --t.ticksLeft <= 0);
    }

    /** Host: draws the toasts at the top right of a GUI of the given width. */
    public synchronized void extractRenderState(GuiGraphicsExtractor g, Font font, int guiWidth) {
        int y = 0;
        int x = guiWidth - WIDTH;
        for (SystemToast t : showing) {
            List<FormattedCharSequence> lines = font.split(t.message, WIDTH - 16);
            int h = 20 + lines.size() * 10;
            g.fill(x, y, x + WIDTH, y + h, 0xFF5A5A5A);
            g.fill(x + 1, y + 1, x + WIDTH - 1, y + h - 1, 0xF0202020);
            g.drawString(font, t.title, x + 8, y + 6, 0xFFFFFF00, false);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(font, lines.get(i), x + 8, y + 18 + i * 10, 0xFFFFFFFF, false);
            }
            y += h + 2;
        }
    }
}
