/*
 * Checked exception built either from a plain message or by wrapping another exception, which then
 * becomes its cause.
 */
package uk.ac.calrolor.ecs.RelationalModel.Exceptions;

public class QueryGenerationException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public QueryGenerationException(Exception e) {
		super(e);
	}
	
	public QueryGenerationException(String string) {
		super(string);
	}

}
