/* Jobs through the Modrinth screen and the in-process Modrinth stand-in: installing a mod with a required
 * dependency loads both live; the Updates tab lists the old clockmod in the test game's mods folder (found
 * by its jar's hash) and its Update button stages 1.1.0 to replace it at exit; a later result page that fails
 * shows its error in the list's paging row. (The test class path already holds the stand-in's classes, so the
 * library-first order is checked by ModrinthClientTest's fetch order.) */
package dev.lanvozo.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import dev.lanvozo.LanvoZo;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.game.Game;
import standin.modrinth.Server;

class ModrinthInstallJobTest {
    @BeforeAll
    static void bootAndServe() throws Exception {
        Game.boot();
        System.setProperty("lanvozo.modrinth.api", "http://127.0.0.1:" + Server.start(0) + "/v2");
    }

    @Test
    void installLoadsTheModAndItsDependencyLive() throws Exception {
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

    @Test
    void updateStagesTheNewJarForTheNextStart() throws Exception {
        Path staged = LanvoZo.fallback().modsDir().resolveSibling(".lanvozo/staged/clockmod-1.1.0.jar.staged");
        ModrinthScreen screen = new ModrinthScreen(null);
        Minecraft.getInstance().setScreen(screen);
        try {
            screen.showUpdates();
            waitFor(() -> !"loading".equals(screen.updatesStatus()));
            assertEquals("ok:1", screen.updatesStatus());
            Game.run("click 600 70");  // the first row's Update button (right end of the row under the tabs)
            waitFor(() -> screen.toastText() != null);
            assertEquals("⟳ Clock Mod updates to 1.1.0 at the next start", screen.toastText());
            assertTrue(Files.isRegularFile(staged));
            assertTrue(LanvoZo.fallback().hasPendingMoves());
        } finally {
            Files.deleteIfExists(staged);  // the exit hook then keeps the old jar
            Minecraft.getInstance().setScreen(null);
        }
    }

    @Test
    void aFailedLaterPageShowsItsErrorInTheFooterRow() throws Exception {
        String api = System.getProperty("lanvozo.modrinth.api");
        ModrinthScreen screen = new ModrinthScreen(null);
        Minecraft.getInstance().setScreen(screen);
        try {
            waitFor(() -> screen.hitCount() > 0);  // the first page of the blank search, with more to come
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            System.setProperty("lanvozo.modrinth.api", "http://127.0.0.1:" + closedPort + "/v2");
            Game.run("scroll 320 200 -30");  // near the end of the loaded rows, so the next page is asked for
            waitFor(() -> screen.error() != null);
            List<String> centred = new ArrayList<>();
            screen.extractRenderState(new GuiGraphicsExtractor(new BufferedImage(1280, 720, BufferedImage.TYPE_INT_ARGB)) {
                @Override
                public void drawCenteredString(Font font, Component text, int cx, int y, int argb) {
                    centred.add(text.getString());
                }
            }, 0, 0, 0);
            assertTrue(centred.contains("Search failed: " + screen.error()), centred.toString());
        } finally {
            System.setProperty("lanvozo.modrinth.api", api);
            Minecraft.getInstance().setScreen(null);
        }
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
