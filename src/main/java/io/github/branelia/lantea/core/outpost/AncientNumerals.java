package io.github.branelia.lantea.core.outpost;

/**
 * Numbers written in the Ancient digits: the private-use characters U+E100
 * to U+E109 stand for 0 to 9, and U+E10A is the minus sign.
 */
public final class AncientNumerals {

    /** The character for the digit zero; the other digits follow it. */
    public static final char FIRST_DIGIT = '\uE100';

    /** The minus sign a negative number is written with. */
    public static final char MINUS = '\uE10A';

    private AncientNumerals() {
    }

    /** The number in the Ancient numerals. */
    public static String format(long value) {
        StringBuilder written = new StringBuilder();
        if (value < 0) {
            written.append(MINUS);
        }
        String digits = Long.toString(Math.abs(value));
        for (int i = 0; i < digits.length(); i++) {
            // Each decimal digit is shifted by the same offset, so -42 becomes MINUS, FIRST_DIGIT
            // + 4, FIRST_DIGIT + 2.
            written.append((char) (FIRST_DIGIT + (digits.charAt(i) - '0')));
        }
        return written.toString();
    }

    /** The value written with the Ancient numerals. */
    public static long parse(String written) {
        long value = 0;
        boolean negative = false;
        for (int i = 0; i < written.length(); i++) {
            char character = written.charAt(i);
            // A minus counts only as the first character; anywhere else it is FIRST_DIGIT + 10 and
            // fails the range check below.
            if (character == MINUS && i == 0) {
                negative = true;
                continue;
            }
            if (character < FIRST_DIGIT || character > FIRST_DIGIT + 9) {
                throw new IllegalArgumentException("not an Ancient number: " + written);
            }
            // Most significant digit first: FIRST_DIGIT + 1 then FIRST_DIGIT + 2 gives 1 * 10 + 2
            // = 12.
            value = value * 10 + (character - FIRST_DIGIT);
        }
        return negative ? -value : value;
    }
}
