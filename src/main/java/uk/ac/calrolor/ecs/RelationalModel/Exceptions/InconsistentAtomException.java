/*
 * Checked exception that can be raised with or without a message; it adds nothing beyond
 * Exception's own behaviour.
 */
package uk.ac.calrolor.ecs.RelationalModel.Exceptions;

public class InconsistentAtomException extends Exception {

	private static final long serialVersionUID = 1l;

	public InconsistentAtomException() {
	}

	public InconsistentAtomException(String message) {
		super(message);
	}

}
