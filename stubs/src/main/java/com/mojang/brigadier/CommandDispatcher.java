/*
 * Stand-in for brigadier's CommandDispatcher: a small working one. A line is matched word by word against
 * the registered trees (literals, then arguments, in the order added); the last matched node's command
 * runs. Completions are offered for the last, partial word. Not the real class.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /** Runs a line (without a slash); CommandSyntaxException for an unknown, wrong or incomplete command. */
    public int execute(String line, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        int pos = 0;
        while (pos < line.length()) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node == null ? roots : node.getArguments()) {
                StringReader reader = new StringReader(line, pos);
                if (child.parse(reader, args)) {
                    next = child;
                    pos = reader.getCursor() + 1;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException(node == null ? "Unknown command: " + line
                        : "Incorrect argument for command: " + line.substring(0, pos) + "<--[HERE]");
            }
            node = next;
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + line);
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /** Completions for the last word of a partial line, matching what is typed of it (case ignored). */
    public List<String> getCompletionSuggestions(String line, S source) {
        Map<String, Object> args = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        int pos = 0;
        descend:
        while (true) {
            for (ArgumentBuilder<S, ?> child : children) {
                StringReader reader = new StringReader(line, pos);
                if (child.parse(reader, args) && reader.getCursor() < line.length()) {
                    children = child.getArguments();
                    pos = reader.getCursor() + 1;
                    continue descend;
                }
            }
            break;
        }
        String typed = line.substring(pos).toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) {
            try {
                child.listSuggestions(new CommandContext<>(source, args), new SuggestionsBuilder(line, pos)).join().getList()
                        .stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(out::add);
            } catch (CommandSyntaxException e) {
                // no completions from this argument
            }
        }
        return out;
    }
}
