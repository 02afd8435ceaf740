/* Stand-in for Minecraft's Style: colour (rgb), bold, underline and click action; null = inherit. Not the real class. */
package net.minecraft.network.chat;

public record Style(Integer color, Boolean bold, Boolean underlined, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(null, null, null, null);

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, underlined, clickEvent);
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, underlined, clickEvent);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, value, clickEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, underlined, event);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    /** This style with the fields it leaves unset taken from parent. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                underlined != null ? underlined : parent.underlined, clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
