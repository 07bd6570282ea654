/*
 * Rebuilds readable lines of text from the tokens of a whole corpus or of one of its files. The
 * two-argument method sets the progress scale from a token total and, for a whole corpus, runs the
 * three-argument method on each file in corpus order and joins the results. The three-argument
 * method walks the file's token range and starts a new line wherever a token is followed by a
 * newline.
 */
package uk.ac.obtero.cass.lancsbox.model.text;

import java.util.ArrayList;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;
import uk.ac.obtero.cass.lancsbox.model.Token;

/**
 * Class to store text relating to a corpus or a corpus file.
 * 
 *
 */
public class Text
{
	protected Corpus corpus = null;
	protected CorpusFile file = null;

	public Text(Corpus corpus)
	{
		this.corpus = corpus;
	}

	public Text(Corpus corpus, CorpusFile file)
	{
		this(corpus);
		this.file = file;
	}

	/**
	 * Returns null when both corpus and file are null. The scale is set here, but the counting
	 * happens in the three-argument overload, which adds one per non-null token.
	 */
	public ArrayList<String> getFullText(ProgressListener listener, Token.DM dm)
	{
		if (listener != null)
		{
			int max = 0;
			if (file != null)
				max = file.getFrequencyList(Corpus.FL.TOKEN).n();
			else if (corpus != null)
			{
				max = corpus.totals.n();
			}

			listener.setMessage("Reading text");
			listener.setProgressScale(max);
		}

		/* Single file */
		if (file != null)
		{
			return getFullText(listener, file, dm);
		}
		/* Full corpus */
		else if (corpus != null)
		{
			ArrayList<String> allLines = new ArrayList<String>();
			
			if (progressDialog!=null) {
				progressDialog.setCurrentSize(corpus.getFiles().length);
				progressDialog.setProgressValue(0.0);
			}
			
			// Lines are appended file after file with no separator, so a file's unfinished last
			// line stays its own entry and does not merge into the next file.
			for (CorpusFile cfile : corpus.getFiles())
			{
				ArrayList<String> fileLines = getFullText(listener, cfile, dm);
				allLines.addAll(fileLines);
				
				if (progressDialog!=null) {
					progressDialog.increment();
				}
				
			}
			return allLines;
		}
		return null;

	}

	/**
	 * Needs a non-null corpus, since the tokens come from corpus.getTokens over the file's
	 * first-to-last index range.
	 */
	public ArrayList<String> getFullText(ProgressListener listener,
			CorpusFile file, Token.DM dm)
	{
		ArrayList<String> lines = new ArrayList<String>();
		Token[] tokens = corpus.getTokens(file.getFirstIndex(),
				file.getLastIndex());
		String line = "";

		for (Token each : tokens)
		{
			if (each != null)
			{
				// With display strings A, B (followed by a newline) and C, the result is the lines
				// "A B" and "C ". Tokens that end a line get no trailing space.
				if (each.hasSpecialChars()
						&& each.getPostSpecialChars().contains("\n"))
				{
					line += each.toDisplayString(dm, true);
					lines.add(line);
					line = "";
				}
				else
				{
					line += each.toDisplayString(dm, true) + " ";
				}

				if (listener != null)
				{
					listener.incrementProgress();
				}
			}
		}

		// Keeps the text after the last newline, trailing space included, and drops it when empty.
		if (!line.isEmpty())
		{
			lines.add(line);
		}

		return lines;
	}

	private ProgressDialog progressDialog;
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
}
