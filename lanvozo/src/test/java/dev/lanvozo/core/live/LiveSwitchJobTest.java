/*
 * Jobs through the running stand-in game: switching mods off and on live (with the agent taken over by a copy of
 * LanvoZo under a mod class loader), the crash guard, and dropped jars (one refused).
 */
package dev.lanvozo.core.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.core.AgentBridge;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.game.Game;

/**
 * The tests share one booted game with a joined world, and each switches its mods back on before
 * it ends.
 */
class LiveSwitchJobTest {
    @BeforeAll
    static void joinWorld() {
        Game.boot();
        Game.run("world join");
    }

    private static int ticks(String mainClass) throws ReflectiveOperationException {
        // Reads the public static int field ticks of a mod's main class, which the tests use as a
        // count that only advances while the mod is on.
        return Class.forName(mainClass).getField("ticks").getInt(null);
    }

    /** White text pixels where hudmod's HUD line is drawn (top left). */
    private static int hudPixels() {
        // This counts pure white pixels in the 192 × 18 block from (8,8); the mask drops alpha. A
        // result of 0 means the HUD line is gone.
        BufferedImage frame = Minecraft.getInstance().renderFrame();
        int n = 0;
        for (int x = 8; x < 200; x++) {
            for (int y = 8; y < 26; y++) {
                n += (frame.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    static boolean hasPing() {
        // This is true while the options hold hudmod's key binding.
        return Arrays.stream(Minecraft.getInstance().options.keyMappings).anyMatch(k -> k.getName().equals("key.hudmod.ping"));
    }

    @Test
    void hudmodGoesOffAndComesBackLive() throws Exception {
        assertTrue(hudPixels() > 0);
        // J is hudmod's ping key, and the next tick's output shows the ping.
        Game.run("key J");
        assertTrue(Game.run("tick 1").contains("[hudmod] ping"));

        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), true).ok());
        // ticks is read after the switch off, so three more ticks must leave it unchanged.
        int before = ticks("standin.mods.hudmod.HudMod");
        Game.run("key J");
        assertFalse(Game.run("tick 3").contains("[hudmod] ping"));
        assertEquals(before, ticks("standin.mods.hudmod.HudMod"));
        assertFalse(hasPing());
        assertEquals(0, hudPixels());

        assertTrue(LanvoZo.service().switchLive(Set.of("hudmod"), false).ok());
        Game.run("tick 3");
        // Three ticks after switching back on add exactly three.
        assertEquals(before + 3, ticks("standin.mods.hudmod.HudMod"));
        assertTrue(hasPing());
        assertTrue(hudPixels() > 0);
    }

    @Test
    void mixinModsInjectionStopsAndResumes() throws Exception {
        // mixinmod can only go off live if the agent can redefine classes. problem() supplies the
        // failure message.
        assertTrue(AgentBridge.canRedefine(), AgentBridge.problem());
        assertTrue(LanvoZo.service().switchLive(Set.of("mixinmod"), true).ok());
        int before = ticks("standin.mods.mixinmod.MixinMod");
        Game.run("tick 3");
        assertEquals(before, ticks("standin.mods.mixinmod.MixinMod"));
        assertTrue(LanvoZo.service().switchLive(Set.of("mixinmod"), false).ok());
        Game.run("tick 3");
        assertEquals(before + 3, ticks("standin.mods.mixinmod.MixinMod"));
    }

    @Test
    void aCopyUnderAModClassLoaderTakesTheAgentOfTheSystemCopy() throws Exception {
        String name = AgentBridge.class.getName();
        URL classes = AgentBridge.class.getProtectionDomain().getCodeSource().getLocation();
        // As the real loader does: the mod's class from its own class loader, the rest from the system one.
        try (URLClassLoader modLoader = new URLClassLoader(new URL[] {classes}, ClassLoader.getSystemClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(className)) {
                    Class<?> c = findLoadedClass(className);
                    return c != null ? c : className.startsWith(name) ? findClass(className) : super.loadClass(className, resolve);
                }
            }
        }) {
            Class<?> copy = Class.forName(name, true, modLoader);
            // start(false) on the copy must take over the agent the system copy holds, so
            // canRedefine reports true.
            copy.getMethod("start", boolean.class).invoke(null, false);
            assertEquals(true, copy.getMethod("canRedefine").invoke(null), (String) copy.getMethod("problem").invoke(null));
        }
    }

    @Test
    void aThrowingListenerSwitchesItsModOff() {
        // Arming makes crashmod's listener throw. The guard switches the mod off with a toast
        // instead of a crash.
        Game.run("chat /crashmod arm");
        String out = Game.run("tick 2");
        // The mod is disarmed before being switched back on, so its listener does not throw again.
        Game.run("chat /crashmod disarm");
        assertFalse(out.contains("[crash]"), out);
        assertTrue(out.contains("[toast]") && out.contains("Crash Mod"), out);
        assertTrue(LiveState.isOff("crashmod"));
        assertTrue(LanvoZo.service().switchLive(Set.of("crashmod"), false).ok());
    }

    @Test
    void aDroppedMixinFreeJarLoadsLiveAndOneWithMixinsWaits() throws Exception {
        // The jars come from the stubs build, resolved against the working directory.
        Path extra = Path.of("../stubs/mods/target/extra").toAbsolutePath();
        var report = LanvoZo.service().dropFiles(List.of(extra.resolve("dropmod-1.0.0.jar"),
                extra.resolve("dropmixin-1.0.0.jar")));
        // dropmixin was copied into mods to wait for a restart. It is deleted and the folder
        // rescanned so later tests don't see it.
        Files.delete(LanvoZo.fallback().modsDir().resolve("dropmixin-1.0.0.jar"));
        LanvoZo.fallback().refresh();
        assertEquals(List.of("dropmod"), report.added());
        assertEquals(List.of("dropmixin: uses mixins"), report.restart());
        // K is dropmod's key, and the hello shows the mod loaded live.
        Game.run("key K");
        assertTrue(Game.run("tick 1").contains("[dropmod] hello"));
    }

    @Test
    void aDroppedJarNeedingAModNotLoadedIsRefused() throws Exception {
        // lonelymod depends on ghostlib, which is not loaded, so it is refused with that error and
        // not copied into the mods folder.
        var report = LanvoZo.service().dropFiles(List.of(Path.of("../stubs/mods/target/extra/lonelymod-1.0.0.jar")));
        assertEquals(List.of("lonelymod-1.0.0.jar: needs ghostlib, which is not loaded"), report.errors());
        assertEquals(List.of(), report.added());
        assertFalse(Files.exists(LanvoZo.fallback().modsDir().resolve("lonelymod-1.0.0.jar"))); // not left for the next start
    }
}
