// Stand-in for brigadier's CommandSyntaxException (com.mojang.brigadier.exceptions): a command that cannot run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
