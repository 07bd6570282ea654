/*
 * Reads typed settings from a properties file and reloads the whole file on every lookup, so edits
 * to it take effect on the next call. A missing file or key falls back to the caller's default.
 */
package uk.ac.obtero.cass.lancsbox.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyManager {
	private String filename;
		
	public PropertyManager(String filename) {
		this.filename = filename;
	}
	
	public int getProperty(String key, int defValue) {
		String result = (String)getProperty(key);
		
		// A non-numeric value makes Integer.parseInt throw NumberFormatException instead of
		// returning the default.
		if(result != null)
			defValue = Integer.parseInt(result);

		return defValue;
	}
	
	public String getProperty(String key, String defValue) {
		String result = (String)getProperty(key);
		
		if(result != null)
			defValue = result;
		
		return defValue;
	}

	public boolean getProperty(String key, boolean defValue) {
		String result = (String)getProperty(key);
		
		if(result != null)
			defValue = result.equalsIgnoreCase("true");
		
		return defValue;
	}
	
	private Object getProperty(String property) {
		try (InputStream input = new FileInputStream(filename)) {
			Properties prop = new Properties();
			
			prop.load(input);		
			return prop.getProperty(property);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
				
		return null;
	}
}
