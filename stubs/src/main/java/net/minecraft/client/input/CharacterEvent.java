/* Stand-in for Minecraft's CharacterEvent: one typed code point. Not the real class. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
