/*
 * Checked exception with no message or fields; its type alone signals the condition.
 */
package gqr.exceptions;

public class NonAnswerableQueryException extends Exception {
	private static final long serialVersionUID = 1L;

}
