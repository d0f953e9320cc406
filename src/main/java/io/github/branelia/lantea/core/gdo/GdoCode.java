package io.github.branelia.lantea.core.gdo;

/** The rules of a GDO (Gate Destination Override) code: 4 to 8 digits, 0 to 9. */
public final class GdoCode {

    /** The fewest digits of a code. */
    public static final int MIN_DIGITS = 4;

    /** The most digits of a code; typing stops here. */
    public static final int MAX_DIGITS = 8;

    private GdoCode() {
    }

    /** Whether {@code code} is 4 to 8 digits and nothing else; {@code null} is not. */
    public static boolean valid(String code) {
        if (code == null || code.length() < MIN_DIGITS || code.length() > MAX_DIGITS) {
            return false;
        }
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * What a keypad makes of {@code raw}: its digits in order, every other character dropped, and
     * at most the first eight kept, so a ninth key press changes nothing. The result may still be
     * too short to be {@linkplain #valid valid}.
     */
    public static String typed(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder(MAX_DIGITS);
        for (int i = 0; i < raw.length() && digits.length() < MAX_DIGITS; i++) {
            char c = raw.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        return digits.toString();
    }
}
