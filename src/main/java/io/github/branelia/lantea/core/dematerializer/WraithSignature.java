package io.github.branelia.lantea.core.dematerializer;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The signature of a creature taken by the emitter: a short string of marks
 * worked out from the entity's identity and the gate's own key, so the same
 * creature under the same gate always gives the same signature.
 */
public final class WraithSignature {

    /** A signature is this many marks. */
    public static final int LENGTH = 8;

    /** First code point of the marks the signature is spelled with. */
    public static final char FIRST_MARK = 0x80;

    /** How many distinct marks there are; each one carries five bits. */
    public static final int MARKS = 32;

    private WraithSignature() {}

    /** The signature of one monster, under this gate's key. */
    public static String of(long gateKey, UUID entity) {
        byte[] hash = hash(gateKey, entity);
        // 40 bits from the front of the hash: 8 five-bit marks.
        long bits = 0;
        for (int i = 0; i < 5; i++) {
            // The & 0xFF stops a negative byte from sign-extending over the bits already gathered.
            bits = (bits << 8) | (hash[i] & 0xFF);
        }
        char[] marks = new char[LENGTH];
        // The array fills from the end, so the first mark holds the highest five of the 40 bits.
        for (int i = LENGTH - 1; i >= 0; i--) {
            // MARKS - 1 is 31, so each mark lies in 0x80..0x9F; low bits 00011 give 0x83.
            marks[i] = (char) (FIRST_MARK + (bits & (MARKS - 1)));
            bits >>>= 5;
        }
        return new String(marks);
    }

    /** Is this a signature the emitter would have written. */
    public static boolean isSignature(String s) {
        if (s == null || s.length() != LENGTH) {
            return false;
        }
        for (int i = 0; i < LENGTH; i++) {
            char c = s.charAt(i);
            // This is the same range of() writes, so all of its output passes.
            if (c < FIRST_MARK || c >= FIRST_MARK + MARKS) {
                return false;
            }
        }
        return true;
    }

    /** The key a fresh gate is born with - never 0. */
    public static long newKey(long rolled) {
        return rolled == 0L ? 104374703284446L : rolled;
    }

    private static byte[] hash(long gateKey, UUID entity) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            ByteBuffer in = ByteBuffer.allocate(4 * Long.BYTES);
            // The input is 32 bytes: key, entity high half, low half, key again. Any change to
            // this layout changes every signature.
            in.putLong(gateKey)
                    .putLong(entity.getMostSignificantBits())
                    .putLong(entity.getLeastSignificantBits())
                    .putLong(gateKey);
            return sha.digest(in.array());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is part of every Java", e);
        }
    }
}
