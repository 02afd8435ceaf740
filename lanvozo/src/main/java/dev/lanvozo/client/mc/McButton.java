/*
 * Base class for buttons drawn entirely through Gfx. It takes over Button's contents pass, so
 * no vanilla sprite or label is drawn; the subclass's drawButton paints the whole button.
 * Clicks, focus, narration and tooltips stay Button's own.
 */
package dev.lanvozo.client.mc;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A {@link Button} whose look is drawn by {@link #drawButton}. */
public abstract class McButton extends Button {

    protected McButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    /** Draws the whole button; called only while it is visible. */
    protected abstract void drawButton(Gfx g, int mouseX, int mouseY, float partialTick);

    @Override
    protected final void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        drawButton(Gfx.of(g), mouseX, mouseY, partialTick);
    }
}
