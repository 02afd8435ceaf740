/*
 * The guards' branches: the crash guard's swallow and drain, the switch guard's window and rescue,
 * and a mod switched off live switched off again at the next start.
 */
package dev.lanvozo.core.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.ModSwitchService.State;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/**
 * All tests run in one booted game and share the guards' static state, so each test switches back
 * on whatever it switched off.
 */
class GuardsTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @Test
    void crashGuardSwallowsOnlyForModsThatCanSwitchOffLive() {
        RuntimeException boom = new RuntimeException("boom");
        // report returns false both for an unknown mod and for contentmod, whose game content
        // keeps it from going off live.
        assertFalse(CrashGuard.report("nosuchmod", boom));
        assertFalse(CrashGuard.report("contentmod", boom)); // adds game content
        assertTrue(CrashGuard.report("hudlib", boom));
        // A second report for the same mod is still swallowed but queued once, as the drains below
        // show.
        assertTrue(CrashGuard.report("hudlib", boom));
        List<String> handed = new ArrayList<>();
        // drain hands each queued mod with the exception's text. The second drain gets nothing for
        // hudlib because the first emptied the queue.
        CrashGuard.drain((mod, reason) -> {
            handed.add(mod + " " + reason);
            return null;
        });
        CrashGuard.drain((mod, reason) -> {
            handed.add(mod);
            return null;
        });
        assertEquals(List.of("hudlib java.lang.RuntimeException: boom"),
                handed.stream().filter(h -> h.startsWith("hudlib")).toList());
    }

    @Test
    void switchGuardDeclinesOutsideItsWindow() {
        // The switch opens the guard's rescue window. After WINDOW ticks the window is closed, so
        // a late failure is declined and java stays off.
        assertTrue(LiveSwitcher.switchLive(List.of("java"), true, SwitchSource.USER).ok());
        Game.run("tick " + SwitchGuard.WINDOW);
        assertFalse(SwitchGuard.tryRescue(new RuntimeException("late")));
        assertTrue(LiveState.isOff("java"));
        // java is switched back on with source RESCUE so no state from this test carries over.
        assertTrue(LiveSwitcher.switchLive(List.of("java"), false, SwitchSource.RESCUE).ok());
    }

    @Test
    void aTickFailingRightAfterALiveSwitchIsUndone() throws IOException {
        AtomicBoolean fail = new AtomicBoolean(true);
        // The listener throws on the first tick only, because getAndSet clears the flag. It stays
        // registered but is harmless afterwards.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (fail.getAndSet(false)) {
                throw new IllegalStateException("boom");
            }
        });
        // "java" is a built-in nobody gates, so the rescue's memory harms no other test.
        assertTrue(LiveSwitcher.switchLive(List.of("java"), true, SwitchSource.USER).ok());
        // The failing tick falls inside the window, so the guard rescues: no crash, a toast, java
        // back on, and the failure remembered for java.
        String out = Game.run("tick 2");
        assertFalse(out.contains("[crash]"), out);
        assertTrue(out.contains("[toast]"), out);
        assertFalse(LiveState.isOff("java"));
        assertEquals("java.lang.IllegalStateException: boom", SwitchGuard.failureOf("java"));
        // The remembered failure now heads java's live verdict.
        assertTrue(LiveSwitcher.verdict("java", true).get(0).startsWith("switching it live made the game fail: "));
        // The chat line links the report, which holds the error.
        Path report = Minecraft.getInstance().getChatListener().recent().stream()
                .flatMap(c -> c.getVisualOrderText().styles().stream())
                .map(Style::getClickEvent).filter(e -> e instanceof ClickEvent.OpenFile)
                .map(e -> ((ClickEvent.OpenFile) e).path()).reduce((a, b) -> b).orElseThrow();
        assertTrue(read(report).contains("Switched off: java"));
        assertTrue(read(report).contains("IllegalStateException: boom"));
        // Once the rescue has happened, a further failure is declined.
        assertFalse(SwitchGuard.tryRescue(new RuntimeException("again")));
    }

    /**
     * A read failure gives an empty string, so the contains assertions fail instead of the test
     * throwing.
     */
    private static String read(Path p) {
        try {
            return Files.readString(p);
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    void aModSwitchedOffLiveIsOffAgainAtTheNextStart() throws ReflectiveOperationException {
        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), true).ok());
        // The next start: hudmod loads on, and the guard has only its file to go by.
        assertTrue(LiveSwitcher.switchLive(List.of("hudmod"), false, SwitchSource.START_OFF).ok());
        // Clearing the private static remembered field by reflection makes load read the file
        // again, as a fresh start would.
        Field remembered = StartOffGuard.class.getDeclaredField("remembered");
        remembered.setAccessible(true);
        remembered.set(null, null);
        StartOffGuard.load();
        assertEquals(State.OFF_LIVE, LanvoZo.service().state("hudmod"));
        // hasPing checks for hudmod's key mapping, which is still registered even though the state
        // is OFF_LIVE.
        assertTrue(LiveSwitchJobTest.hasPing(), "only marked off until the restore");

        // restoreStartOff completes the off switch and removes the key. Switching hudmod on
        // afterwards brings the key back and leaves the mod on for other tests.
        assertEquals(List.of(), LanvoZo.service().restoreStartOff().failed());
        assertFalse(LiveSwitchJobTest.hasPing());
        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), false).ok());
        assertTrue(LiveSwitchJobTest.hasPing());
    }
}
