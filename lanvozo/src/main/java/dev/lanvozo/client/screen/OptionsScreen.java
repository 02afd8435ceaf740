/*
 * Shows every LanvoZo toggle as a row holding a title, a wrapped description and a pill. The
 * rows sit between a header and a Done button that returns to the parent screen. draw, onClick and
 * testTargets each walk OPTIONS in the same order, from the same top offset, with the same scroll
 * and 4-pixel gap, so a click lands on the row drawn under it. A click flips the flag on the
 * shared config, saves at once and records whether the save failed. init and scrolling clamp the
 * offset to the content height.
 */
package dev.lanvozo.client.screen;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.ClientCompat;
import dev.lanvozo.client.Keys;
import dev.lanvozo.client.mc.Gfx;
import dev.lanvozo.client.mc.McScreen;
import dev.lanvozo.core.LanvoZoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * LanvoZo's own preferences: a scrollable list of toggles, each flipped in place
 * and saved to the config right away.
 */
public final class OptionsScreen extends McScreen {

    /**
     * get reads one flag from a config, flip negates that same flag in place, and restart appends
     * a restart note to the description.
     */
    private record Option(String key, Predicate<LanvoZoConfig> get,
            Consumer<LanvoZoConfig> flip, boolean restart) {

        /**
         * Reads the live config on every call, so the pill reflects the current value, including
         * changes made elsewhere.
         */
        boolean on() {
            return get.test(LanvoZo.config());
        }
    }

    /**
     * List order is display order, and each key is also the suffix of its title and description
     * translation keys.
     */
    private static final List<Option> OPTIONS = List.of(
            new Option("serverWarning", c -> c.serverWarning, c -> c.serverWarning = !c.serverWarning, false),
            new Option("confirmInstall", c -> c.confirmInstall, c -> c.confirmInstall = !c.confirmInstall, false),
            new Option("menuButton", c -> c.menuButton, c -> c.menuButton = !c.menuButton, false),
            new Option("autoLoadNewMods", c -> c.autoLoadNewMods, c -> c.autoLoadNewMods = !c.autoLoadNewMods, false),
            new Option("standbyDisabledMods", c -> c.standbyDisabledMods,
                    c -> c.standbyDisabledMods = !c.standbyDisabledMods, true),
            new Option("lateMixinsIntoLoadedClasses", c -> c.lateMixinsIntoLoadedClasses,
                    c -> c.lateMixinsIntoLoadedClasses = !c.lateMixinsIntoLoadedClasses, false),
            new Option("lateMixinsNewFieldsAndInterfaces", c -> c.lateMixinsNewFieldsAndInterfaces,
                    c -> c.lateMixinsNewFieldsAndInterfaces = !c.lateMixinsNewFieldsAndInterfaces, false),
            new Option("autoAttach", c -> c.autoAttach, c -> c.autoAttach = !c.autoAttach, true));

    /** Height of the header bar; the scrollable rows start just below it. */
    private static final int HEADER = 32;
    private static final int FOOTER = 30;

    private final Screen parent;

    private StyledButton doneButton;
    /**
     * Pixels the list is shifted up; wheel input can make it fractional, and it is truncated when
     * rows are placed.
     */
    private double scroll;
    private boolean saveFailed;

    public OptionsScreen(Screen parent) {
        super(Component.translatable("lanvozo.options.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        doneButton = addRenderableWidget(new StyledButton(
                width / 2 - 50, height - FOOTER + 5, 100, 20,
                CommonComponents.GUI_DONE, b -> onClose(), StyledButton.Kind.PRIMARY));
        // init runs with the current screen size, so the kept scroll is clamped again to fit it.
        clampScroll();
    }

    private int listW() {
        return Math.min(360, width - 24);
    }

    private int listX() {
        return (width - listW()) / 2;
    }

    private List<FormattedCharSequence> description(Option o) {
        Component text = Component.translatable("lanvozo.options." + o.key() + ".desc");
        if (o.restart()) {
            text = text.copy().append(" ").append(Component.translatable("lanvozo.options.restart"));
        }
        // Subtracting 24 and 30 keeps text clear of the 10-pixel left inset and the pill, which
        // sits 24+10 pixels from the right edge; at the 360-pixel maximum, lines wrap at 306.
        return font.split(text, listW() - 24 - 30);
    }

    private int rowHeight(Option o) {
        // 19 pixels for the title, 10 per description line and 6 of padding: a two-line
        // description gives a 45-pixel row.
        return 19 + description(o).size() * 10 + 6;
    }

    private int contentHeight() {
        int h = 0;
        for (Option o : OPTIONS) {
            // Every row, the last included, adds its 4-pixel gap, matching the y += h + 4 step in
            // draw and onClick.
            h += rowHeight(o) + 4;
        }
        return h;
    }

    private void clampScroll() {
        int view = height - HEADER - FOOTER - 8;
        // view is the visible list height; scroll stays between 0 and the overflow, so 400 pixels
        // of content in a 300-pixel view allows up to 100, and shorter content pins it at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight() - view)));
    }

