/*
 * Stores string settings as key/value pairs, filled by add or by parsing a "key:value;key:value"
 * string, and reads them back as strings, booleans or ints with defaults supplied by the caller.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WizardXMLSettings
{
	protected Map<String,String> map = new HashMap<String,String>();
	
	public WizardXMLSettings() {}
	/**
	 * "a:1;b:2" gives {a=1, b=2}, and a repeated key keeps its last value. A block without ":"
	 * throws ArrayIndexOutOfBoundsException, and in "a:b:c" the part "c" is dropped.
	 */
	public WizardXMLSettings(String initString)
	{
		String[] blocks = initString.split(";");
		for (String item : blocks)
		{
			String[] pair = item.split(":");
			map.put(pair[0], pair[1]);
		}
	}
	public void add(String key, String value)
	{
		this.map.put(key, value);
	}
	public String get(String key) {
		if (map.containsKey(key)) return map.get(key);
		return null;
	}
	public String get(String key,String deflt) {
		if (map.containsKey(key)) return map.get(key);
		return deflt;
	}
	public boolean get(String key,boolean deflt) {
		if (map.containsKey(key)) return map.get(key).equalsIgnoreCase("true");
		return deflt;
	}
	public int get(String key,int deflt) {
		if (map.containsKey(key)) return Integer.parseInt(map.get(key));
		return deflt;
	}
	public Set<String> keys() { return map.keySet(); }
	public Map<String,String> Map() { return map; }

}
