package uk.ac.obtero.cass.lancsbox.gui.ngram;

import javax.swing.JTabbedPane;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.keywords.KeywordsOuterPanel;

/**
 * This class represents the 'outer' (i.e. top level) panel of the n-grams
 * tab.
 * 
 */
public class NgramsOuterPanel extends KeywordsOuterPanel {

	/**
	 * 
	 * @param tabContainer
	 *            The tabbed pane that houses this tab.
	 * @param name
	 *            The name of the tab (used for naming of inner panels).
	 */
	public NgramsOuterPanel(final JTabbedPane tabContainer, final String name) {
		// baseName is replaced after the inherited constructor has run, and refreshName() then
		// applies it to the tab.
		super(tabContainer, name);
		baseName = "Ngrams";
		refreshName();
	}

	@Override
	protected void initKeywordsPanels() {
		// defaultGrams is assigned before the inherited panel setup, and the gram controls are
		// shown on both panels after it.
		defaultGrams = GUISettingsManager.getInt("defaults.ngrams");
		super.initKeywordsPanels();
		topKeywords.showGramControl();
		bottomKeywords.showGramControl();
	}

}
