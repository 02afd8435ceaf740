/* Jobs through the LanvoZo screen, driven by clicks in the booted stand-in game: search, tabs and the Libraries
 * filter picking the rows and the tab counts; a row's switch turning hudmod off live and the toast's Undo
 * turning it back on; a profile saved in the profiles panel, applied and undone, and clicks inside the panel
 * kept from the details buttons under it; hudmod's Settings button opening its Mod Menu screen. Each test leaves
 * hudmod on, the screen closed and no profile of its own. */
package dev.lanvozo.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.client.screen.LanvoZoScreen.Rect;
import dev.lanvozo.core.ModSwitchService.State;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.game.Game;

class LanvoZoScreenJobTest {
    /** The middle of the toolbar row (y 35, 18 high) that holds the tab chips and the Libraries checkbox. */
    private static final int TOOLBAR_MIDDLE = 44;
    private static final String PROFILE = "screenjob";

    @AfterEach
    void restore() {
        if (LanvoZo.service().state("hudmod") != State.ON) {
            LanvoZo.service().switchLive(Set.of("hudmod"), false);
        }
        LanvoZo.profiles().store().remove(PROFILE);
        Minecraft.getInstance().setScreen(null);
    }

    @Test
    void searchTabsAndLibrariesPickTheRowsAndTheCounts() throws Exception {
        Game.boot();
        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), true).ok());
        LanvoZoScreen screen = open();
        Game.run("type hud"); // the search box has the focus when the screen opens
        assertEquals(1, screen.visibleRows());
        assertEquals(Optional.of(State.OFF_LIVE), screen.shownState("hudmod"));
        assertEquals(Map.of("ALL", 1, "ON", 0, "OFF", 1, "PENDING", 0), counts(screen));

        click(screen.width - 12, TOOLBAR_MIDDLE); // the Libraries checkbox ends the toolbar row
        assertEquals(Optional.of(State.ON), screen.shownState("hudlib"));
        assertEquals(2, screen.visibleRows());
        assertEquals(Map.of("ALL", 2, "ON", 1, "OFF", 1, "PENDING", 0), counts(screen));

        // The tab chips: All, On, Off, Pending.
        List<int[]> tabs = screen.testTargets().stream().filter(p -> p[1] == TOOLBAR_MIDDLE).toList();
        assertEquals(4, tabs.size());
        click(tabs.get(1)[0], TOOLBAR_MIDDLE);
        assertEquals(1, screen.visibleRows());
        assertEquals(Optional.of(State.ON), screen.shownState("hudlib"));
        click(tabs.get(2)[0], TOOLBAR_MIDDLE);
        assertEquals(1, screen.visibleRows());
        assertEquals(Optional.of(State.OFF_LIVE), screen.shownState("hudmod"));
        click(tabs.get(3)[0], TOOLBAR_MIDDLE);
        assertEquals(0, screen.visibleRows());
        assertEquals(Map.of("ALL", 2, "ON", 1, "OFF", 1, "PENDING", 0), counts(screen));
    }

    @Test
    void theRowSwitchTurnsHudmodOffLiveAndTheToastUndoesIt() throws Exception {
        Game.boot();
        LanvoZoScreen screen = open();
        click(screen.toggleBounds("hudmod").orElseThrow());
        assertEquals(State.OFF_LIVE, LanvoZo.service().state("hudmod"), screen.lastErrors().toString());
        assertEquals(Optional.of(State.OFF_LIVE), screen.shownState("hudmod"));
        int before = hudTicks();
        Game.run("tick 3");
        assertEquals(before, hudTicks());

        click(screen.toastUndoBounds().orElseThrow());
        assertEquals(State.ON, LanvoZo.service().state("hudmod"), screen.lastErrors().toString());
        Game.run("tick 3");
        assertEquals(before + 3, hudTicks());
    }

    @Test
    void aProfileSavedInThePanelAppliesAndItsToastUndoes() {
        Game.boot();
        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), true).ok());
        LanvoZoScreen screen = open();
        screen.openProfiles();
        Game.run("type " + PROFILE); // the name box has the focus when the panel opens
        click(button(screen, "lanvozo.profiles.save"));
        assertFalse(LanvoZo.profiles().store().get(PROFILE).orElseThrow().states().get("hudmod"));

        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), false).ok());
        screen = open(); // reads the states anew: they no longer match the profile
        screen.openProfiles();
        Game.run("tick"); // draws the panel, which places the Apply buttons
        click(screen.profileApplyBounds(PROFILE).orElseThrow());
        assertEquals(State.OFF_LIVE, LanvoZo.service().state("hudmod"), screen.lastErrors().toString());

        click(screen.toastUndoBounds().orElseThrow());
        assertEquals(State.ON, LanvoZo.service().state("hudmod"), screen.lastErrors().toString());
    }

    @Test
    void clicksInsideTheProfilesPanelDoNotReachTheDetailsButtonsUnderIt() {
        Game.boot();
        LanvoZoScreen screen = open();
        selectHudmod(screen);
        Rect action = button(screen, "lanvozo.action.disable");
        Rect settings = button(screen, "lanvozo.settings");
        screen.openProfiles();
        Game.run("tick");
        // The card (320 by 260, centred: x 160 to 480, y 50 to 310) covers the left ends of both buttons.
        click(action.x() + 2, action.y() + 2);
        click(settings.x() + 2, settings.centerY());
        assertEquals(State.ON, LanvoZo.service().state("hudmod"), screen.lastErrors().toString());
        assertTrue(screen.profilesOpen());
        assertEquals(screen, Minecraft.getInstance().screen);
    }

    @Test
    void theSettingsButtonOpensHudmodsModMenuScreen() {
        Game.boot();
        LanvoZoScreen screen = open();
        selectHudmod(screen);
        click(button(screen, "lanvozo.settings"));
        assertEquals("standin.mods.hudmod.HudModMenu$Settings", Minecraft.getInstance().screen.getClass().getName());
    }

    /** testTargets gives each row's switch centre, then a point on its name: selects hudmod's row there. */
    private static void selectHudmod(LanvoZoScreen screen) {
        Rect toggle = screen.toggleBounds("hudmod").orElseThrow();
        List<int[]> targets = screen.testTargets();
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i)[0] == toggle.centerX() && targets.get(i)[1] == toggle.centerY()) {
                click(targets.get(i + 1)[0], targets.get(i + 1)[1]);
                break;
            }
        }
    }

    private static LanvoZoScreen open() {
        LanvoZoScreen screen = new LanvoZoScreen(null);
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    private static void click(int x, int y) {
        Game.run("click " + x + " " + y);
    }

    private static void click(Rect r) {
        click(r.centerX(), r.centerY());
    }

    /** The visible button whose label ends with the translation of key. */
    private static Rect button(LanvoZoScreen screen, String key) {
        String label = Component.translatable(key).getString();
        AbstractWidget w = screen.children().stream()
                .filter(c -> c instanceof AbstractWidget a && a.visible && a.getMessage().getString().endsWith(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow();
        return new Rect(w.getX(), w.getY(), w.getWidth(), w.getHeight());
    }

    /** The count each tab chip shows, by tab name (the screen keeps them in a private map). */
    private static Map<String, Integer> counts(LanvoZoScreen screen) throws ReflectiveOperationException {
        Field f = LanvoZoScreen.class.getDeclaredField("counts");
        f.setAccessible(true);
        Map<String, Integer> out = new TreeMap<>();
        ((Map<?, ?>) f.get(screen)).forEach((tab, n) -> out.put(tab.toString(), (Integer) n));
        return out;
    }

    private static int hudTicks() throws ReflectiveOperationException {
        return Class.forName("standin.mods.hudmod.HudMod").getField("ticks").getInt(null);
    }
}
