/* Stand-in for Minecraft's SoundInstance: a sound to play. Not the real class. */
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
