/* Stand-in for Minecraft's ClickEvent: the action of clicking styled text (only opening a file here). Not the real class. */
package net.minecraft.network.chat;

import java.nio.file.Path;

public interface ClickEvent {

    record OpenFile(Path path) implements ClickEvent {
    }
}
