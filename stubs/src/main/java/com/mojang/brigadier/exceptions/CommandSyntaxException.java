// Stand-in for Brigadier's CommandSyntaxException: a command line that can't be parsed or run, with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }

    public CommandSyntaxException(String message, StringReader reader) {
        // Brigadier shows only the last ten characters before the cursor, after "...".
        super(message + " at position " + reader.getCursor() + ": "
                + reader.getString().substring(0, reader.getCursor()) + "<--[HERE]");
    }
}
