/*
 * One mod as the manager lists it: what its metadata says, where it comes from, its own jar (or
 * class-path dir; null for built-ins), whether it is loaded in this game and whether its jar sits
 * in the mods folder, so it can be renamed for the next start. depends holds the DEPENDS ids.
 */
package dev.lanvozo.core.graph;

import java.nio.file.Path;
import java.util.List;

public record ModInfo(String id, String name, String version, String description, boolean library, Source source,
        Path jar, String iconPath, boolean loaded, boolean isMovable, List<String> depends) {

    /** MODS: a jar of its own (mods folder or class path); NESTED: inside another mod's jar;
     *  BUILTIN: the game, Java, the loader, Fabric API. */
    public enum Source { MODS, NESTED, BUILTIN }
}
