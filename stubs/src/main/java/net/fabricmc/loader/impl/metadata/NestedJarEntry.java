/* Stand-in for Fabric Loader's NestedJarEntry: one "jars" entry. Not the real class. */
package net.fabricmc.loader.impl.metadata;

public interface NestedJarEntry {
    String getFile();
}
