package uk.ac.obtero.cass.lancsbox.common;

import java.util.HashMap;

import org.javatuples.Pair;

public class StatsType {
	// Enums
	/**
	 * The tool to apply specific statistic types to
	 */
	public enum Tool {
		GraphColl,
		NGrams,
	}
	
	// Global variables
    // Fast lookup of statistic types by key name and tool.
    private static final HashMap<Pair<String,Tool>, StatsType> statsTypeDictionary = new HashMap<Pair<String,Tool>, StatsType>();
	
    // Instance variables
	private final String keyName;
	private final String friendlyName;

	/**
	 * Constructor for the StatsType class
	 * 
	 * @param keyName 		The key name of the statistic used in output files - the short name is taken from this
	 * @param friendlyName	The friendly name of the statistic to be used on the interface
	 * @param tool			The tool application
	 */
	public StatsType(String keyName, String friendlyName, Tool tool) {
		this.keyName = keyName;
		this.friendlyName = friendlyName;
		// Each constructed instance registers itself. A later instance with the same key and tool
		// replaces the earlier one.
		statsTypeDictionary.put(new Pair<>(keyName, tool), this);
	}
	
	/**
	 * Create the statistics type dictionary (used to translate between key names and friendly names)
	 */
	public static void createStatsTypeDictionary()
	{
		new StatsType("01 - Freq", "Collocation frequency", StatsType.Tool.GraphColl);
		new StatsType("02 - Mu", "MU", StatsType.Tool.GraphColl);
		new StatsType("03 - MI", "MI score", StatsType.Tool.GraphColl);
		new StatsType("04 - MI2", "MI2", StatsType.Tool.GraphColl);
		new StatsType("05 - MI3", "MI3", StatsType.Tool.GraphColl);
		new StatsType("06 - LogLik", "Log likelihood", StatsType.Tool.GraphColl);
		new StatsType("07 - Z", "Z-score", StatsType.Tool.GraphColl);
		new StatsType("08 - Dice", "Dice", StatsType.Tool.GraphColl);
		new StatsType("09 - LogDice", "Log Dice", StatsType.Tool.GraphColl);
		new StatsType("10 - T", "T-score", StatsType.Tool.GraphColl);
		new StatsType("11 - LogRatio", "Log ratio", StatsType.Tool.GraphColl);
		new StatsType("12 - MinSens", "Minimum sensitivity", StatsType.Tool.GraphColl);
		new StatsType("13 - DeltaP", "Delta P", StatsType.Tool.GraphColl);
		new StatsType("14 - Cohen's d", "Cohen’s d", StatsType.Tool.GraphColl);
		// Each tool needs an "other" entry; unknown key names fall back to it.
		new StatsType("other", "User defined statistic", StatsType.Tool.GraphColl);
	    
		// n-Grams
		new StatsType("01 - Freq", "Absolute frequency", StatsType.Tool.NGrams);
		new StatsType("02 - Relative_freq", "Relative frequency", StatsType.Tool.NGrams);
		new StatsType("01_CV", "CV", StatsType.Tool.NGrams);
		new StatsType("02_SD", "SD", StatsType.Tool.NGrams);
		new StatsType("03_range", "Range", StatsType.Tool.NGrams);
		new StatsType("04_range_percent", "Range %", StatsType.Tool.NGrams);
		// The key contains a typographic apostrophe, so lookups must use that exact character.
		new StatsType("05_Juilland’s_d", "Juilland’s D", StatsType.Tool.NGrams);
		new StatsType("06_DP", "DP", StatsType.Tool.NGrams);
		new StatsType("07_DP_norm", "DP norm", StatsType.Tool.NGrams);
		new StatsType("other", "User defined statistic", StatsType.Tool.NGrams);
    }
	
	/**
	 * Find a specific statistic type for a given key name of a particular tool
	 * 
	 * @param keyname	The key name to look for
	 * @param tool		The tool type to look for
	 * @return 			The found StatsType element, otherwise the "other" entry of the tool
	 */
	public static StatsType getStatTypeFromKeyTool(String keyname, Tool tool)
	{
		final Pair<String, Tool> keyPair = new Pair<String, Tool>(keyname, tool);
		if(statsTypeDictionary.containsKey(keyPair)) {
			return statsTypeDictionary.get(keyPair);
		}
		else {
			// Unknown keys get the tool's "other" entry, e.g. "99 - X" for NGrams gives "User
			// defined statistic".
			return statsTypeDictionary.get(new Pair<String, Tool>("other", tool)); // Return the "other" case
		}
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}
	
	/**
	 * Get the short name from the long one (e.g. '01_MI' -> 'MI')
	 * 
	 * @return the short name
	 */
	public String getShortName() {
		// Hyphen is checked first: "06 - LogLik" gives "LogLik", and "02 - Relative_freq" gives
		// "Relative_freq". Only keys without a hyphen split on the first underscore, e.g.
		// "04_range_percent" gives "range_percent". "other" stays unchanged.
		if(keyName.indexOf('-') > -1) {
			return keyName.substring(keyName.indexOf('-') + 1).trim();
		}
		else if(keyName.indexOf('_') > -1) {
			return keyName.substring(keyName.indexOf('_') + 1).trim();
		}
		else {
			return keyName;
		}
	}
}
