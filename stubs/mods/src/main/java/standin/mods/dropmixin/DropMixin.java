/* Example mod "dropmixin" for the stand-in game (not installed at start): mixin.MinecraftTickMixin counts ticks;
 * /dropmixin count prints them. */
package standin.mods.dropmixin;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public final class DropMixin implements ClientModInitializer {
    public static int ticks;

    @Override
    public void onInitializeClient() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                LiteralArgumentBuilder.<FabricClientCommandSource>literal("dropmixin")
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("count").executes(c -> {
                            c.getSource().sendFeedback(Component.literal("[dropmixin] ticks: " + ticks));
                            return 1;
                        }))));
    }
}
