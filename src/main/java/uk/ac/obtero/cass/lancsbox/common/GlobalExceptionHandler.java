/*
 * Logs a thread's uncaught throwable, with its stack trace, through SLF4J and echoes it between
 * markers on standard error.
 */
package uk.ac.obtero.cass.lancsbox.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static Logger LOGGER = LoggerFactory.getLogger(GlobalExceptionHandler.class);
	
	@Override
	public void uncaughtException(Thread t, Throwable ex) {
		LOGGER.error("Unhandled exception caught!");
		LOGGER.error("Exception: ", ex);
		System.err.println("### GLOBAL EXCEPTION START: ");
	     // Prints only the throwable's string form; the stack trace goes to the log entry above.
	     System.err.println(ex);
	     System.err.println("### GLOBAL EXCEPTION END");
	}
}
