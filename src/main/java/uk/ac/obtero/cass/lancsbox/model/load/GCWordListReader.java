/*
 * Reads a word-frequency list from a CSV or tab-separated file and exposes the type, frequency and
 * optional dispersion of the line last read. setFile must be called first; each next() then parses
 * one line into the shared fields.
 */
package uk.ac.obtero.cass.lancsbox.model.load;

import java.io.File;
import java.util.Scanner;

import uk.ac.obtero.cass.lancsbox.FileIO;

public class GCWordListReader {
	protected static final String NEXT_SEP = "[\\r]{0,1}\\n";
	protected static final String LINE_SPLIT_CSV = "\",\"";
	protected static final String LINE_SPLIT_TSV = "\t";
	
	private boolean isCSVFormat = false;
	
	protected Scanner file = null;
	

	protected String type = null;
	protected int frequency = 0;
	protected double disp = 0;
	protected boolean hasDisp = false;

	
	public String getType() {
		return type;
	}
	public int getFrequency() {
		return frequency;
	}
	public double getDisp() {
		return disp;
	}
	public boolean hasDisp() {
		return hasDisp;
	}
	
	/**
	 * Closes any scanner already open so the reader can be reused; the first two lines are skipped
	 * before next is called.
	 */
	public void setFile(File file){
		if (this.file != null){
			FileIO.close(this.file);
			this.file = null;
		}
		this.file = FileIO.open(file);
		this.file.useDelimiter(NEXT_SEP);
		this.isCSVFormat = file.getName().endsWith(".csv");
		if (hasNext()) this.file.next();
		if (hasNext()) this.file.next();
	}
	
	public boolean hasNext(){
		if (this.file!=null) return this.file.hasNext(); else return false;
	}
	
	public void next(){
		String line = file.next();
		noteValues(line);
		// Dropping the scanner after the last line makes hasNext return false from then on.
		if (!hasNext()){
			FileIO.close(file);
			file = null;
		}
	}
	
	protected void noteValues(String line){
		String[] parts = line.split(isCSVFormat ? LINE_SPLIT_CSV : LINE_SPLIT_TSV);
		String typeString = null;
		int freq = 0;
		double dispDouble = 0;
		// A line with fewer than two parts leaves type null and frequency 0.
		if (parts.length>=2){
			// In CSV the line "the","12" splits into "the and 12", so the outer quotes are cut
			// from the first and last parts; the frequency goes through double, so 12.7 becomes
			// 12.
			typeString = isCSVFormat ? parts[0].substring(1) : parts[0];
			String freqString = (isCSVFormat && parts.length == 2) ? parts[1].substring(0, parts[1].length()-1) : parts[1];
			double freqDouble = Double.parseDouble(freqString);
			freq = (int)freqDouble;
		}
		if (parts.length>=3){
			String dispString = isCSVFormat ? parts[2].substring(0, parts[2].length()-1) : parts[2];
			dispDouble = Double.parseDouble(dispString);
			hasDisp = true;
		}
		type = typeString;
		frequency = freq;
		disp = dispDouble;
	}
}
