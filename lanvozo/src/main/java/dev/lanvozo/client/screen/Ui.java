/*
 * Static drawing and geometry helpers shared by the screens and buttons. Colours are ARGB ints.
 * Rounded shapes are built row by row from plain fills: a row keeps the pixels whose centres lie
 * inside the corner circle, and rows with the same span share one fill, so no pixel is painted
 * twice and translucent colours stay even.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.client.mc.Gfx;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

final class Ui {

    /** Corner radius of round and roundOutline; smaller shapes use half their short side. */
    private static final float RADIUS = 4;

    private Ui() {
    }

    /** Half-open hit test: x <= px < x + w and y <= py < y + h. */
    static boolean inside(double px, double py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** The colour with its alpha byte replaced by alpha (0-255). */
    static int withAlpha(int argb, int alpha) {
        return alpha << 24 | argb & 0xFFFFFF;
    }

    /** Blends each channel from from (t = 0) to to (t = 1). */
    static int lerp(int from, int to, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;
            out |= Math.round(a + (b - a) * t) << shift;
        }
        return out;
    }

    /** A filled rectangle with rounded corners. */
    static void round(Gfx g, int x, int y, int w, int h, int argb) {
        rows(g, x, y, w, h, argb, Math.min(RADIUS, Math.min(w, h) / 2f), false);
    }

    /** The 1 px outline of the same rounded rectangle as round. */
    static void roundOutline(Gfx g, int x, int y, int w, int h, int argb) {
        rows(g, x, y, w, h, argb, Math.min(RADIUS, Math.min(w, h) / 2f), true);
    }

    /** A filled stadium: the short side is a full half circle at each end (a dot when square). */
    static void capsule(Gfx g, int x, int y, int w, int h, int argb) {
        rows(g, x, y, w, h, argb, Math.min(w, h) / 2f, false);
    }

    /** The width pill draws for this label: the text plus 6 px each side. */
    static int pillWidth(Font font, Component label) {
        return font.width(label) + 12;
    }

    /** A rounded pill with its label vertically centred; returns its width. */
    static int pill(Gfx g, Font font, Component label, int x, int y, int h, int bg, int fg) {
        int w = pillWidth(font, label);
        round(g, x, y, w, h, bg);
        g.text(font, label, x + 6, y + (h - 8) / 2, fg, false);
        return w;
    }

    /** A search glass in a 9 by 8 px box: a 6 px ring and a handle to the lower right. */
    static void magnifier(Gfx g, int x, int y, int argb) {
        roundOutline(g, x, y, 6, 6, argb);
        for (int i = 5; i < 8; i++) {
            g.fill(x + i, y + i, x + i + 2, y + i + 1, argb);
        }
    }

    /** A 1 px dashed rectangle outline: 3 px dashes with 3 px gaps. */
    static void dashed(Gfx g, int x, int y, int w, int h, int argb) {
        for (int i = 0; i < w; i += 6) {
            int end = Math.min(x + i + 3, x + w);
            g.fill(x + i, y, end, y + 1, argb);
            g.fill(x + i, y + h - 1, end, y + h, argb);
        }
        // The sides leave out the top and bottom rows, which the loop above already painted.
        for (int i = 0; i < h; i += 6) {
            int top = Math.max(y + i, y + 1);
            int end = Math.min(y + i + 3, y + h - 1);
            if (top < end) {
                g.fill(x, top, x + 1, end, argb);
                g.fill(x + w - 1, top, x + w, end, argb);
            }
        }
    }

    /**
     * The 24 by 12 switch. knob runs from 0 (left, off) to 1 (right, on) and blends the track from
     * grey to onColor. Hover adds a faint ring, a locked switch gets a grey knob with a dark
     * centre, and an inactive one is drawn at reduced alpha.
     */
    static void toggle(Gfx g, int x, int y, float knob, int onColor, boolean locked, boolean active,
                       boolean hover) {
        int alpha = active ? 255 : 110;
        if (hover && active) {
            // A larger capsule behind the opaque track shows as a 1 px ring.
            capsule(g, x - 1, y - 1, 26, 14, 0x50FFFFFF);
        }
        capsule(g, x, y, 24, 12, withAlpha(lerp(0xFF3A3F47, onColor, knob), alpha));
        // The 8 px knob travels 12 px: from 2 px in at off to 2 px in from the right at on.
        int kx = x + 2 + Math.round(knob * 12);
        capsule(g, kx, y + 2, 8, 8, withAlpha(locked ? 0xFFA3AAB4 : 0xFFF3F5F7, alpha));
        if (locked) {
            g.fill(kx + 3, y + 5, kx + 5, y + 7, withAlpha(0xFF2A2E35, alpha));
        }
    }

    /**
     * Paints a rounded shape row by row. A fill row spans [a, w - a); an outline row paints
     * [a, b) and [w - b, w - a), where b reaches the neighbouring rows' edges so the outline has
     * no gaps. Runs of rows with the same span share one fill.
     */
    private static void rows(Gfx g, int x, int y, int w, int h, int argb, float r, boolean outline) {
        int start = 0;
        long span = span(0, w, h, r, outline);
        for (int i = 1; i <= h; i++) {
            long next = i < h ? span(i, w, h, r, outline) : -1;
            if (next == span) {
                continue;
            }
            int a = (int) (span >> 32);
            int b = (int) span;
            if (2 * b >= w) {
                g.fill(x + a, y + start, x + w - a, y + i, argb);
            } else {
                g.fill(x + a, y + start, x + b, y + i, argb);
                g.fill(x + w - b, y + start, x + w - a, y + i, argb);
            }
            start = i;
            span = next;
        }
    }

    private static long span(int i, int w, int h, float r, boolean outline) {
        int a = inset(i, w, h, r);
        int b = outline ? Math.max(a + 1, Math.max(inset(i - 1, w, h, r), inset(i + 1, w, h, r))) : w;
        return (long) a << 32 | b;
    }

    /** Pixels cut from each end of row i; a row outside the shape counts as fully cut. */
    private static int inset(int i, int w, int h, float r) {
        if (i < 0 || i >= h) {
            return w;
        }
        float dy = Math.max(0, Math.max(r - (i + 0.5f), i + 0.5f - (h - r)));
        return (int) Math.ceil(r - Math.sqrt(r * r - dy * dy) - 0.5f);
    }
}
