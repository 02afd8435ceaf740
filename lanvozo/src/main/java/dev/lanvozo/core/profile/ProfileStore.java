/*
 * Named on/off sets of mods, kept in config/lanvozo-profiles.json as {"name": {"modid": true}}.
 * The file is read once on construction (missing = no profiles) and written on every change.
 */
package dev.lanvozo.core.profile;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import dev.lanvozo.LanvoZo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public final class ProfileStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final int MAX_NAME = 32;

    /** A saved set: mod id -> on. */
    public record Profile(String name, Map<String, Boolean> states) {
        public Profile {
            states = Collections.unmodifiableMap(new TreeMap<>(states));
        }

        public int onCount() {
            return (int) states.values().stream().filter(b -> b).count();
        }

        public int offCount() {
            return states.size() - onCount();
        }
    }

    private final Path file;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();

    public ProfileStore(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            Map<String, Map<String, Boolean>> read = GSON.fromJson(Files.readString(file),
                    new TypeToken<Map<String, Map<String, Boolean>>>() { }.getType());
            if (read != null) read.forEach((name, states) -> profiles.put(name, new Profile(name, states)));
        } catch (IOException | RuntimeException e) {
            LanvoZo.LOGGER.warn("Could not read {}", file, e);
        }
    }

    /** The trimmed name, or empty when it is blank, over 32 chars or holds control characters. */
    public static Optional<String> cleanName(String raw) {
        if (raw == null) return Optional.empty();
        String name = raw.trim();
        if (name.isEmpty() || name.length() > MAX_NAME || name.chars().anyMatch(Character::isISOControl)) {
            return Optional.empty();
        }
        return Optional.of(name);
    }

    /** All profiles, by name ignoring case. */
    public synchronized List<Profile> list() {
        List<Profile> out = new ArrayList<>(profiles.values());
        out.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name(), b.name()));
        return out;
    }

    public synchronized Optional<Profile> get(String name) {
        return Optional.ofNullable(profiles.get(name));
    }

    /** Adds or replaces the profile and saves. */
    public synchronized void put(Profile profile) {
        profiles.put(profile.name(), profile);
        save();
    }

    /** False when there is no such profile or the file could not be written (it is kept then). */
    public synchronized boolean remove(String name) {
        Profile old = profiles.remove(name);
        if (old == null) return false;
        if (save()) return true;
        profiles.put(name, old);
        return false;
    }

    private boolean save() {
        Map<String, Map<String, Boolean>> out = new TreeMap<>();
        profiles.values().forEach(p -> out.put(p.name(), p.states()));
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, GSON.toJson(out));
            return true;
        } catch (IOException e) {
            LanvoZo.LOGGER.warn("Could not write {}", file, e);
            return false;
        }
    }
}
