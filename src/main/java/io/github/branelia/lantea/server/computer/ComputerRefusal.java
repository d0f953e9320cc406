package io.github.branelia.lantea.server.computer;

/**
 * The gate declining a request, in its own words.
 *
 * <p>Carries only the message: no cause, no suppressed exceptions and no stack trace.</p>
 */
public final class ComputerRefusal extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ComputerRefusal(String message) {
		// A refusal is routine, so no stack trace is filled in, which keeps throwing one cheap.
		super(message, null, false, false);
	}
}
