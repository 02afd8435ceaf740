/* Stand-in for Minecraft's FormattedText: text that can be measured and wrapped. Not the real class. */
package net.minecraft.network.chat;

public interface FormattedText {

    String getString();
}
