/*
 * Adapts CodePopup to keyword code by labelling its two boxes as positive and negative keywords.
 * refreshBasic matches the code text against an if-condition pattern to get threshold values and
 * loads them into the top and bottom boxes. getInjectionValue then returns those box contents by
 * iteration number.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;

public class KeywordsCodePopup extends CodePopup 
{
    /**
     * Four groups: the word if, optional spaces with an opening parenthesis, the condition, and a
     * closing parenthesis; for "if (x > 2)" group three is "x > 2".
     */
    public static final String KW_CODE_REGEX = "(if)([ ]*\\()(.*)(\\))";
    protected static final String TOP_LABEL_TEXT = "Positive Keywords";
    protected static final String BOTTOM_LABEL_TEXT = "Negative Keywords";

    public KeywordsCodePopup(String code, GroovyComparisonShim stat, ActionListener listener)
    {
        super(code, stat, listener);

        topLabel.setText(TOP_LABEL_TEXT);
        bottomLabel.setText(BOTTOM_LABEL_TEXT);
    }
    
    @Override
    public String getCodeRegex() {
        return KW_CODE_REGEX;
    }
    
    @Override
    public void refreshBasic()
    {
        HashMap<String, String> thresholds = this.getThresholdValues(codeText.getText(), this.getCodeRegex());
        Iterator<String> values = thresholds.values().iterator();
        // The first value fills the top box and the second the bottom; a missing value becomes
        // empty, which disables its box below.
        String positive = values.hasNext()?values.next():"";
        String negative = values.hasNext()?values.next():"";

        if (!positive.isEmpty())
        {
            topBox.setEnabled(true);
            topBox.setText(positive);
        }
        else
        {
            topBox.setEnabled(false);
            topBox.setText("");
        }
        if (!negative.isEmpty())
        {
            bottomBox.setEnabled(true);
            bottomBox.setText(negative);
        }
        else
        {
            bottomBox.setEnabled(false);
            bottomBox.setText("");
        }
        
    }

    @Override
    public String getInjectionValue(String variable, int iteration) {
        String value = "";
        // Iteration 1 returns the top box text and 2 the bottom box text; any other number returns
        // an empty string.
        if (iteration == 1)
        {
            value =  topBox.getText();
        }
        else if (iteration == 2)
        {
            value = bottomBox.getText();
        }

        return value;
    }
    
}
