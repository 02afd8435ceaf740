/* Stand-in for Minecraft's GuiGraphicsExtractor: draws with Java2D straight into a BufferedImage at
 * SCALE image pixels per GUI pixel. Every coordinate goes through pose(); scissors stack by
 * intersection. Draws happen in call order, so nextStratum has nothing to do; the tooltip set for the
 * frame is drawn last, by the host. Text is a monospaced AWT font on the 6x9 cell. Not the real class.
 */
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

public class GuiGraphicsExtractor {
    public static final int SCALE = 2;
    private static final java.awt.Font PLAIN = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private static final java.awt.Font BOLD = PLAIN.deriveFont(java.awt.Font.BOLD);

    private final Graphics2D g;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private Font tipFont;
    private List<? extends FormattedCharSequence> tipLines;
    private int tipX;
    private int tipY;

    public GuiGraphicsExtractor(BufferedImage image) {
        g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        guiWidth = image.getWidth() / SCALE;
        guiHeight = image.getHeight() / SCALE;
    }

    private AffineTransform device() {
        AffineTransform t = AffineTransform.getScaleInstance(SCALE, SCALE);
        t.concatenate(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
        return t;
    }

    /** Sets clip, transform and paint for the next Java2D call. */
    private void begin(Paint paint) {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
        g.setTransform(device());
        g.setPaint(paint);
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        begin(new Color(argb, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        begin(new GradientPaint(0, y1, new Color(top, true), 0, y2, new Color(bottom, true)));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        drawString(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, argb, shadow);
    }

    public void drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        drawString(font, text.getVisualOrderText(), x, y, argb, shadow);
    }

    /** A style colour replaces the rgb of argb; a fully transparent argb draws nothing. */
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        if (argb >>> 24 == 0) {
            return;
        }
        if (shadow) {
            glyphs(text, x + 1, y + 1, argb, true);
        }
        glyphs(text, x, y, argb, false);
    }

    private void glyphs(FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        begin(null);
        String s = text.text();
        for (int i = 0; i < s.length(); i++) {
            Style style = text.styles().get(i);
            int c = style.color() == null ? argb : argb & 0xFF000000 | style.color();
            if (shadow) {
                c = c & 0xFF000000 | (c & 0xFCFCFC) >> 2;
            }
            g.setColor(new Color(c, true));
            g.setFont(style.isBold() ? BOLD : PLAIN);
            int cx = x + i * Font.ADVANCE;
            g.drawString(String.valueOf(s.charAt(i)), cx, y + 7);
            if (style.isUnderlined()) {
                g.fillRect(cx, y + 8, Font.ADVANCE, 1);
            }
        }
    }

    public void drawCenteredString(Font font, String text, int cx, int y, int argb) {
        drawString(font, text, cx - font.width(text) / 2, y, argb, true);
    }

    public void drawCenteredString(Font font, Component text, int cx, int y, int argb) {
        drawString(font, text, cx - font.width(text) / 2, y, argb, true);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int width, int argb, boolean shadow) {
        for (FormattedCharSequence line : font.split(text, width)) {
            drawString(font, line, x, y, argb, shadow);
            y += font.lineHeight;
        }
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Clips later draws to the rectangle (in the current pose), within any enclosing scissor. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle r = device().createTransformedShape(new Rectangle(x1, y1, x2 - x1, y2 - y1)).getBounds();
        if (!scissors.isEmpty()) {
            r = r.intersection(scissors.peek());
        }
        scissors.push(r.isEmpty() ? new Rectangle() : r);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Draws are not batched here: later calls already paint on top. */
    public void nextStratum() {
    }

    /** The tooltip drawn over everything at the end of this frame; a later call replaces it. */
    public void setTooltipForNextFrame(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        tipFont = font;
        tipLines = List.copyOf(lines);
        tipX = x;
        tipY = y;
    }

    /** Draws the region (u, v, regionW, regionH) of a registered texture of texW x texH into (x, y, w, h). */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
                     int regionW, int regionH, int texW, int texH) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        BufferedImage img = tex == null ? null : tex.pixels();
        if (img == null) {
            return;
        }
        float sx = img.getWidth() / (float) texW;
        float sy = img.getHeight() / (float) texH;
        begin(null);
        g.drawImage(img, x, y, x + w, y + h, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + regionW) * sx), Math.round((v + regionH) * sy), null);
    }

    /** Host: draws the frame's tooltip, next to its position and kept on screen. */
    public void extractDeferredTooltip() {
        if (tipLines == null || tipLines.isEmpty()) {
            return;
        }
        scissors.clear();
        pose.clear();
        int w = tipLines.stream().mapToInt(tipFont::width).max().orElse(0);
        int h = tipLines.size() * 10 - 2;
        int x = tipX + 12 + w + 4 > guiWidth ? Math.max(4, tipX - 16 - w) : tipX + 12;
        int y = Math.max(4, Math.min(tipY - 12, guiHeight - h - 4));
        fill(x - 4, y - 4, x + w + 4, y + h + 4, 0xF0100010);
        fillGradient(x - 3, y - 3, x + w + 3, y + h + 3, 0x505000FF, 0x5028007F);
        fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xF0100010);
        for (int i = 0; i < tipLines.size(); i++) {
            drawString(tipFont, tipLines.get(i), x, y + i * 10, 0xFFFFFFFF, true);
        }
        tipLines = null;
    }
}
