/*
 * Draws a 20-pixel square button with a frame and a small switch icon, and shows a tooltip built
 * from the key name passed in. Each draw eases a hover factor toward its target, and that factor
 * sets the frame colors, the track color and the knob position. Clicks run the given OnPress.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McButton;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * An icon-only button that opens LanvoZo, with a tooltip naming its key.
 *
 * <p>The frame and the switch glyph are drawn with {@link Gfx}.
 */
public final class MenuButton extends McButton {

    public static final int SIZE = 20;

    private float hot;

    public MenuButton(int x, int y, Component keyName, Button.OnPress onPress) {
        super(x, y, SIZE, SIZE, Component.translatable("lanvozo.title"), onPress);
        setTooltip(Tooltip.create(Component.translatable("lanvozo.menu_button.tooltip", keyName)));
    }

    @Override
    protected void drawButton(Gfx g, int mouseX, int mouseY, float partialTick) {
        boolean lit = isHoveredOrFocused();
        // hot closes 35% of the gap to 1 while hovered or focused, and to 0 otherwise: from 0 it
        // goes to 0.35, then 0.58, then 0.73.
        hot += ((lit ? 1f : 0f) - hot) * 0.35f;

        int x = getX();
        int y = getY();

        // Frame: a soft shadow, a fill that brightens on hover, and an outline.
        Ui.round(g, x, y + 1, width, height, 0x50000000);
        Ui.round(g, x, y, width, height, Ui.lerp(0xC01B1E24, 0xE0262A31, hot));
        Ui.roundOutline(g, x, y, width, height, Ui.lerp(0x40FFFFFF, 0xFF3DEBA0, hot));

        // Glyph: a small switch whose knob slides across as the button lights up.
        int sx = x + 3;
        int sy = y + 6;
        Ui.capsule(g, sx, sy, 14, 8, 0xFF6B8CFF);              // track outline
        Ui.capsule(g, sx + 1, sy + 1, 12, 6, Ui.lerp(0xFF141A33, 0xFF1A4A3A, hot)); // track
        // The knob's left edge slides from sx+2 at hot 0 to sx+8 at hot 1, so the 4-wide knob
        // stays inside the 12-wide track that starts at sx+1.
        int knob = Math.round(sx + 2 + hot * 6);
        Ui.capsule(g, knob, sy + 2, 4, 4, 0xFF3DEBA0);         // knob

        // Keyboard focus adds a white outline one pixel outside the frame, apart from the hover
        // glow.
        if (isFocused()) {
            Ui.roundOutline(g, x - 1, y - 1, width + 2, height + 2, 0xD0FFFFFF);
        }
    }
}
