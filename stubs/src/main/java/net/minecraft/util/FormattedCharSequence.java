/* Stand-in for Minecraft's FormattedCharSequence: one line of text with a style per character. Not the real class. */
package net.minecraft.util;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Style;

public record FormattedCharSequence(String text, List<Style> styles) {

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, Collections.nCopies(text.length(), style));
    }

    public FormattedCharSequence sub(int from, int to) {
        return new FormattedCharSequence(text.substring(from, to), List.copyOf(styles.subList(from, to)));
    }
}
