/*
 * Reads typed wizard settings from resources/Messages.properties, a path relative to the working
 * directory, and holds fixed labels for the wizard tools. Each public getProperty overload calls
 * the private lookup, which reopens and reloads the file on every call. The overload then converts
 * the raw string, or returns the caller's default when the key or the file is missing.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard;

import com.google.common.collect.ImmutableMap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class WizardProperties  {

	/**
	 * Guava's ImmutableMap keeps insertion order, so iteration runs kwic, graphColl, whelk, words,
	 * ngrams, text. sharedGraphColl, keywords and statsAnalysis have no label, and get returns
	 * null for them.
	 */
	public static final Map<ToolType,String> toolNames;
	static
	{
		LinkedHashMap<ToolType,String> temp = new LinkedHashMap<>();
		temp.put(ToolType.kwic, "KWIC");
		temp.put(ToolType.graphColl, "GraphColl");
		temp.put(ToolType.whelk, "Whelk");
		temp.put(ToolType.words, "Words");
		temp.put(ToolType.ngrams, "Ngrams");
		temp.put(ToolType.text, "Text");
		toolNames = ImmutableMap.copyOf(temp);
	}


	public enum ToolType{
		kwic,
		graphColl,
		sharedGraphColl,
		whelk,
		words,
		keywords,
		ngrams,
		text,
		statsAnalysis
	}

	/**
	 * A value that is present but not numeric, such as "5x", throws NumberFormatException instead
	 * of falling back to the default.
	 */
	public static int getProperty(String property, int defaultValue)
	{
		String value = (String) getProperty(property);
		if (value != null)
			return Integer.parseInt(value);
		return defaultValue;
	}

	/**
	 * Only the first character is kept, so "abc" gives 'a'; an empty value falls back to the
	 * default.
	 */
	public static char getProperty(String property, char defaultValue)
	{
		String value = (String) getProperty(property);
		if (value != null && value.length() > 0)
			return value.charAt(0);
		return defaultValue;
	}

	public static String getProperty(String property, String defaultValue)
	{
		String value = (String) getProperty(property);
		if (value != null)
			return value;
		return defaultValue;
	}

    /**
     * Any present value other than "true" in any case yields false, even when the default is true.
     */
    public static boolean getProperty(String property, boolean defaultValue)
	{
		String value = (String) getProperty(property);
		if (value != null)
			return value.equalsIgnoreCase("true");
		return defaultValue;
	}

	/**
	 * Returns null both for a missing key and for an absent or unreadable file, so callers cannot
	 * tell these cases apart.
	 */
	private static Object getProperty(String property)
	{
	    try (InputStream input = new FileInputStream("resources/Messages.properties")) {
            Properties prop = new Properties();

            // load a properties file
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
