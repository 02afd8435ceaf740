/*
 * Profiles through the booted stand-in game: the /lanvozo profile commands, applying with counts,
 * and a profile that can only take effect at the next start.
 */
package dev.lanvozo.core.profile;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.api.ProfileResult;
import dev.lanvozo.api.SwitchSource;
import dev.lanvozo.core.ModSwitchService.State;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.game.Game;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class ProfilesTest {
    @BeforeAll
    static void boot() {
        // Boots the game once so that LanvoZo, its service and its commands exist for both tests.
        Game.boot();
    }

    @AfterAll
    static void forget() {
        // Other tests see no saved profile (the header chip would name "base" otherwise).
        LanvoZo.profiles().store().remove("base");
        LanvoZo.profiles().store().remove("lean");
    }

    @Test
    void saveListAndApplyByCommand() {
        Profiles profiles = LanvoZo.profiles();
        // The save records each mod's current state; hudmod is on at this point.
        Game.run("chat /lanvozo profile save base");
        assertTrue(profiles.store().get("base").orElseThrow().states().get("hudmod"));
        // Changes hudmod live before the second save, so lean differs from base in hudmod, as the
        // later turnedOff list confirms.
        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), true).ok());
        Game.run("chat /lanvozo profile save lean");
        // The profile just saved becomes the active one.
        assertEquals("lean", profiles.active().orElseThrow());
        String list = Game.run("chat /lanvozo profile list");
        // The list marks the active profile with ▶ and the others with •.
        assertTrue(list.contains("▶ lean") && list.contains("• base"), list);

        // Completing a partial name offers the matching profile.
        assertTrue(Game.run("suggest /lanvozo profile apply l").contains("lean"));
        Game.run("chat /lanvozo profile apply base");
        assertEquals(State.ON, LanvoZo.service().state("hudmod"));
        assertEquals("base", profiles.active().orElseThrow());

        // Going from base to lean turns off hudmod only, and applying lean a second time has
        // nothing to change.
        ProfileResult lean = profiles.apply("lean", SwitchSource.USER).orElseThrow();
        assertTrue(lean.ok(), lean.errors().toString());
        assertEquals(List.of("hudmod"), lean.turnedOff());
        assertTrue(profiles.apply("lean", SwitchSource.USER).orElseThrow().nothingToDo());
        // Restores base so that hudmod is on again for the tests that follow.
        profiles.apply("base", SwitchSource.USER);

        // An unknown profile name gives an empty Optional, not a failed result.
        assertTrue(profiles.apply("no such", SwitchSource.USER).isEmpty());
        // 33 characters is over the name limit, so this command saves nothing.
        Game.run("chat /lanvozo profile save " + "x".repeat(33));
        assertTrue(profiles.store().get("x".repeat(33)).isEmpty());
        // A map that names a mod that does not exist gives a result that is not ok.
        assertFalse(profiles.apply(Map.of("ghostmod", true), SwitchSource.USER).ok());
    }

    @Test
    void applyNeedingARestartRenamesTheJar() throws IOException {
        // A disabled jar with a mixin config cannot be loaded live: turning it on renames it.
        Path mods = LanvoZo.fallback().modsDir();
        // Written as .jar.disabled, so the mod is off and not loaded.
        Path off = mods.resolve("profmix.jar.disabled");
        Path on = mods.resolve("profmix.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(off))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"profmix\",\"version\":\"1.0.0\","
                    + "\"mixins\":[\"profmix.mixins.json\"]}").getBytes(StandardCharsets.UTF_8));
        }
        try {
            // Rescans the mods folder so the fallback knows the new jar before the profile names
            // it.
            LanvoZo.fallback().refresh();
            ProfileResult r = LanvoZo.profiles().apply(Map.of("profmix", true), SwitchSource.USER);
            assertTrue(r.ok(), r.errors().toString());
            // The mod cannot come on live, so the result asks for a restart and the jar takes the
            // .jar name that loads it at the next start.
            assertTrue(r.needsRestart());
            assertEquals(List.of("profmix"), r.turnedOn());
            assertTrue(Files.exists(on) && !Files.exists(off));
        } finally {
            // Removes both names and rescans so that no later test sees profmix.
            Files.deleteIfExists(on);
            Files.deleteIfExists(off);
            LanvoZo.fallback().refresh();
        }
    }
}
