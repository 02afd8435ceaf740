/* Job through the Modrinth screen and the in-process Modrinth stand-in: installing a mod with a required
 * dependency loads both live. (The test class path already holds the stand-in's classes, so the library-first
 * order is checked by ModrinthClientTest's fetch order.) */
package dev.lanvozo.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.game.Game;
import standin.modrinth.Server;

class ModrinthInstallJobTest {
    @Test
    void installLoadsTheModAndItsDependencyLive() throws Exception {
        Game.boot();
        System.setProperty("lanvozo.modrinth.api", "http://127.0.0.1:" + Server.start(0) + "/v2");
        ModrinthScreen screen = new ModrinthScreen(null);
        Minecraft.getInstance().setScreen(screen);
        screen.setQuery("compass plus");
        waitFor(() -> screen.hitCount() > 0);
        assertTrue(screen.installSlug("compassplus"));
        waitFor(() -> !"RUNNING".equals(screen.installState("compassplus")));
        assertEquals("LIVE", screen.installState("compassplus"), screen.installNotesText());
        assertTrue(FabricLoader.getInstance().isModLoaded("compasslib"));
        Minecraft.getInstance().setScreen(null);
    }

    /** Ticks (which run the queued game-thread tasks) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Game.run("tick");
        }
        assertTrue(done.getAsBoolean());
    }
}
