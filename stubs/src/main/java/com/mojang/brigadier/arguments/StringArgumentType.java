/* Stand-in for brigadier's StringArgumentType: one word, or the rest of the line. Not the real class. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String text = greedy ? reader.readRemaining() : reader.readUnquotedString();
        // Empty text throws here, unlike brigadier, which returns it empty; its word() also stops
        // at more characters.
        if (text.isEmpty()) {
            throw new CommandSyntaxException("Expected a " + (greedy ? "string" : "word") + " at position " + reader.getCursor());
        }
        return text;
    }
}
