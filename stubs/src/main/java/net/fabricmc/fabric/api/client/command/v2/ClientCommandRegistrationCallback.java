/* Stand-in for Fabric API's ClientCommandRegistrationCallback: fired once by ClientCommandInternals.register(). Not the real class. */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.commands.CommandBuildContext;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = EventFactory.createArrayBacked(ClientCommandRegistrationCallback.class,
        listeners -> (dispatcher, context) -> {
            for (ClientCommandRegistrationCallback l : listeners) {
                l.register(dispatcher, context);
            }
        });

    /** registryAccess is null in the stand-in (no registries to read) */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext registryAccess);
}
