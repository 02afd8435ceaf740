/* Stand-in for Minecraft's NarratableEntry: there is no narrator here. Not the real class. */
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
