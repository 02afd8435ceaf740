/* Stand-in for Minecraft's KeyboardHandler: only the clipboard, printed. Not the real class. */
package net.minecraft.client;

public class KeyboardHandler {
    public void setClipboard(String text) {
        System.out.println("[clipboard] " + text);
    }
}
