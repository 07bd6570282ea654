/*
 * Callback for code that is handed a KWIC result through updateResults.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

public interface ResultListener {
  
  public void updateResults(KWIC kwic);

}
