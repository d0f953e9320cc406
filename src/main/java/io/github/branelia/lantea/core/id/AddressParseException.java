package io.github.branelia.lantea.core.id;

/** The one failure for malformed input; API callers never see raw IllegalArgumentException. */
public class AddressParseException extends IllegalArgumentException {

    /**
     * Exceptions are serializable, and a fixed id keeps that serial form stable.
     */
    private static final long serialVersionUID = 1L;

    public AddressParseException(String message) {
        super(message);
    }
}
