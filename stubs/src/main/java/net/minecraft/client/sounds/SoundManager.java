/* Stand-in for Minecraft's SoundManager: there is no audio device here, so playing does nothing. Not the real class. */
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {

    public void play(SoundInstance sound) {
    }
}
