/*
 * Example mod "hudmod" for the stand-in game (mixin-free): an END_CLIENT_TICK listener counting ticks,
 * a HUD line drawing the count through hudlib, and key J (key.hudmod.ping) saying "[hudmod] ping".
 */
package standin.mods.hudmod;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import standin.mods.hudlib.HudLib;

public final class HudMod implements ClientModInitializer {
    public static int ticks;
    /** Flipped by the settings screen (HudModMenu). */
    static boolean showTicks = true;

    @Override
    public void onInitializeClient() {
        KeyMapping ping = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.hudmod.ping", InputConstants.KEY_J,
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath("hudmod", "main"))));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            while (ping.consumeClick()) {
                client.getChatListener().handleSystemMessage(Component.literal("[hudmod] ping"), false);
            }
        });
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("hudmod", "ticks"), (graphics, delta) -> {
            if (showTicks) {
                HudLib.line(graphics, 0, "hudmod ticks: " + ticks);
            }
        });
    }
}
