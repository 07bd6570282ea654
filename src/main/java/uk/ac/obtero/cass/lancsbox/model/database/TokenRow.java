package uk.ac.obtero.cass.lancsbox.model.database;

import uk.ac.obtero.cass.lancsbox.model.Token;

/**TokenRow is a container for tokens in the database,
 * wrapping a token with an id and a timestamp.
 * 
 */
public class TokenRow {
	private Token t = null;
	private String sym = null;
	private long timestamp;
	/**
	 * Appending the id here happens only in the two-argument constructor.
	 */
	String test = "bum";
	
	public TokenRow() {
	}
	
	public TokenRow( String id, Token t) {
		// The id is concatenated to a string, so a null id is stored as "null".
		this.sym = id + "";
		this.t = t;
		test += sym;
	}
	
	public Token getT() {
		return t;
	}
	
	public String getSym() {
		return sym;		
	}
	
	/**
	 * The value is 0 until setTimestamp is called.
	 */
	public long getTimestamp(){
		return timestamp;
	}
	
	public void setTimestamp( long timestamp ){
		this.timestamp = timestamp;
	}
}
