/*
 * Stand-in for Fabric API's ClientCommandInternals: the client command dispatcher, built at start and
 * again on each world join (register); typed lines run through it (execute) and it gives completions
 * (suggest). Answers and errors go to the chat. Not the real class.
 */
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientCommandInternals {
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource() {
        @Override public void sendFeedback(Component message) {
            Minecraft.getInstance().getChatListener().handleSystemMessage(message, false);
        }

        @Override public void sendError(Component message) {
            Minecraft.getInstance().getChatListener().handleSystemMessage(message.copy().withColor(0xFF5555), false);
        }
    };
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandInternals() {
    }

    /** Builds the dispatcher and fires ClientCommandRegistrationCallback.EVENT. */
    public static void register() {
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
    }

    /** Runs a typed command line (without its slash); false, with the error in chat, when it fails. */
    public static boolean execute(String line) {
        try {
            dispatcher.execute(line, SOURCE);
            return true;
        } catch (CommandSyntaxException e) {
            SOURCE.sendError(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            SOURCE.sendError(Component.literal("Command failed: " + e));
        }
        return false;
    }

    /** Completions for the last word of a partial line. */
    public static List<String> suggest(String partialLine) {
        return dispatcher.getCompletionSuggestions(partialLine, SOURCE);
    }
}
