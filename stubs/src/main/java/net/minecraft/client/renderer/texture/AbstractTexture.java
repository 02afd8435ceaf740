/* Stand-in for Minecraft's AbstractTexture: something the texture manager holds. Not the real class. */
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {

    /** The pixels blit draws; null when there are none. */
    public abstract BufferedImage pixels();

    @Override
    public void close() {
    }
}
