/*
 * Base class for screens that turns Minecraft Screen's render and input overrides into a smaller
 * set of hooks. extractBackground, extractRenderState, mouseClicked, mouseDragged and keyPressed
 * are final here. Each wraps its arguments, the graphics in a Gfx and the events in Click or Key,
 * and calls drawBackground, draw, onClick, onDrag or onKey. The default hooks call superClick,
 * superDrag or superKey, which reach Screen's own handling, so a subclass can run its logic first
 * and then fall back. Click and Key keep their raw events package-private, so only code in this
 * package can hand them back to Minecraft.
 */
package dev.lanvozo.client.mc;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Adapts {@link Screen}'s render and input methods to simpler hooks; subclasses override
 * only these hooks and draw through {@link Gfx}.
 */
public abstract class McScreen extends Screen {

    /** A click: position, which button, and double-click. */
    public static final class Click {
        /**
         * Raw event, kept so it can be passed back unchanged to Screen or to widgets.
         */
        final MouseButtonEvent event;
        /**
         * Always false for clicks built from drag events.
         */
        final boolean doubleClick;

        Click(MouseButtonEvent event, boolean doubleClick) {
            this.event = event;
            this.doubleClick = doubleClick;
        }

        public double x() {
            return event.x();
        }

        public double y() {
            return event.y();
        }

        public int button() {
            return event.button();
        }

        public boolean doubleClick() {
            return doubleClick;
        }
    }

    /** A key press. */
    public static final class Key {
        final KeyEvent event;

        Key(KeyEvent event) {
            this.event = event;
        }

        public int key() {
            // The raw key code from the event's input value.
            return event.input();
        }

        public boolean control() {
            return event.hasControlDown();
        }
    }

    protected McScreen(Component title) {
        super(title);
    }

    /** Lays the screen out for the given size through Screen.init. */
    public final void layoutFor(int w, int h) {
        // Calls Screen's init from outside a subclass, for example to lay the screen out again
        // after a resize.
        init(w, h);
    }

    /** Draw one frame. */
    protected abstract void draw(Gfx g, int mouseX, int mouseY, float partialTick);

    /** Background pass; optional hook, default draws nothing. */
    protected void drawBackground(Gfx g, int mouseX, int mouseY, float partialTick) {
    }

    /** Click handler; default defers to the widget tree. */
    protected boolean onClick(Click click) {
        // The defaults pass the wrapped event straight back to Screen, so a subclass that
        // overrides no hook behaves like a plain Screen.
        return superClick(click);
    }

    /** Drag handler. Default defers to the widget tree. */
    protected boolean onDrag(Click click, double dx, double dy) {
        return superDrag(click, dx, dy);
    }

    /** Key handler; default defers to the widget tree. */
    protected boolean onKey(Key key) {
        return superKey(key);
    }

    // Forward to Screen's own handling, for overrides that want it after their own.
    protected final boolean superClick(Click click) {
        // Calls Screen's mouseClicked directly and skips the final override in this class, so it
        // never loops back into onClick.
        return super.mouseClicked(click.event, click.doubleClick);
    }

    protected final boolean superDrag(Click click, double dx, double dy) {
        return super.mouseDragged(click.event, dx, dy);
    }

    protected final boolean superKey(Key key) {
        return super.keyPressed(key.event);
    }

    /** Pass a click to a widget. */
    protected static boolean clickWidget(GuiEventListener widget, Click click) {
        // Unwraps the click so subclasses can forward it to a child widget without handling
        // MouseButtonEvent themselves.
        return widget.mouseClicked(click.event, click.doubleClick);
    }

    // Screen's render and input methods, each routed to one of the hooks above.

    @Override
    public final void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Screen's own background is drawn first, and the hook draws on top of it.
        super.extractBackground(g, mouseX, mouseY, partialTick);
        drawBackground(Gfx.of(g), mouseX, mouseY, partialTick);
    }

    /**
     * Screen's own extractRenderState is not called, so draw is all that runs for this pass.
     */
    @Override
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        draw(Gfx.of(g), mouseX, mouseY, partialTick);
    }

    @Override
    public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return onClick(new Click(event, doubleClick));
    }

    @Override
    public final boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        // Drag events carry no double-click flag, so the Click is built with false.
        return onDrag(new Click(event, false), dx, dy);
    }

    @Override
    public final boolean keyPressed(KeyEvent event) {
        return onKey(new Key(event));
    }
}
