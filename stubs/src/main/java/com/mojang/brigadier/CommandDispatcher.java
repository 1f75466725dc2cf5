// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees, runs a line through them and lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses the whole line (a leading '/' is skipped) and runs the command of the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Brigadier's own dispatcher does not drop a leading '/', so there the slash would be read
        // as part of the first word.
        StringReader reader = new StringReader(input.startsWith("/") ? input.substring(1) : input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = walk(reader, source, arguments, false);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** The completions offered for the last, partly typed word of the line. */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String line = input.startsWith("/") ? input.substring(1) : input;
        int lastSpace = line.lastIndexOf(' ');
        StringReader reader = new StringReader(line.substring(0, Math.max(lastSpace, 0)));
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        if (lastSpace >= 0) {
            ArgumentBuilder<S, ?> node = walk(reader, source, arguments, true);
            if (node == null) {
                return new Suggestions(List.of());
            }
            children = node.getArguments();
        }
        String remaining = line.substring(lastSpace + 1);
        CommandContext<S> context = new CommandContext<>(source, arguments);
        List<Suggestion> result = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.canUse(source)) {
                continue;
            }
            // Completions are simply concatenated in child order; Brigadier merges them into one
            // sorted list without duplicates.
            result.addAll(child.listSuggestions(context, new SuggestionsBuilder(remaining)).join().list());
        }
        return new Suggestions(result);
    }

    /** Follows the line down the trees, one space-separated part at a time; a node the source may not use is not found. */
    private ArgumentBuilder<S, ?> walk(StringReader reader, S source, Map<String, Object> arguments, boolean lenient)
            throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = null;
        List<ArgumentBuilder<S, ?>> children = roots;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                }
                reader.skip();
            }
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : ordered(children)) {
                if (!child.canUse(source)) {
                    continue;
                }
                int start = reader.getCursor();
                try {
                    Object value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader);
                    }
                    if (child instanceof RequiredArgumentBuilder) {
                        arguments.put(child.getName(), value);
                    }
                    // The first child that parses wins, with no backtracking; Brigadier parses
                    // each candidate branch to its end and keeps the best.
                    next = child;
                    break;
                } catch (CommandSyntaxException e) {
                    reader.setCursor(start);
                    if (error == null) {
                        error = e;
                    }
                }
            }
            if (next == null) {
                if (lenient) {
                    return null;
                }
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command", reader);
            }
            node = next;
            children = node.getArguments();
        }
        return node;
    }

    private List<ArgumentBuilder<S, ?>> ordered(List<ArgumentBuilder<S, ?>> children) {
        List<ArgumentBuilder<S, ?>> result = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) {
            if (child instanceof LiteralArgumentBuilder) {
                result.add(child);
            }
        }
        for (ArgumentBuilder<S, ?> child : children) {
            if (!(child instanceof LiteralArgumentBuilder)) {
                result.add(child);
            }
        }
        return result;
    }
}
