/*
 * ModrinthClient against the Modrinth stand-in started in-process: search parsing and paging, details
 * with dependency titles, fetch with a missing (and an installed) dependency, updates by jar hash, and
 * the messages for a busy, an unreachable and a 404 answer.
 */
package dev.lanvozo.core.modrinth;

import com.sun.net.httpserver.HttpServer;
import dev.lanvozo.core.modrinth.ModrinthClient.Download;
import dev.lanvozo.core.modrinth.ModrinthClient.Hit;
import dev.lanvozo.core.modrinth.ModrinthClient.SearchPage;
import dev.lanvozo.core.modrinth.ModrinthClient.Sort;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.modrinth.Server;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.*;

class ModrinthClientTest {
    @BeforeAll
    static void server() throws Exception {
        // Points the client at an in-process server once, before any test runs; Server.start(0)
        // binds a free port and returns it.
        System.setProperty("lanvozo.modrinth.api", "http://127.0.0.1:" + Server.start(0) + "/v2");
    }

    @Test
    void searchPagesThroughTheCompatibleMods() {
        // Two pages of 20 with an empty query and no category, at offsets 0 and 20.
        SearchPage first = ModrinthClient.search("", Sort.DOWNLOADS, "", 0, 20).join();
        SearchPage second = ModrinthClient.search("", Sort.DOWNLOADS, "", 20, 20).join();
        assertEquals(20, first.hits().size());
        // total_hits counts every match, so a full first page plus the second page accounts for
        // all of them.
        assertEquals(20 + second.hits().size(), first.total());
        List<Hit> all = new ArrayList<>(first.hits());
        all.addAll(second.hits());
        // DOWNLOADS order puts the most downloaded project first.
        assertTrue(all.get(0).downloads() >= all.get(1).downloads());
        // The server returns every project when no versions facet is sent, so this exclusion
        // depends on the client filtering by game version.
        assertTrue(all.stream().noneMatch(h -> h.slug().equals("old-maps")), "1.20.1-only project left out");

        // An upper-case query still matches because the server lowercases both the query and the
        // fields; "library" narrows the results to that category.
        SearchPage lib = ModrinthClient.search("COMPASS", Sort.RELEVANCE, "library", 0, 20).join();
        assertEquals(1, lib.total());
        Hit h = lib.hits().get(0);
        assertEquals("CmpsLib1 compasslib Compass Lib lanvo-examples", h.projectId() + " " + h.slug() + " " + h.title() + " " + h.author());
        // The server appends the project's loaders, such as fabric, to each hit's categories, so
        // the client has to drop them.
        assertEquals(List.of("library", "utility"), h.categories(), "loader names are not categories");
        assertFalse(h.iconUrl().isEmpty());
    }

    @Test
    void detailsNameTheRequiredDependency() {
        // The server finds projects by slug as well as by id.
        ModrinthClient.Details d = ModrinthClient.details("compassplus").join();
        assertEquals("Compass Plus", d.project().title());
        assertEquals("Example License", d.project().license());
        assertEquals("1.0.0", d.version().number());
        assertEquals("compassplus-1.0.0.jar", d.version().fileName());
        assertEquals("CmpsLib1", d.version().required().get(0).projectId());
        // dependencyTitles maps each required project id to that project's title.
        assertEquals("Compass Lib", d.dependencyTitles().get("CmpsLib1"));
        assertEquals(List.of("Issues", "Source", "Wiki", "Discord", "Ko-fi"), d.project().links().stream().map(ModrinthClient.Link::name).toList());
    }

    @Test
    void fetchDownloadsTheMissingDependencyOnly(@TempDir Path tmp) {
        // With nothing installed, the required library is fetched as well and is listed before the
        // mod that needs it.
        ModrinthClient.Fetched both = ModrinthClient.fetch("CmpsPls1", tmp.resolve("a"), Set.of()).join();
        assertEquals(List.of("CmpsLib1", "CmpsPls1"), both.files().stream().map(Download::projectId).toList());
        assertTrue(both.files().stream().allMatch(f -> Files.isRegularFile(f.file())));
        // With CmpsLib1 already installed, only the mod's own jar is written, under its served
        // file name.
        ModrinthClient.Fetched one = ModrinthClient.fetch("CmpsPls1", tmp.resolve("b"), Set.of("CmpsLib1")).join();
        assertEquals(List.of(tmp.resolve("b/compassplus-1.0.0.jar")), one.files().stream().map(Download::file).toList());
        assertTrue(one.errors().isEmpty());
    }

    @Test
    void updatesFindTheNewerVersionByHash(@TempDir Path tmp) {
        // This overload also names a version id, which pins the older 1.0.0 release so that a
        // newer one exists.
        Path old = ModrinthClient.fetch("ClockMd1", "Clk10000", tmp, Set.of()).join().files().get(0).file();
        // The jar is matched to its project by the hash of its bytes, not by its name.
        assertEquals(Map.of("ClockMd1", old), ModrinthClient.installedProjects(List.of(old)).join());
        // For the old jar's hash, the server's update lookup answers with the newest fitting
        // version, Clk11000.
        List<ModrinthClient.Update> updates = ModrinthClient.updates(List.of(old)).join();
        assertEquals(1, updates.size());
        ModrinthClient.Update u = updates.get(0);
        assertEquals("Clock Mod 1.0.0 -> 1.1.0 (Clk11000)", u.title() + " " + u.oldVersion() + " -> " + u.newVersion() + " (" + u.newVersionId() + ")");
        assertEquals(old, u.oldJar());
    }

    @Test
    void failuresBecomeReadableMessages() throws Exception {
        // A throwaway local server that answers 429 with no body (length -1) on every path.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            ex.sendResponseHeaders(429, -1);
            ex.close();
        });
        busy.start();
        try {
            assertTrue(failure(ModrinthClient.bytes("http://127.0.0.1:" + busy.getAddress().getPort() + "/x")).startsWith("Modrinth is busy"));
        } finally {
            busy.stop(0);
        }
        // The port is bound and then released at once, so nothing is listening when the client
        // connects.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertTrue(failure(ModrinthClient.bytes("http://127.0.0.1:" + closedPort + "/x")).startsWith("Cannot reach Modrinth"));
        // The server answers 404 for a slug it does not know.
        assertEquals("Modrinth answered 404", failure(ModrinthClient.details("no-such-project")));
    }

    /** The future's failure as the screen shows it (through a dependent stage, so wrapped). */
    private static String failure(CompletableFuture<?> f) {
        return ModrinthClient.rootMessage(assertThrows(CompletionException.class, f::join));
    }
}
