/*
 * The switch service in the booted stand-in game: the state of each example mod, a disable that
 * pulls in the dependent, a toggle that needs a restart renaming the jar and back, the files a
 * drop refuses, and a live switch asked for off the game thread.
 */
package dev.lanvozo.core;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.core.ModSwitchService.Mode;
import dev.lanvozo.core.ModSwitchService.State;
import dev.lanvozo.core.ModSwitchService.Toggle;
import dev.lanvozo.core.graph.SwitchPlanner.Action;
import dev.lanvozo.fallback.RestartFallback;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.game.Game;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

class ModSwitchServiceTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @Test
    void statesAndDependents() {
        ModSwitchService service = LanvoZo.service();
        LanvoZo.fallback().refresh();
        for (String id : List.of("hudmod", "hudlib", "mixinmod", "contentmod", "crashmod")) {
            assertEquals(State.ON, service.state(id), id);
        }
        assertEquals(State.LOCKED, service.state("lanvozo"));
        assertEquals(State.LOCKED, service.state("minecraft"));
        assertTrue(LanvoZo.fallback().graph().get("hudlib").library());

        Toggle toggle = service.peekToggle("hudlib");
        assertTrue(toggle.ok(), toggle.problems().toString());
        assertEquals(Action.DISABLE, toggle.plan().action());
        assertEquals(List.of("hudlib", "hudmod"), toggle.plan().units());
    }

    @Test
    void restartToggleRenamesTheJarAndBack() throws Exception {
        ModSwitchService service = LanvoZo.service();
        RestartFallback fallback = LanvoZo.fallback();
        fallback.refresh();
        Path jar = fallback.jarOf("contentmod");
        try {
            Toggle off = service.planToggle("contentmod");
            assertEquals(Mode.RESTART, off.mode());
            List<String> notes = new ArrayList<>();
            assertEquals(List.of(), service.apply(off, notes));
            assertEquals(List.of("contentmod: off at the next start"), notes);
            assertTrue(Files.exists(Path.of(jar + ".disabled")));
            assertEquals(State.PENDING_OFF, service.state("contentmod"));
            assertTrue(fallback.hasPendingMoves());

            Toggle back = service.planToggle("contentmod");
            assertEquals(Action.ENABLE, back.plan().action());
            assertEquals(Mode.LIVE, back.mode());  // only the rename is undone
            assertEquals(List.of(), service.apply(back, new ArrayList<>()));
            assertTrue(Files.exists(jar));
            assertEquals(State.ON, service.state("contentmod"));
        } finally {
            Path disabled = Path.of(jar + ".disabled");
            if (Files.exists(disabled)) Files.move(disabled, jar);
            fallback.refresh();
        }
    }

    @Test
    void dropRefusalsAndOffThreadSwitch(@TempDir Path dir) throws Exception {
        ModSwitchService service = LanvoZo.service();
        Path txt = Files.writeString(dir.resolve("notes.txt"), "x");
        Path copy = Files.copy(LanvoZo.fallback().jarOf("hudmod"), dir.resolve("hudmod-copy.jar"));
        ModSwitchService.AddReport r = service.dropFiles(List.of(txt, copy));
        assertEquals(List.of(), r.added());
        assertEquals(List.of("notes.txt: not a jar", "hudmod-copy.jar: hudmod is already loaded"), r.errors());
        assertFalse(Files.exists(LanvoZo.fallback().modsDir().resolve("hudmod-copy.jar")));

        var off = CompletableFuture.supplyAsync(() -> service.switchLive(Set.of("hudmod"), true)).get();
        assertEquals(List.of(ModSwitchService.OFF_THREAD), off.errors());
        assertEquals(State.ON, service.state("hudmod"));
    }
}
