/* Stand-in for Minecraft's KeyboardHandler: only the clipboard, kept in memory and printed. Not the real class. */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
        System.out.println("[clipboard] " + text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
