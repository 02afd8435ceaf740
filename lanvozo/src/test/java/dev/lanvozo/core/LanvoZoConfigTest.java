/*
 * The config through LanvoZo: a flipped option is saved to config/lanvozo.json and read back, a
 * broken file reads as the defaults, and a directory where the file should be makes saveConfig
 * report the failure.
 */
package dev.lanvozo.core;

import dev.lanvozo.LanvoZo;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The first test works on the real lanvozo.json in the game's config directory, which saveConfig
 * also writes, so it must leave that file as it found it; the second test reads only from a JUnit
 * temporary directory.
 */
class LanvoZoConfigTest {
    @TempDir
    Path dir;

    @Test
    void savesLoadsAndReportsAFailedSave() throws IOException {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("lanvozo.json");
        LanvoZoConfig config = LanvoZo.config();
        boolean before = config.lateMixinsIntoLoadedClasses;
        try {
            config.lateMixinsIntoLoadedClasses = !before;
            assertTrue(LanvoZo.saveConfig());
            assertEquals(!before, LanvoZoConfig.load(file).lateMixinsIntoLoadedClasses);

            Files.delete(file);
            // A directory with the file's name makes the write fail, and saveConfig reports this
            // by returning false instead of throwing.
            Files.createDirectory(file);
            config.lateMixinsIntoLoadedClasses = before;
            assertFalse(LanvoZo.saveConfig());
        } finally {
            // The directory is removed only if the test got that far; the save after it writes the
            // file again with the original value.
            if (Files.isDirectory(file)) Files.delete(file);
            config.lateMixinsIntoLoadedClasses = before;
            assertTrue(LanvoZo.saveConfig());
        }
    }

    @Test
    void missingOrBrokenFilesGiveTheDefaults() throws IOException {
        Path file = dir.resolve("lanvozo.json");
        assertTrue(LanvoZoConfig.load(file).autoAttach);
        // Keys the object names override the defaults, while keys it leaves out, such as
        // menuButton and confirmInstall, keep their default true.
        Files.writeString(file, "{\"autoAttach\": false, \"standbyDisabledMods\": true}");
        LanvoZoConfig partial = LanvoZoConfig.load(file);
        assertFalse(partial.autoAttach);
        assertTrue(partial.standbyDisabledMods && partial.menuButton && partial.confirmInstall);
        // Unparseable JSON gives the defaults instead of an exception.
        Files.writeString(file, "{ not json");
        assertTrue(LanvoZoConfig.load(file).autoAttach);
    }
}
