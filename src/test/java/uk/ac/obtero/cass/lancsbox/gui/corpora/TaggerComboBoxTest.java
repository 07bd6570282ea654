/*
 * Checks that a new TaggerComboBox picks English with the english-utf8.par model and is not
 * unknown, and that choosing OTHER makes it unknown.
 */
package uk.ac.obtero.cass.lancsbox.gui.corpora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The language box over resources/languages and the tagger models of stubs/treetagger.
 */
class TaggerComboBoxTest {

	@Test
	void englishIsPickedWithItsModelAndOtherHasNoTagger() {
		TaggerComboBox box = new TaggerComboBox();
		assertEquals("English", box.getLanguage());
		assertEquals("english-utf8.par", box.getModel(box.getLanguage()));
		assertFalse(box.isUnknown());

		box.setSelectedItem(TaggerComboBox.OTHER);
		assertTrue(box.isUnknown());
	}
}
