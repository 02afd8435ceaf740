/*
 * ProfileStore rules: what cleanName accepts, and that put/list/remove reach the file.
 */
package dev.lanvozo.core.profile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class ProfileStoreTest {
    @Test
    void cleanNameTrimsAndRefuses() {
        // Surrounding spaces are trimmed, while inner spaces stay.
        assertEquals(Optional.of("Lean set"), ProfileStore.cleanName("  Lean set "));
        // Exactly 32 characters are accepted and 33 are refused, so the limit is 32 inclusive.
        assertEquals(Optional.of("x".repeat(32)), ProfileStore.cleanName("x".repeat(32)));
        assertTrue(ProfileStore.cleanName("   ").isEmpty());
        assertTrue(ProfileStore.cleanName("x".repeat(33)).isEmpty());
        // A tab inside the name is refused.
        assertTrue(ProfileStore.cleanName("a\tb").isEmpty());
    }

    @Test
    void roundTripThroughTheFile(@TempDir Path dir) {
        Path file = dir.resolve("config/lanvozo-profiles.json");
        ProfileStore store = new ProfileStore(file);
        // A store whose file and config folder do not exist yet lists nothing.
        assertTrue(store.list().isEmpty());
        store.put(new ProfileStore.Profile("zeta", Map.of("a", true)));
        store.put(new ProfileStore.Profile("Alpha", Map.of("a", true, "b", false, "c", false)));
        // Removing an unknown name returns false.
        assertFalse(store.remove("missing"));

        ProfileStore again = new ProfileStore(file);
        // A fresh store on the same file sees both puts, sorted by name.
        assertEquals(List.of("Alpha", "zeta"), again.list().stream().map(ProfileStore.Profile::name).toList());
        assertTrue(again.remove("zeta"));
        // The removal reached the file: a third store that reads it sees only Alpha.
        assertEquals(List.of("Alpha"), new ProfileStore(file).list().stream().map(ProfileStore.Profile::name).toList());
    }
}
