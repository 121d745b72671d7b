// Stand-in for brigadier's CommandDispatcher (com.mojang.brigadier): keeps the command tree and runs input.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private static final Pattern TOKEN = Pattern.compile("\\S+");

    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", source -> true, null);

    /** Adds the literal's tree; a root literal registered again merges its children into the first. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        // When the literal merges into an existing one, this returns the node already in the tree,
        // whereas brigadier's register returns the newly built node.
        return (LiteralCommandNode<S>) root.addChild(command.build());
    }

    /**
     * Matches the whitespace-separated words against the tree (at each node literal children first, then
     * argument children; a node whose requirement fails for the source is absent) and runs the command of the
     * node reached by the last word.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<Token> tokens = new ArrayList<>();
        // Input is split only at whitespace, so quoted strings and arguments spanning several
        // words are not supported, unlike brigadier, which reads through a StringReader.
        Matcher matcher = TOKEN.matcher(input);
        while (matcher.find()) {
            tokens.add(new Token(matcher.group(), matcher.end()));
        }
        Failure failure = new Failure();
        Match<S> match = match(root, tokens, 0, source, new HashMap<>(), input, failure);
        if (match == null) {
            throw new CommandSyntaxException(failure.message + "\n" + input.substring(0, failure.position)
                    + "<--[HERE]");
        }
        return match.node.getCommand().run(new CommandContext<>(source, match.arguments));
    }

    private Match<S> match(CommandNode<S> node, List<Token> tokens, int index, S source,
            Map<String, Object> arguments, String input, Failure failure) {
        if (index == tokens.size()) {
            if (node.getCommand() != null) {
                return new Match<>(node, arguments);
            }
            failure.record(input.length(), UNKNOWN);
            return null;
        }
        Token token = tokens.get(index);
        String message = UNKNOWN;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            Map<String, Object> childArguments = arguments;
            if (child instanceof ArgumentCommandNode<S, ?> argument) {
                try {
                    childArguments = new HashMap<>(arguments);
                    childArguments.put(child.getName(), argument.getType().parse(token.text));
                } catch (CommandSyntaxException e) {
                    message = e.getMessage();
                    continue;
                }
            } else if (!child.getName().equals(token.text)) {
                continue;
            }
            Match<S> match = match(child, tokens, index + 1, source, childArguments, input, failure);
            if (match != null) {
                return match;
            }
        }
        failure.record(token.end, message);
        return null;
    }

    private record Token(String text, int end) {
    }

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    /** The failure found furthest into the input. */
    private static final class Failure {
        private int position = -1;
        private String message = UNKNOWN;

        void record(int at, String text) {
            if (at > position) {
                position = at;
                message = text;
            }
        }
    }
}
