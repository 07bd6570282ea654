/*
 * Writes model log messages out by splitting them on the platform line separator and logging each
 * piece at info level.
 */
package uk.ac.obtero.cass.lancsbox.model.log;

import com.esotericsoftware.minlog.Log;

/**
 * Class for sending messages to the stdout.
 *
 */
public class StdoutModelLogger implements ModelLogListener {

	public StdoutModelLogger() {
		this.writeln("STDOUT log started");
	}

	@Override
	public void writeln(String s) {
		lines(s, true);
	}

	public void lines(String s, boolean newline) {
		String[] lines = s.split(System.getProperty("line.separator"));
		if (newline || lines.length > 1) {
			for (String line : lines) {
				Log.info(line);
			}
		} else {
			// Only a single-line message with newline false reaches this branch, and it is printed
			// without a line break.
			System.out.print(lines[0]);
		}
	}
}
