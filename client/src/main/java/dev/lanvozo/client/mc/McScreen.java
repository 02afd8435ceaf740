/*
 * Provides a base for client screens that hides the raw event and graphics types. Its vanilla
 * entry points are final. Each one wraps the raw event in a Click or Key, or the graphics in
 * Gfx.of, and forwards it to an overridable hook. The default hooks fall back to vanilla handling
 * through superClick, superDrag and superKey. A subclass must implement draw, which fully replaces
 * vanilla rendering.
 */
package dev.lanvozo.client.mc;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * The canonical client screen base: a single {@code draw(Gfx, int, int, float)} callback and its own
 * mouse/drag/key events so version-stable code never names the raw event types.
 */
@Environment(EnvType.CLIENT)
public abstract class McScreen extends class_437 {

    protected McScreen(class_2561 title) {
        super(title);
    }

    /** A version-stable click/drag event: position + button + double-click flag. */
    @Environment(EnvType.CLIENT)
    public static final class Click {
        /**
         * Raw event, kept so that superClick, superDrag and clickWidget can pass it back to
         * vanilla code unchanged.
         */
        final class_11909 event;
        final boolean doubleClick;

        Click(class_11909 event, boolean doubleClick) {
            this.event = event;
            this.doubleClick = doubleClick;
        }

        public double x() {
            return event.comp_4798();
        }

        public double y() {
            return event.comp_4799();
        }

        public int button() {
            return event.method_74245();
        }

        public boolean doubleClick() {
            return doubleClick;
        }
    }

    /** A version-stable key event. */
    @Environment(EnvType.CLIENT)
    public static final class Key {
        final class_11908 event;

        Key(class_11908 event) {
            this.event = event;
        }

        public int key() {
            return event.method_74228();
        }

        public boolean control() {
            return event.method_74240();
        }
    }

    /** Layout hook with raw arguments — re-runs the screen's init with this screen's client. */
    public final void layoutFor(int w, int h) {
        // Passes w and h straight through as the new width and height.
        method_25423(field_22787, w, h);
    }

    protected abstract void draw(Gfx g, int mouseX, int mouseY, float partialTick);

    /** Background hook, called after the vanilla background has been drawn. Empty by default. */
    protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Click hook receiving our {@link Click}. The default delegates to vanilla click handling,
     * so widget delegation keeps working; a subclass that overrides this and wants widgets to keep
     * working calls {@link #clickWidget} first.
     */
    protected boolean onClick(Click click) {
        return superClick(click);
    }

    protected boolean onDrag(Click click, double dx, double dy) {
        return superDrag(click, dx, dy);
    }

    protected boolean onKey(Key key) {
        return superKey(key);
    }

    /** Calls vanilla click handling directly, bypassing this class's {@link #onClick} override. */
    protected final boolean superClick(Click click) {
        // Going through super avoids recursion. An override of onClick that called method_25402 on
        // this screen would loop back into onClick.
        return super.method_25402(click.event, click.doubleClick);
    }

    protected final boolean superDrag(Click click, double dx, double dy) {
        return super.method_25403(click.event, dx, dy);
    }

    protected final boolean superKey(Key key) {
        return super.method_25404(key.event);
    }

    /** Delegates a click to a widget using our version-stable event. */
    protected static boolean clickWidget(class_364 widget,
                                         Click click) {
        return widget.method_25402(click.event, click.doubleClick);
    }

    @Override
    public final void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The vanilla background is drawn first, so drawBackground paints over it.
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        drawBackground(Gfx.of(graphics), mouseX, mouseY, partialTick);
    }

    @Override
    public final void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Super is not called here, so draw is responsible for everything the vanilla render would
        // paint, including widgets; Gfx.widget can do that.
        draw(Gfx.of(graphics), mouseX, mouseY, partialTick);
    }

    @Override
    public final boolean method_25402(class_11909 event, boolean doubleClick) {
        // Each event gets a new Click; hooks should not expect the same object across calls.
        return onClick(new Click(event, doubleClick));
    }

    @Override
    public final boolean method_25403(class_11909 event, double dx, double dy) {
        // Drag events carry no double-click information, so the flag is always false here.
        return onDrag(new Click(event, false), dx, dy);
    }

    @Override
    public final boolean method_25404(class_11908 event) {
        return onKey(new Key(event));
    }
}
