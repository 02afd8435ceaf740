/* Stand-in for Minecraft's Gui (26.2+ holder of screen, toasts and chat). Empty: this stand-in has the 26.1 shape. Not the real class. */
package net.minecraft.client.gui;

public class Gui {
}
