// Part of the stand-in for the game.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.BuiltInExceptionProvider;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

/** The game's wording of the command parser's errors, as translations with their English text. */
public class BrigadierExceptions implements BuiltInExceptionProvider {
    /**
     * The game's provider gives only the translation key with its arguments. This stub adds the
     * English text as a fallback to each message, so an error still reads in English where no
     * loaded language has the key.
     */
    private static Dynamic2CommandExceptionType range(String key, String english) {
        return new Dynamic2CommandExceptionType((found, limit) -> Component.translatableWithFallback(key, english, limit, found));
    }

    private static final Dynamic2CommandExceptionType DOUBLE_TOO_SMALL = range("argument.double.low", "Double must not be less than %s, found %s");
    private static final Dynamic2CommandExceptionType DOUBLE_TOO_BIG = range("argument.double.big", "Double must not be more than %s, found %s");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_SMALL = range("argument.float.low", "Float must not be less than %s, found %s");
    private static final Dynamic2CommandExceptionType FLOAT_TOO_BIG = range("argument.float.big", "Float must not be more than %s, found %s");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_SMALL = range("argument.integer.low", "Integer must not be less than %s, found %s");
    private static final Dynamic2CommandExceptionType INTEGER_TOO_BIG = range("argument.integer.big", "Integer must not be more than %s, found %s");
    private static final Dynamic2CommandExceptionType LONG_TOO_SMALL = range("argument.long.low", "Long must not be less than %s, found %s");
    private static final Dynamic2CommandExceptionType LONG_TOO_BIG = range("argument.long.big", "Long must not be more than %s, found %s");
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("argument.literal.incorrect", "Expected literal %s", v));
    private static final DynamicCommandExceptionType READER_INVALID_ESCAPE = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("parsing.quote.escape", "Invalid escape sequence '\\%s' in quoted string", v));
    private static final DynamicCommandExceptionType READER_INVALID_BOOL = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("parsing.bool.invalid", "Invalid boolean, expected 'true' or 'false' but found '%s'", v));
    private static final DynamicCommandExceptionType READER_INVALID_INT = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("parsing.int.invalid", "Invalid integer '%s'", v));
    private static final DynamicCommandExceptionType READER_INVALID_LONG = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("parsing.long.invalid", "Invalid long '%s'", v));
    private static final DynamicCommandExceptionType READER_INVALID_DOUBLE = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("parsing.double.invalid", "Invalid double '%s'", v));
    private static final DynamicCommandExceptionType READER_INVALID_FLOAT = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("parsing.float.invalid", "Invalid float '%s'", v));
    private static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("parsing.expected", "Expected '%s'", v));
    private static final DynamicCommandExceptionType DISPATCHER_PARSE_EXCEPTION = new DynamicCommandExceptionType(v -> Component.translatableWithFallback("command.exception", "Could not parse command: %s", v));
    private static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = new SimpleCommandExceptionType(Component.translatableWithFallback("parsing.quote.expected.start", "Expected quote to start a string"));
    private static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = new SimpleCommandExceptionType(Component.translatableWithFallback("parsing.quote.expected.end", "Unclosed quoted string"));
    private static final SimpleCommandExceptionType READER_EXPECTED_INT = new SimpleCommandExceptionType(Component.translatableWithFallback("parsing.int.expected", "Expected integer"));
    private static final SimpleCommandExceptionType READER_EXPECTED_LONG = new SimpleCommandExceptionType(Component.translatableWithFallback("parsing.long.expected", "Expected long"));
    private static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = new SimpleCommandExceptionType(Component.translatableWithFallback("parsing.double.expected", "Expected double"));
    private static final SimpleCommandExceptionType READER_EXPECTED_FLOAT = new SimpleCommandExceptionType(Component.translatableWithFallback("parsing.float.expected", "Expected float"));
    private static final SimpleCommandExceptionType READER_EXPECTED_BOOL = new SimpleCommandExceptionType(Component.translatableWithFallback("parsing.bool.expected", "Expected boolean"));
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = new SimpleCommandExceptionType(Component.translatableWithFallback("command.unknown.command", "Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(Component.translatableWithFallback("command.unknown.argument", "Incorrect argument for command"));
    private static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR = new SimpleCommandExceptionType(Component.translatableWithFallback("command.expected.separator", "Expected whitespace to end one argument, but found trailing data"));

    @Override public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_TOO_SMALL; }
    @Override public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_TOO_BIG; }
    @Override public Dynamic2CommandExceptionType floatTooLow() { return FLOAT_TOO_SMALL; }
    @Override public Dynamic2CommandExceptionType floatTooHigh() { return FLOAT_TOO_BIG; }
    @Override public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_SMALL; }
    @Override public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_BIG; }
    @Override public Dynamic2CommandExceptionType longTooLow() { return LONG_TOO_SMALL; }
    @Override public Dynamic2CommandExceptionType longTooHigh() { return LONG_TOO_BIG; }
    @Override public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
    @Override public DynamicCommandExceptionType readerInvalidEscape() { return READER_INVALID_ESCAPE; }
    @Override public DynamicCommandExceptionType readerInvalidBool() { return READER_INVALID_BOOL; }
    @Override public DynamicCommandExceptionType readerInvalidInt() { return READER_INVALID_INT; }
    @Override public DynamicCommandExceptionType readerInvalidLong() { return READER_INVALID_LONG; }
    @Override public DynamicCommandExceptionType readerInvalidDouble() { return READER_INVALID_DOUBLE; }
    @Override public DynamicCommandExceptionType readerInvalidFloat() { return READER_INVALID_FLOAT; }
    @Override public DynamicCommandExceptionType readerExpectedSymbol() { return READER_EXPECTED_SYMBOL; }
    @Override public DynamicCommandExceptionType dispatcherParseException() { return DISPATCHER_PARSE_EXCEPTION; }
    @Override public SimpleCommandExceptionType readerExpectedStartOfQuote() { return READER_EXPECTED_START_OF_QUOTE; }
    @Override public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READER_EXPECTED_END_OF_QUOTE; }
    @Override public SimpleCommandExceptionType readerExpectedInt() { return READER_EXPECTED_INT; }
    @Override public SimpleCommandExceptionType readerExpectedLong() { return READER_EXPECTED_LONG; }
    @Override public SimpleCommandExceptionType readerExpectedDouble() { return READER_EXPECTED_DOUBLE; }
    @Override public SimpleCommandExceptionType readerExpectedFloat() { return READER_EXPECTED_FLOAT; }
    @Override public SimpleCommandExceptionType readerExpectedBool() { return READER_EXPECTED_BOOL; }
    @Override public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHER_UNKNOWN_COMMAND; }
    @Override public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHER_UNKNOWN_ARGUMENT; }
    @Override public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR; }
}