    @Override
    protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0xE80C0E11, 0xF416191E);
    }

    @Override
    protected void draw(Gfx g, int mx, int my, float partialTick) {
        // Header.
        g.fill(0, 0, width, HEADER, 0x30000000);
        g.fill(0, HEADER, width, HEADER + 1, 0x1EFFFFFF);
        g.text(font, title, listX(), HEADER / 2 - 4, 0xFFF3F5F7, true);
        if (saveFailed) {
            Component err = Component.translatable("lanvozo.options.save_failed");
            g.text(font, err, listX() + listW() - font.width(err), HEADER / 2 - 4, 0xFFF87171, false);
        }

        // Scrollable rows.
        int top = HEADER + 6;
        int bottom = height - FOOTER;
        g.scissor(0, top, width, bottom);
        int x = listX();
        int w = listW();
        // Rows start at the same top offset as in onClick and testTargets, shifted up by the
        // truncated scroll.
        int y = top - (int) scroll;
        for (Option o : OPTIONS) {
            int h = rowHeight(o);
            // Hover also requires the cursor inside the clipped band, so a row scrolled under the
            // header or footer never lights up.
            boolean hover = my >= top && my < bottom && Ui.inside(mx, my, x, y, w, h);
            Ui.round(g, x, y, w, h, hover ? 0x5C363B44 : 0x3C2A2E35);
            g.text(font, Component.translatable("lanvozo.options." + o.key()), x + 10, y + 8, 0xFFF3F5F7, false);
            // Description under the title, word-wrapped to leave room for the pill.
            int ly = y + 20;
            for (FormattedCharSequence line : description(o)) {
                g.text(font, line, x + 10, ly, 0xFFA3AAB4, false);
                ly += 10;
            }
            // The pill.
            Ui.toggle(g, x + w - 24 - 10, y + (h - 12) / 2, o.on() ? 1f : 0f,
                    0xFF26B87C, false, true, hover);
            y += h + 4;
        }
        g.endScissor();

        // Footer rule + Done.
        g.fill(0, bottom, width, bottom + 1, 0x1EFFFFFF);
        g.widget(doneButton, mx, my, partialTick);
    }

    @Override
    protected boolean onClick(Click click) {
        // Widgets such as Done get the click before any row does.
        if (superClick(click)) {
            return true;
        }
        if (click.button() != Keys.MOUSE_LEFT) {
            return false;
        }
        // Clicks in the header or footer bands are ignored even over a row hidden there, matching
        // the scissor in draw.
        if (click.y() < HEADER + 6 || click.y() >= height - FOOTER) {
            return false;
        }
        int y = HEADER + 6 - (int) scroll;
        for (Option o : OPTIONS) {
            int h = rowHeight(o);
            if (Ui.inside(click.x(), click.y(), listX(), y, listW(), h)) {
                flip(o);
                minecraft.getSoundManager().play(SimpleSoundInstance
                        .forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
                return true;
            }
            y += h + 4;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Each wheel step moves 20 pixels; a positive scrollY lowers scroll, bringing rows nearer
        // the top into view. The event is always consumed.
        scroll -= scrollY * 20;
        clampScroll();
        return true;
    }

    private void flip(Option o) {
        o.flip().accept(LanvoZo.config());
        // saveFailed tracks only the latest save, so a later successful flip clears the header
        // error.
        saveFailed = !LanvoZo.saveConfig();
    }

    @Override
    public void onClose() {
        ClientCompat.setScreen(minecraft, parent);
    }

    // --- Test seams ---

    /** The option keys, in display order. */
    public List<String> optionKeys() {
        List<String> out = new ArrayList<>();
        for (Option o : OPTIONS) {
            out.add(o.key());
        }
        return out;
    }

    /** Flip one option without a click; returns its new value. */
    public boolean flipOption(String key) {
        for (Option o : OPTIONS) {
            if (o.key().equals(key)) {
                flip(o);
                // on() reads the config again after the flip, so the return value is what was
                // actually stored.
                return o.on();
            }
        }
        throw new IllegalArgumentException("no option " + key);
    }

    /** Centre of each fully visible option row, plus Done, for synthesized clicks. */
    public List<int[]> testTargets() {
        List<int[]> out = new ArrayList<>();
        int y = HEADER + 6 - (int) scroll;
        for (Option o : OPTIONS) {
            int h = rowHeight(o);
            // Only rows lying strictly between the header line and the footer count, so a partly
            // hidden row is never a target.
            if (y > HEADER && y + h < height - FOOTER) {
                out.add(new int[] {listX() + listW() / 2, y + h / 2});
            }
            y += h + 4;
        }
        // The vertical centre uses 10, half the 20-pixel height init gives Done.
        out.add(new int[] {doneButton.getX() + doneButton.getWidth() / 2, doneButton.getY() + 10});
        return out;
    }
}
