/* Example mod "dropmod" for the stand-in game (not installed at start; dropped in live): key K says hello in chat. */
package standin.mods.dropmod;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class DropMod implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        KeyMapping hello = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.dropmod.hello", InputConstants.KEY_K,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("dropmod", "main"))));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (hello.consumeClick()) {
                client.getChatListener().handleSystemMessage(Component.literal("[dropmod] hello"), false);
            }
        });
    }
}
