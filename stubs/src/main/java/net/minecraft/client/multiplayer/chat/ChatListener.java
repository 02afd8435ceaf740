/* Stand-in for Minecraft's ChatListener: prints each system message as "[chat] text" and keeps the last lines. Not the real class. */
package net.minecraft.client.multiplayer.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ChatListener {
    private static final int KEPT = 10;
    private final List<Component> lines = new ArrayList<>();

    public synchronized void handleSystemMessage(Component message, boolean overlay) {
        System.out.println("[chat] " + message.getString());
        lines.add(message);
        if (lines.size() > KEPT) {
            lines.remove(0);
        }
    }

    /** The last lines, oldest first, for the chat area of the HUD. */
    public synchronized List<Component> recent() {
        return List.copyOf(lines);
    }
}
