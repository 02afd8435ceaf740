/* Stand-in for Minecraft's MouseButtonEvent: a mouse button at a GUI position. Not the real class. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
