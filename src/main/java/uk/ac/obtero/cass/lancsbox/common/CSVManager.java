package uk.ac.obtero.cass.lancsbox.common;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes UTF-8 rows where every non-empty field is double-quoted; close() must be called to flush
 * buffered output.
 */
public class CSVManager implements AutoCloseable {
	private final BufferedWriter writer;
	
	/**
	 * Create a CSV manager to write to a given file
	 * 
	 * @param filename The filename (and path) of the CSV file
	 * @throws IOException
	 */
	public CSVManager(String filename) throws IOException {
		this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), StandardCharsets.UTF_8));
	}
	
	/**
	 * Add a line to a CSV file
	 * 
	 * @param data	The row data to write (this accepts an array of strings instead of the whole line)
	 * 
	 * @throws IOException
	 */
    public void addLine(String[] data) throws IOException {
    	// An empty array writes nothing, not even a blank line.
    	if(data.length < 1) return;

    	String line = _convertToCSV(data);
    	// Uses the platform line separator, so the same data gives different files on Windows and
    	// Unix.
    	writer.append(line + System.lineSeparator());
    }
    
    /**
     * Close the CSV file
     * 
     * @throws Exception
     */
    @Override
    public void close() throws Exception {
    	writer.close();
    }
    
    /**
     * Covert an array of strings to a CSV row
     * 
     * @param data	A string array of column values
     * @return		The full CSV line with commas
     */
    protected String _convertToCSV(String[] data) {    	 	
      return Stream.of(data)
        .map(this::_escapeSpecialCharacters)
        .collect(Collectors.joining(","));
    }

    /**
     * Escape special character/s and handle commas in the CSV input data
     * 
     * @param data	The data to escape
     * @return		The escaped data
     */
    protected String _escapeSpecialCharacters(String data) {
    	// Null and empty values become an empty unquoted field, e.g. {"a", null} gives "a",
    	if(data == null || data.isEmpty())
    		return "";

    	// Any line break becomes a space so each record stays on one physical line.
    	data = data.replaceAll("\\R", " ");
	    if (data.contains(",") || data.contains("\"") || data.contains("'")) {
	        data = data.replace("\"", "\"\"");
	    }
	    
	    // Every non-empty value is quoted, whether or not it needed escaping.
	    data = "\"" + data + "\"";
	    return data;
	}
}
