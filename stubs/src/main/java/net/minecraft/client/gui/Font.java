/* Stand-in for Minecraft's Font: fixed 6 px advance, 9 px lines, word wrapping with \n breaks. Not the real class. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / ADVANCE)));
    }

    /** Lines of at most maxWidth: breaks at \n, wraps at the last space that fits, cuts words longer than a line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        FormattedCharSequence all = ((Component) text).getVisualOrderText();
        String s = all.text();
        int max = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int nl = s.indexOf('\n', start);
            int end = nl < 0 ? s.length() : nl;
            int p = start;
            while (end - p > max) {
                int cut = s.lastIndexOf(' ', p + max);
                if (cut <= p) {
                    lines.add(all.sub(p, p + max));
                    p += max;
                } else {
                    lines.add(all.sub(p, cut));
                    p = cut + 1;
                }
            }
            lines.add(all.sub(p, end));
            if (nl < 0) {
                return lines;
            }
            start = nl + 1;
        }
    }
}
