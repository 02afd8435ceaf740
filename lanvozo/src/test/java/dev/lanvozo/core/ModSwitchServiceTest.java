/*
 * The switch service in the booted stand-in game: the state of each example mod, a toggle that
 * needs a restart renaming the jar and back, a mod whose dependency is only pending on waiting for
 * the next start, background verdicts kept over a refreshed graph, the files a drop refuses, and a
 * live switch asked for off the game thread.
 */
package dev.lanvozo.core;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.core.ModSwitchService.Mode;
import dev.lanvozo.core.ModSwitchService.State;
import dev.lanvozo.core.ModSwitchService.Toggle;
import dev.lanvozo.core.graph.ModInfo;
import dev.lanvozo.core.graph.SwitchPlanner.Action;
import dev.lanvozo.core.live.SwitchGuard;
import dev.lanvozo.fallback.RestartFallback;
import dev.lanvozo.fallback.RestartFallbackTest;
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

/**
 * The tests share LanvoZo.service() and its RestartFallback over one mods folder, so each test
 * that renames or adds jars undoes this in finally and rescans, leaving the state the next test
 * expects.
 */
class ModSwitchServiceTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @Test
    void states() {
        ModSwitchService service = LanvoZo.service();
        // The rescan comes first so the states reflect the files as they are now.
        LanvoZo.fallback().refresh();
        for (String id : List.of("hudmod", "hudlib", "mixinmod", "contentmod", "crashmod")) {
            assertEquals(State.ON, service.state(id), id);
        }
        // LanvoZo and minecraft are loaded but report LOCKED rather than ON.
        assertEquals(State.LOCKED, service.state("lanvozo"));
        assertEquals(State.LOCKED, service.state("minecraft"));
    }

    @Test
    void restartToggleRenamesTheJarAndBack() throws Exception {
        ModSwitchService service = LanvoZo.service();
        RestartFallback fallback = LanvoZo.fallback();
        fallback.refresh();
        Path jar = fallback.jarOf("contentmod");
        try {
            Toggle off = service.planToggle("contentmod");
            // contentmod's live verdict blocks it for adding game content (see LiveVerdictTest),
            // so the toggle falls back to RESTART mode.
            assertEquals(Mode.RESTART, off.mode());
            List<String> notes = new ArrayList<>();
            // apply returns its errors, empty on success, and puts the outcome for the user into
            // notes.
            assertEquals(List.of(), service.apply(off, notes));
            assertEquals(List.of("contentmod: off at the next start"), notes);
            // A restart toggle renames the jar with a ".disabled" suffix, so the mod stays loaded
            // for now and shows as PENDING_OFF.
            assertTrue(Files.exists(Path.of(jar + ".disabled")));
            assertEquals(State.PENDING_OFF, service.state("contentmod"));
            assertTrue(fallback.hasPendingMoves());

            Toggle back = service.planToggle("contentmod");
            assertEquals(Action.ENABLE, back.plan().action());
            // Toggling the same mod again plans ENABLE in LIVE mode.
            assertEquals(Mode.LIVE, back.mode());  // only the rename is undone
            assertEquals(List.of(), service.apply(back, new ArrayList<>()));
            assertTrue(Files.exists(jar));
            assertEquals(State.ON, service.state("contentmod"));
        } finally {
            // If an assertion failed midway, the rename is undone here, and the rescan lets other
            // tests see contentmod as ON.
            Path disabled = Path.of(jar + ".disabled");
            if (Files.exists(disabled)) Files.move(disabled, jar);
            fallback.refresh();
        }
    }

    @Test
    void aModWhoseDependencyIsPendingOnTurnsOnAtTheNextStart() throws Exception {
        RestartFallback fallback = LanvoZo.fallback();
        // pendlib.jar is present but was not loaded at start, so it shows as PENDING_ON. pendmod
        // starts as a disabled jar whose last argument is a JSON fragment adding a depends entry
        // on pendlib.
        Path lib = RestartFallbackTest.jar(fallback.modsDir().resolve("pendlib.jar"), "pendlib", "");
        Path mod = RestartFallbackTest.jar(fallback.modsDir().resolve("pendmod.jar.disabled"), "pendmod",
                ",\"depends\":{\"pendlib\":\"*\"}");
        try {
            fallback.refresh();
            assertEquals(State.PENDING_ON, LanvoZo.service().state("pendlib"));
            Toggle on = LanvoZo.service().planToggle("pendmod");
            // The dependency is not loaded yet, so pendmod cannot switch on live. The toggle is
            // not refused but waits for a restart.
            assertEquals(Mode.RESTART, on.mode());
            List<String> notes = new ArrayList<>();
            assertEquals(List.of(), LanvoZo.service().apply(on, notes));
            assertEquals(List.of("pendmod: on at the next start"), notes);
            assertEquals(State.PENDING_ON, LanvoZo.service().state("pendmod"));
        } finally {
            Files.deleteIfExists(lib);
            Files.deleteIfExists(mod);
            // Applying the toggle renamed pendmod.jar.disabled to pendmod.jar, so that name is
            // deleted too.
            Files.deleteIfExists(fallback.modsDir().resolve("pendmod.jar"));
            fallback.refresh();
        }
    }

    @Test
    void backgroundVerdictsOutliveARefreshOfTheSameMods() throws InterruptedException {
        RestartFallback fallback = LanvoZo.fallback();
        // A separate service instance, so the verdicts checked below are those its own background
        // check caches.
        ModSwitchService service = new ModSwitchService(fallback);
        // Mods with a lock reason are left out. The test expects a cached verdict for every other
        // mod.
        List<String> switchable = fallback.graph().all().stream().map(ModInfo::id)
                .filter(id -> fallback.planner().lockReason(id) == null).toList();
        // The check is held at its first verdict (which reads the switch guard's memory) while the
        // screen refreshes the graph, as rebuilding its rows does right after starting the check.
        synchronized (SwitchGuard.class) {
            // Holding the SwitchGuard class monitor stalls the LanvoZo-Check thread at its first
            // verdict. The loop polls up to 400 times every 5 ms, about 2 s, until that thread
            // shows BLOCKED.
            service.checkAllInBackground();
            for (int i = 0; i < 400 && Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("LanvoZo-Check") && t.getState() == Thread.State.BLOCKED); i++) {
                Thread.sleep(5);
            }
            // The graph is replaced while the check is stalled, so the verdicts it writes after
            // the monitor is released must still count for the refreshed graph.
            fallback.refresh();
        }
        // This waits up to 100 × 50 ms, about 5 s. The assertion then names every switchable mod
        // still without a verdict.
        for (int i = 0; i < 100 && !switchable.stream().allMatch(id -> service.cachedLiveReasons(id).isPresent()); i++) {
            Thread.sleep(50);
        }
        assertEquals(List.of(), switchable.stream().filter(id -> service.cachedLiveReasons(id).isEmpty()).toList());
    }

    @Test
    void dropRefusalsAndOffThreadSwitch(@TempDir Path dir) throws Exception {
        ModSwitchService service = LanvoZo.service();
        Path txt = Files.writeString(dir.resolve("notes.txt"), "x");
        Path copy = Files.copy(LanvoZo.fallback().jarOf("hudmod"), dir.resolve("hudmod-copy.jar"));
        // A non-jar and a copy of an already loaded mod's jar. Each is refused with one error, in
        // input order.
        ModSwitchService.AddReport r = service.dropFiles(List.of(txt, copy));
        assertEquals(List.of(), r.added());
        assertEquals(List.of("notes.txt: not a jar", "hudmod-copy.jar: hudmod is already loaded"), r.errors());
        // A refused jar is not copied into the mods folder.
        assertFalse(Files.exists(LanvoZo.fallback().modsDir().resolve("hudmod-copy.jar")));

        // switchLive run on a pool thread returns the OFF_THREAD error without switching, so
        // hudmod stays ON.
        var off = CompletableFuture.supplyAsync(() -> service.switchLive(Set.of("hudmod"), true)).get();
        assertEquals(List.of(ModSwitchService.OFF_THREAD), off.errors());
        assertEquals(State.ON, service.state("hudmod"));
    }
}
