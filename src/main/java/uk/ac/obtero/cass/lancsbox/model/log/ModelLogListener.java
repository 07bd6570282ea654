package uk.ac.obtero.cass.lancsbox.model.log;

/**
 * Listener that receives model log messages.
 *
 */
public interface ModelLogListener {

	/**
	 * Write a line to the log. Note that the new line is added
	 * automatically.
	 * 
	 * @param message
	 */
	public void writeln(String message);
	
}
