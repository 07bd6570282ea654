package uk.ac.obtero.cass.lancsbox.model.whelk;

import java.util.HashMap;

import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.database.Range;

/**
 * Class to perform part of sliding window function for whelk calculations
 * Object of class Window is therefore a window through which to see text (as an array
 * of Tokens), and there are functions within this class to move through the text
 * to mimic the movement of a window.
 */
public class Window
{
	protected Corpus			source		= null;					// Tokens to read through for windows
	protected Range				fileRange	= null;					// The range of start and end indexes for the current file the window is in
	protected HashMap<String, Integer>
								window		= new HashMap<String, Integer>();	// Dictionary of tokens and their frequencies in the window
	protected int				pos			= 0;					// position in the token array (i.e. the index of the token in working array which is the start of the current window)
	protected int	 				width		= 0;					// size of the window (i.e. no of tokens in window) currently set up for
	protected ProgressListener	progress = null;					// object which controls the progress bar
	protected boolean validInitialisation = true;
	
	/**
	 * Default constructor
	 * @param tokenSource
	 * @param file
	 * @param windowSize
	 * @param progress
	 */
	public Window(Corpus tokenSource, CorpusFile file, int windowSize, ProgressListener progress)
	{
		int start = file.getFirstIndex();
		int end = file.getLastIndex();
		// Both bounds are inclusive, since getTokens(start, end) reads the end index too; pos is
		// an offset from start, not an absolute index.
		this.fileRange = new Range(start, end);
		this.source = tokenSource;
		this.pos = 0;
		this.width = windowSize;
		this.progress = progress;
	}
	
	public boolean isValidInitialisation() {
		return validInitialisation;
	}
	/**
	 * Get tokens for window and initialize this.window with it
	 * If the file is shorter than the window, the window is filled with the whole file
	 * and the initialisation is marked as not valid
	 */
	public void initialiseWindow()
	{
		// fill window
		int start = fileRange.getStart();
		// The end is inclusive: with start 100 and width 50 the window covers tokens 100 to 149.
		int end = start + (this.width - 1);
		if (end > fileRange.getEnd()) {
			end = fileRange.getEnd();
			// A file shorter than the window still loads all of its tokens, but
			// isValidInitialisation then reports a partial window.
			validInitialisation = false;
		}
		Token[] tokens = source.getTokens(start, end);
		fillWithTokens(tokens);
	}
	
	/**
	 * Passes tokens in the array to the window
	 * @param tokens
	 */
	protected void fillWithTokens(Token[] tokens) {
		int current;
		// Adds to existing counts rather than replacing them, so a type occurring three times in
		// tokens gains 3.
		for (Token each: tokens)
		{
			String type = each.getType();
			current = 1;				
			if (window.containsKey(type))
			{
				current = window.get(type);
				current++;
			}
					
			window.put(type, current);
		}
	}
	
	/**
	 * Method to move through a window using file range and current file range
	 * Default implementation is overlapping and increments by 1
	 * @return false when there is NO window after incrementing by one, true otherwise
	 */
	public boolean increment()
	{
		// Sliding by one brings in the token at start + pos + width, so that index must not pass
		// the inclusive file end.
		if (this.pos + this.width + this.fileRange.getStart() > this.fileRange.getEnd()) { // i.e. the next window can't fit in this file
			return false;
		}
		// remove token at start of window
		String firstInWindow = source.getToken(this.fileRange.getStart() + pos).getType();
		// Relies on initialiseWindow having filled the map first; an absent type gives null, and
		// unboxing it throws NullPointerException.
		int current = window.get(firstInWindow);
		if (current == 1)
		{
			// Removing instead of storing zero keeps window.size() equal to the number of distinct
			// types, which getTTR uses.
			window.remove(firstInWindow);
		}
		else
		{
			window.put(firstInWindow, current - 1);
		}
		// Must run after the outgoing token is read and before the incoming one, as both indexes
		// are computed from pos.
		this.incrementPosition();
		
		// add token at end of window
		String incomingToken = source.getToken(this.fileRange.getStart() + this.pos + (this.width - 1)).getType();
		if (window.containsKey(incomingToken))
		{
			current = window.get(incomingToken);
			window.put(incomingToken, current + 1);
		}
		else
		{
			window.put(incomingToken, 1);
		}
		
		if (this.progress != null)
		{
			this.progress.incrementProgress();
		}
		return true;
	}
	/**
	 * Increment the start position of the window
	 * Default implementation increments by 1
	 */
	protected void incrementPosition()
	{
		this.pos++;
	}
	/**
	 * Type/token ratio of the current window: distinct types divided by window width
	 */
	public float getTTR()
	{
		float distinctTypes = window.size();
		float termsInWindow = width;
		// Float division: 40 distinct types in a width of 50 gives 0.8.
		float mattr = distinctTypes/termsInWindow;
		return mattr;
	}
}
