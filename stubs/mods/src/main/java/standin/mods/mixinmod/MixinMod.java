/* Example mod "mixinmod" for the stand-in game: mixin.MinecraftTickMixin counts ticks; /mixinmod count prints them,
 * /mixinmod arm|disarm makes the injected handler throw or not (a mixin is not guarded: switched on live while armed, the tick fails). */
package standin.mods.mixinmod;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

public final class MixinMod implements ClientModInitializer {
    /** Counted by the mixin (a mixin package cannot hold it). */
    public static int ticks;
    private static boolean armed;

    /** Called by the mixin each tick. */
    public static void tick() {
        if (armed) {
            throw new IllegalStateException("mixinmod exploded");
        }
        ticks++;
    }

    @Override
    public void onInitializeClient() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) -> dispatcher.register(
                LiteralArgumentBuilder.<FabricClientCommandSource>literal("mixinmod")
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("count").executes(c -> {
                            c.getSource().sendFeedback(Component.literal("[mixinmod] ticks: " + ticks));
                            return 1;
                        }))
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("arm").executes(c -> arm(c.getSource(), true)))
                        .then(LiteralArgumentBuilder.<FabricClientCommandSource>literal("disarm").executes(c -> arm(c.getSource(), false)))));
    }

    private static int arm(FabricClientCommandSource source, boolean on) {
        armed = on;
        source.sendFeedback(Component.literal(on ? "[mixinmod] armed" : "[mixinmod] disarmed"));
        return 1;
    }
}
