/* Stand-in for Minecraft's Options: only the key mappings, the vanilla ones plus those Fabric's key
 * mapping registry adds (its process step, as Fabric hooks the real constructor). Not the real class.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.impl.client.keymapping.KeyMappingRegistryImpl;

public class Options {
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.KEY_T, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.KEY_E, KeyMapping.Category.INVENTORY);
    public final KeyMapping[] keyMappings;

    public Options() {
        keyMappings = KeyMappingRegistryImpl.process(new KeyMapping[] {keyChat, keyInventory});
        KeyMapping.resetMapping();
    }
}
