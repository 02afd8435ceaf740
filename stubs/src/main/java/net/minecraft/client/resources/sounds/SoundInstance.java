/* Stand-in for Minecraft's SoundInstance: a sound to play. Not the real class. */
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public interface SoundInstance {

    SoundEvent sound();
}
