/*
 * LanvoZo's options, saved as pretty JSON in config/lanvozo.json. Fields missing from the file keep
 * their defaults (Gson builds through the no-argument constructor); an unreadable file gives the
 * defaults and a log line.
 */
package dev.lanvozo.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.lanvozo.LanvoZo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class LanvoZoConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean serverWarning = true;
    public boolean confirmInstall = true;
    public boolean menuButton = true;
    public boolean autoLoadNewMods = true;
    public boolean standbyDisabledMods;
    public boolean lateMixinsIntoLoadedClasses;
    public boolean lateMixinsNewFieldsAndInterfaces;
    public boolean autoAttach = true;

    public static LanvoZoConfig load(Path file) {
        if (!Files.exists(file)) return new LanvoZoConfig();
        try {
            LanvoZoConfig c = GSON.fromJson(Files.readString(file), LanvoZoConfig.class);
            return c == null ? new LanvoZoConfig() : c;
        } catch (IOException | RuntimeException e) {
            LanvoZo.LOGGER.warn("Could not read {} ({}), using the defaults", file, e.toString());
            return new LanvoZoConfig();
        }
    }

    /** True when the file was written. */
    public boolean save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this));
            return true;
        } catch (IOException | RuntimeException e) {
            LanvoZo.LOGGER.warn("Could not save {} ({})", file, e.toString());
            return false;
        }
    }
}
