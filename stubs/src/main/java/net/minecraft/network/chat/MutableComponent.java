/* Stand-in for Minecraft's MutableComponent: translates through Language when read (%s, %1$s, %d). Not the real class. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    /** literal text, or null for a translatable one */
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** This part's own text, without the appended parts. */
    private String contents() {
        if (key == null) {
            return text;
        }
        // The key is translated again on every read, so a reload shows at once; Minecraft's
        // translatable text caches its parts per language.
        Matcher m = ARG.matcher(Language.translate(key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String arg = m.group();
            if (m.group(2).equals("%")) {
                arg = "%";
            } else {
                // %d takes an argument here just like %s; Minecraft's translatable text accepts
                // only %s and %% as placeholders.
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (i >= 0 && i < args.length) {
                    arg = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(arg));
        }
        return m.appendTail(out).toString();
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents());
        siblings.forEach(c -> sb.append(c.getString()));
        return sb.toString();
    }

    public MutableComponent append(Component part) {
        siblings.add(part);
        return this;
    }

    public MutableComponent append(String part) {
        return append(Component.literal(part));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(Style added) {
        style = added.applyTo(style);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.siblings.addAll(siblings);
        c.style = style;
        return c;
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        StringBuilder sb = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        collect(sb, styles, Style.EMPTY);
        return new FormattedCharSequence(sb.toString(), styles);
    }

    /** Appended parts inherit the style fields they leave unset. */
    private void collect(StringBuilder sb, List<Style> styles, Style parent) {
        Style own = style.applyTo(parent);
        String s = contents();
        sb.append(s);
        for (int i = 0; i < s.length(); i++) {
            styles.add(own);
        }
        // Every appended part must be a MutableComponent or this cast throws, whereas Minecraft
        // accepts any Component as a sibling.
        siblings.forEach(c -> ((MutableComponent) c).collect(sb, styles, own));
    }

    @Override
    public String toString() {
        return getString();
    }
}
