/*
 * Collects the bytes written to an OutputStream into a text buffer and hands each completed chunk
 * to a ModelLogListener. Every write decodes its bytes as UTF-8 and appends them. The buffer is
 * passed on when the decoded chunk contains the platform line separator or grows past
 * maxLineLength.
 */
package uk.ac.obtero.cass.lancsbox.model.log;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Adaptor that passes whatever is written to this OutputStream on to a
 * ModelLogListener, line by line.
 *
 */
public class OutputStreamLoggerAdaptor extends OutputStream {
	
	private ModelLogListener logger = null;
	
	private byte[] buffer = new byte[1];
	private StringBuilder line = new StringBuilder();
	
	private long maxLineLength = 1000;
	
	public OutputStreamLoggerAdaptor(ModelLogListener logger) {
		this.logger = logger;
	}
	
	public void setMaxLineLength(long n) {
		this.maxLineLength = n;
	}
	
	private void writeAsString(byte[] b, int offset, int len) {
		String s = new String(b, offset, len, StandardCharsets.UTF_8);
		line.append(s);
		
		if (s.indexOf(System.getProperty("line.separator")) >= 0) {
			flush();
		}
		
		// With the default of 1000, a buffer that reaches 1001 characters is passed on even
		// without a line separator.
		if (line.length() > maxLineLength) {
			flush();
		}
	}
	
	@Override
	public synchronized void flush() {
		logger.writeln(line.toString());
		line = new StringBuilder();
	}
	
	@Override
	public synchronized void write(int b) {
		buffer[0] = (byte) b;
		writeAsString(buffer, 0, 1);
	}
	
	@Override
	public synchronized void write(byte[] b) {
		writeAsString(b, 0, b.length);
	}
	
	@Override
	public synchronized void write(byte[] b, int offset, int len) {
		writeAsString(b, offset, len);
	}
}
