// Part of the stand-in for the game.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.Message;

public class Dynamic3CommandExceptionType implements CommandExceptionType {
    @FunctionalInterface
    public interface Function {
        Message apply(Object a, Object b, Object c);
    }

    private final Function function;

    public Dynamic3CommandExceptionType(Function function) { this.function = function; }

    public CommandSyntaxException create(Object a, Object b, Object c) { return new CommandSyntaxException(this, function.apply(a, b, c)); }
    public CommandSyntaxException createWithContext(ImmutableStringReader reader, Object a, Object b, Object c) { return new CommandSyntaxException(this, function.apply(a, b, c), reader.getString(), reader.getCursor()); }
}
