/*
 * Unchecked exception with no fields, so methods may throw it without declaring it.
 */
package gqr.exceptions;

public class UnitializedHeadPositionException extends RuntimeException {
	
}
