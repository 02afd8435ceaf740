/*
 * Opens a web address in the system browser through java.awt.Desktop. Returns false where that
 * cannot work (headless, no browse action, not http/https, any failure); the caller then copies
 * the address to the clipboard instead. Never throws.
 */
package dev.lanvozo.core.modrinth;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

public final class OpenUrl {
    private OpenUrl() { }

    public static boolean open(String url) {
        try {
            URI uri = URI.create(url);
            // only web links, so a link from a project page never starts a local program
            if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) return false;
            if (GraphicsEnvironment.isHeadless() || !Desktop.isDesktopSupported()
                    || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) return false;
            Desktop.getDesktop().browse(uri);
            return true;
        } catch (Exception | LinkageError e) {
            return false;
        }
    }
}
