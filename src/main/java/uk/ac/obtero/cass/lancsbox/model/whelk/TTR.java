/*
 * Builds a table with one row per corpus file: type count, token count, plain TTR, mean TTR over
 * non-overlapping windows (STTR) and mean TTR over sliding windows (MATTR). For each file, two
 * windows of the same span are built and advanced together. Each window's TTR is added only while
 * that window still moves, and the loop stops once neither does. Results are null until search
 * runs, and a cancelled progress dialog ends the search with a partial table.
 */
package uk.ac.obtero.cass.lancsbox.model.whelk;

import javax.swing.table.DefaultTableModel;

import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.CorpusFile;
import uk.ac.obtero.cass.lancsbox.model.ProgressListener;

/**
 * Compute the MATTR scores for a given corpus.
 * 
 *
 */
public class TTR
{
	protected DefaultTableModel results = null;
	protected Window window = null;
	protected int span = 0;
	protected ProgressListener progress = null;

	public TTR(ProgressListener listener, int windowSize)
	{
		span = windowSize;
		progress = listener;
	}

	/**
	 * Replaces any earlier results table on each call.
	 */
	public void search(Corpus corpus)
	{
		CorpusFile[] files = corpus.getFiles();
		Object[] mattrColumns = new String[] {"File", "Types", "Tokens", "TTR", "STTR", "MATTR"};
		results = new DefaultTableModel(mattrColumns, 0);
		
		
		if (progressDialog!=null) {
			progressDialog.setCurrentSize(files.length);
		}

		for (CorpusFile file : files)
		{
			float tokenCount = file.getFrequencyList(Corpus.FL.TOKEN).n();
			int typeCount = file.getFrequencyList(Corpus.FL.TOKEN).types();

			// The sliding window comes from the overridable makeWindow and is stored in the field,
			// replacing the previous file's window.
			window = makeWindow(corpus, file, span);
			Window windowNoOverlap = new WindowNoOverlap(corpus, file, span,
					progress);
			windowNoOverlap.initialiseWindow();

			float totalMattr = 0;
			float totalSttr = 0;
			int mattrSlides = 0;
			int sttrSlides = 0;

			// The starting position counts only when its initialisation is valid; otherwise that
			// measure may record zero slides.
			boolean mattrMoved = window.isValidInitialisation();
			boolean sttrMoved = windowNoOverlap.isValidInitialisation();

			/* Keep generating windows til we run out. */
			do
			{
				if (mattrMoved)
				{
					totalMattr += window.getTTR();
					mattrSlides++;
				}

				if (sttrMoved)
				{
					totalSttr += windowNoOverlap.getTTR();
					sttrSlides++;
				}

				mattrMoved = window.increment();
				sttrMoved = windowNoOverlap.increment();

				if (progress != null)
				{
					progress.incrementProgress();
				}

				// Cancelling returns before the current file's row is added.
				if (progressDialog!=null) {
					if (progressDialog.isCanceled()) {
						return;
					}
				}
			}
			while (mattrMoved || sttrMoved);

			// Averages are float sums over slide counts: sliding TTRs 0.5 and 0.7 give MATTR 0.6.
			// With zero slides, 0/0 gives NaN. For plain TTR, 40 types over 100 tokens gives 0.4.
			float avgMattr = totalMattr / mattrSlides;
			float avgSttr = totalSttr / sttrSlides;
			float ttr = typeCount / tokenCount;
			results.addRow(new Object[]
			{file.getName(), typeCount, (int) tokenCount, ttr, avgSttr,
					avgMattr});
			
			if (progressDialog!=null) {
				progressDialog.increment();
			}
			
			if (progressDialog!=null) {
				if (progressDialog.isCanceled()) {
					return;
				}
			}
			
		}
	}

	protected Window makeWindow(Corpus corpus, CorpusFile file, int span)
	{
		Window win = new Window(corpus, file, span, progress);
		win.initialiseWindow();
		return win;
	}

	public DefaultTableModel getResults()
	{
		return results;
	}

	private ProgressDialog progressDialog;
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}
	
}
