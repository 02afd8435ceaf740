/*
 * Wraps a graphics context so drawing code calls one fixed set of signatures, each forwarding
 * straight to the context. of() rebinds a single shared instance to the current frame's context,
 * so every handle returned anywhere is the same object. A handle is therefore valid only inside
 * the callback that obtained it. Transform calls (push, pop, translate, scale) and clipping calls
 * (scissor, endScissor) change the context's state and must be paired by the caller.
 */
package dev.lanvozo.client.mc;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * The client-screen drawing wrapper: one canonical signature per draw call, backed by the current
 * graphics context's methods.
 * <p>
 * Single-threaded: one reused shared instance, not to be retained.
 */
@Environment(EnvType.CLIENT)
public final class Gfx {

    /**
     * This is the only instance, since the constructor is private.
     */
    private static final Gfx SHARED = new Gfx();

    /**
     * Overwritten by every of() call. A Gfx kept past its callback, or taken before a nested of()
     * with another context, draws into whichever context was bound last.
     */
    private GuiGraphicsExtractor g;

    private Gfx() {
    }

    /** The wrapper over a frame's graphics — valid only for that callback. */
    public static Gfx of(GuiGraphicsExtractor graphics) {
        // No allocation per frame: the same object is simply pointed at the new context.
        SHARED.g = graphics;
        return SHARED;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // The rectangle runs from corner (x1, y1) to corner (x2, y2) in a single color.
        g.fill(x1, y1, x2, y2, color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        // The colors blend from top at the upper edge to bottom at the lower edge.
        g.fillGradient(x1, y1, x2, y2, top, bottom);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color,
                     boolean shadow) {
        g.drawString(font, text, x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        g.drawCenteredString(font, text, x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        g.drawCenteredString(font, text, x, y, color);
    }

    public void textWithWordWrap(Font font, FormattedText text, int x, int y,
                                 int width, int color) {
        // Shadow is always off for wrapped text; lines break to fit within width.
        g.drawWordWrap(font, text, x, y, width, color, false);
    }

    /** Pushes a fresh transform frame. */
    public void push() {
        // Each push must be matched by a pop in the same callback, or later draws inherit this
        // frame's transform.
        g.pose().pushMatrix();
    }

    /** Pops the frame pushed by {@link #push}. */
    public void pop() {
        g.pose().popMatrix();
    }

    /** Translates subsequent draws. */
    public void translate(float x, float y) {
        // Translation stacks with any earlier translate or scale until the enclosing pop.
        g.pose().translate(x, y);
    }

    /** Scales subsequent draws. */
    public void scale(float x, float y) {
        g.pose().scale(x, y);
    }

    /** Clips to a rectangle in the graphics context's current space. */
    public void scissor(int x1, int y1, int x2, int y2) {
        // Pair each scissor with endScissor before the callback returns.
        g.enableScissor(x1, y1, x2, y2);
    }

    public void endScissor() {
        g.disableScissor();
    }

    /** Advances to the next draw layer so later draws paint on top. */
    public void nextLayer() {
        g.nextStratum();
    }

    /** Renders a tooltip made of the given lines at (x, y). */
    public void tooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        g.setTooltipForNextFrame(font, lines, x, y);
    }

    /** Draws a registered texture handle from {@link ClientApi#registerTexture}, scaled to
     * {@code size}×{@code size}. */
    public void image(Object texture, int x, int y, int size, int width, int height) {
        // UV starts at 0,0 and the sampled region equals the whole texture, so the full image is
        // squeezed into the square. For example, size 16 with width and height 64 draws the 64×64
        // texture into a 16×16 square at (x, y).
        g.blit(RenderPipelines.GUI_TEXTURED, (Identifier) texture,
                x, y, 0.0F, 0.0F, size, size, width, height, width, height);
    }

    /** Renders a widget through the graphics context of the current frame. */
    public void widget(Renderable widget, int mouseX, int mouseY,
                       float partialTick) {
        // Hands the raw context to the widget, so it draws into the same frame as this Gfx.
        widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }
}
