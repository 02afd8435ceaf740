/* Stand-in for Minecraft's EditBox: a one-line text field. setValue and every edit fire the
 * responder; typing and the editing keys (Backspace, Delete, Home, End, Left, Right) work only while
 * it is focused, active and visible. The hint shows while it is empty and not focused. Not the real class.
 */
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    /** Replaces the range [from, to) with text, as far as the length limit allows. */
    private void edit(int from, int to, String text) {
        text = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length() + (to - from))));
        value = value.substring(0, from) + text + value.substring(to);
        cursor = from + text.length();
        changed();
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        if (!Character.isISOControl(event.codepoint())) {
            edit(cursor, cursor, Character.toString(event.codepoint()));
        }
        // A control character is still reported as handled here. Minecraft's EditBox returns false
        // for a character it does not allow.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        switch (event.key()) {
            case InputConstants.KEY_BACKSPACE -> {
                if (cursor > 0) {
                    edit(cursor - 1, cursor, "");
                }
            }
            case InputConstants.KEY_DELETE -> {
                if (cursor < value.length()) {
                    edit(cursor, cursor + 1, "");
                }
            }
            case InputConstants.KEY_HOME -> cursor = 0;
            case InputConstants.KEY_END -> cursor = value.length();
            case InputConstants.KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case InputConstants.KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            // Other keys go unhandled in this stub. Minecraft's EditBox also handles text
            // selection and the select-all, copy, cut and paste shortcuts.
            default -> {
                return false;
            }
        }
        return true;
    }

    private int textX() {
        return getX() + (bordered ? 4 : 0);
    }

    /** First character shown: the text scrolls so the cursor stays inside the box. */
    private int firstShown() {
        // Every character counts as Font.ADVANCE wide here for scrolling and click placement,
        // unlike Minecraft's font, whose glyphs differ in width.
        int fits = Math.max(1, (width - (bordered ? 8 : 0)) / Font.ADVANCE);
        return Math.max(0, cursor - fits);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int at = firstShown() + (int) ((event.x() - textX()) / Font.ADVANCE);
        cursor = Math.max(0, Math.min(value.length(), at));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        if (bordered) {
            g.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.fill(x, y, x + width, y + height, 0xFF000000);
        }
        int tx = textX();
        int ty = bordered ? y + (height - 8) / 2 : y;
        if (value.isEmpty() && hint != null && !isFocused()) {
            g.drawString(font, hint, tx, ty, 0xFF808080, false);
            return;
        }
        int first = firstShown();
        String shown = font.plainSubstrByWidth(value.substring(first), width - (bordered ? 8 : 0));
        g.drawString(font, shown, tx, ty, active ? textColor : 0xFF707070, true);
        if (isFocused() && active) {
            int cx = tx + (cursor - first) * Font.ADVANCE;
            g.fill(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }
}
