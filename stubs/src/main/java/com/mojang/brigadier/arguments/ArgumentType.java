// Stand-in for brigadier's ArgumentType (com.mojang.brigadier.arguments): parses one argument token.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** The value of one whitespace-free token; throws when the token is not of this type. */
    T parse(String token) throws CommandSyntaxException;
}
