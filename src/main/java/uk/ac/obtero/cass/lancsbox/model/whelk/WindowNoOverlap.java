package uk.ac.obtero.cass.lancsbox.model.whelk;

import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;

/**
 * Version of Window which uses no-overlapping windows
 */
public class WindowNoOverlap extends Window
{

	/**
	 * @param tokenSource
	 * @param file
	 * @param windowSize
	 * @param progress
	 */
	public WindowNoOverlap(Corpus tokenSource, CorpusFile file, int windowSize, ProgressListener progress)
	{
		super(tokenSource, file, windowSize, progress);
	}
	
	/**
	 * Method to move through a file window by window
	 * Non-overlapping implementation: moves on by one width and refills the window with the tokens there
	 * @return false when there is not another window in the file, true otherwise
	 */
	@Override
	public boolean increment()
	{
		// Same bound as the overlapping version: start + pos + width must not pass the inclusive
		// file end.
		if (this.pos + this.width + this.fileRange.getStart() > this.fileRange.getEnd()) { // i.e. the next window can't fit in this file
			return false;
		}
		
		// The current window was counted already, so the next one is read.
		this.incrementPosition();
		int start = this.fileRange.getStart() + this.pos;
		int end = start + this.width - 1;
		
		if (end > this.fileRange.getEnd())
		{
			return false;
		}
		
		// Consecutive windows share no tokens, so counts are rebuilt from empty rather than
		// adjusted.
		this.window.clear();// remove all types from dictionary
		
		Token[] tokens = source.getTokens(start, end);
		for (Token each: tokens)
		{
			String type = each.getType();
			int current = 1;				
			if (this.window.containsKey(type))
			{
				current = this.window.get(type);
				current++;
			}
					
			this.window.put(type, current);
		}
		if (this.progress != null)
		{
			this.progress.incrementProgress();
		}
		return true;
	}
	
	/**
	 * Increment the start position of the window
	 * No-overlap implementation to increment by width
	 */
	@Override
	protected void incrementPosition()
	{
		this.pos += width;
	}
}
