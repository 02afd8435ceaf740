/*
 * Draws a Minecraft button as a rounded fill over a shadow, with no texture. The colors come from
 * its Kind, and the fill eases toward the hover color while the button is hovered or focused. A
 * disabled button gets a faint fill, no shadow and grey text. The label is cut to fit the width
 * and centered.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A button drawn without Mojang's texture: a rounded fill on a drop shadow, with the
 * fill brightening as the cursor lands on it.
 */
final class StyledButton extends McButton {

    /**
     * Each kind holds three ARGB colors: the resting fill, the fill at full hover, and the label
     * color.
     */
    enum Kind {
        PRIMARY(0xFF2CC985, 0xFF3DEBA0, 0xFF07150F),
        NEUTRAL(0xFF31353D, 0xFF40454F, 0xFFF3F5F7),
        DANGER(0xFFB4414A, 0xFFD0525C, 0xFFFFFFFF),
        /** For decisions that are sometimes right but worth interrupting the user for. */
        WARNING(0xFFC99418, 0xFFE2AA2A, 0xFF1A1405);

        final int base;
        final int hover;
        final int text;

        Kind(int base, int hover, int text) {
            this.base = base;
            this.hover = hover;
            this.text = text;
        }
    }

    /**
     * Not final: setKind can switch the color scheme of a live button, taking effect on the next
     * draw.
     */
    private Kind kind;
    private float hot;

    StyledButton(int x, int y, int width, int height, Component message, Button.OnPress onPress, Kind kind) {
        super(x, y, width, height, message, onPress);
        this.kind = kind;
    }

    void setKind(Kind kind) {
        this.kind = kind;
    }

    @Override
    protected void drawButton(Gfx g, int mouseX, int mouseY, float partialTick) {
        boolean lit = active && isHoveredOrFocused();
        // hot closes 35% of the gap to its target each draw, and it decays toward 0 while the
        // button is disabled.
        hot += ((lit ? 1f : 0f) - hot) * 0.35f;

        int x = getX();
        int y = getY();

        if (!active) {
            Ui.round(g, x, y, width, height, 0x1CFFFFFF);
        } else {
            // Stacked rounds are the cheap way to a soft shadow.
            Ui.round(g, x, y + 1, width, height, 0x40000000);
            Ui.round(g, x, y, width, height, Ui.lerp(kind.base, kind.hover, hot));
            // A one-pixel light line along the top edge, inset 2 pixels on each side.
            g.fill(x + 2, y, x + width - 2, y + 1, 0x38FFFFFF);
            if (isFocused()) {
                Ui.roundOutline(g, x - 1, y - 1, width + 2, height + 2, 0xD0FFFFFF);
            }
        }

        // Truncate so a long name cannot overflow the button.
        Font font = Minecraft.getInstance().font;
        // The width minus 8 leaves 4 pixels of margin on each side of the label.
        String text = font.plainSubstrByWidth(getMessage().getString(), width - 8);
        // Dark text on the bright primary and warning fills is drawn without a shadow.
        boolean darkText = active && (kind == Kind.PRIMARY || kind == Kind.WARNING);
        // The label's top sits (height - 8) / 2 below y, which is 6 for a 20-pixel button;
        // disabled labels always get a shadow.
        g.text(font, text, x + (width - font.width(text)) / 2,
                y + (height - 8) / 2, active ? kind.text : 0xFF747C87, !darkText);
    }
}
