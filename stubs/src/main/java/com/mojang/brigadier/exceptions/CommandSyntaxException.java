/* Stand-in for brigadier's CommandSyntaxException: a command line that does not parse. Not the real class. */
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
