/* Stand-in for Fabric Loader's Version: only the text form. Not the real class. */
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
