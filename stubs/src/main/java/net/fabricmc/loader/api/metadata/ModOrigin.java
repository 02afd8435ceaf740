/* Stand-in for Fabric Loader's ModOrigin: where a mod was found. Not the real class. */
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    /** PATH: the jar or class path folder; NESTED: the extracted jar; UNKNOWN: empty */
    List<Path> getPaths();

    /** NESTED only, else null */
    String getParentModId();

    enum Kind { PATH, NESTED, UNKNOWN }
}
