/* Example mod "crashmod" for the stand-in game: after /crashmod arm its tick listener throws (until /crashmod disarm). */
package standin.mods.crashmod;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.network.chat.Component;

public final class CrashMod implements ClientModInitializer {
    private static boolean armed;

    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (armed) {
                throw new RuntimeException("crashmod exploded");
            }
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                literal("crashmod").then(literal("arm").executes(c -> arm(c.getSource(), true)))
                        .then(literal("disarm").executes(c -> arm(c.getSource(), false)))));
    }

    private static int arm(FabricClientCommandSource source, boolean on) {
        armed = on;
        source.sendFeedback(Component.literal(on ? "[crashmod] armed" : "[crashmod] disarmed"));
        return 1;
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }
}
