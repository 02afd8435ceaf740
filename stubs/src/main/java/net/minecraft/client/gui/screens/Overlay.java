/* Stand-in for Minecraft's Overlay: the loading overlay shown until the game has started. Not the real class. */
package net.minecraft.client.gui.screens;

public class Overlay {
}
