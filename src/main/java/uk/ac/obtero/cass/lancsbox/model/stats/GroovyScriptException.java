package uk.ac.obtero.cass.lancsbox.model.stats;

/**
 * Exception class to be thrown if a Groovy comparison script fails.
 */
public class GroovyScriptException extends Exception {

	/**
	 * The message is the text the script left in its _error variable.
	 */
	public GroovyScriptException(String message) {
		super(message);
	}
	
}
