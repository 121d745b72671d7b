// Stand-in for brigadier's StringArgumentType (com.mojang.brigadier.arguments): one unquoted word.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Only the single-word kind exists here, and parse gets a String, where brigadier's reads a
 * StringReader.
 */
public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** A word holds only 0-9, A-Z, a-z, '_', '-', '.' and '+'. */
    @Override
    public String parse(String token) throws CommandSyntaxException {
        for (int i = 0; i < token.length(); i++) {
            if (!isWordChar(token.charAt(i))) {
                throw new CommandSyntaxException(
                        "Expected whitespace to end one argument, but found trailing data");
            }
        }
        return token;
    }

    private static boolean isWordChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }
}
