/* Stand-in for Minecraft's TextureManager: textures by id; registering over an id closes the old one. Not the real class. */
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byId = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byId.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** null when nothing is registered under the id */
    public AbstractTexture getTexture(Identifier id) {
        return byId.get(id);
    }
}
