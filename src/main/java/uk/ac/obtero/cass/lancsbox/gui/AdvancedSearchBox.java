package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.popups.AdvancedSearchPopup;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.ModelUpdateListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.Parser;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.lang.Languages;

/**
 * Text field for entering searches. It paints a drop-down arrow at its right end that opens the
 * advanced options popup. Up/Down recall past searches, and Page Up/Down cycle through
 * autocomplete candidates taken from the corpus language's search names.
 */
public class AdvancedSearchBox extends JTextField implements AncestorListener, FocusListener, KeyEventDispatcher, KeyListener, ModelUpdateListener {
    
    //A record of recent searches
    private static LinkedList<SearchTerm> history = new LinkedList<>();
    /**
     * The history is static, so every search box shares it; the size limit is read once when the
     * class loads.
     */
    private static final int HISTORY_MAX = GUISettingsManager.getInt("history.size");
    /**
     * -1 means no history entry is shown and the box holds the typed text kept in _queryText.
     */
    private int _historyRollIndex = -1;
    private int _smartSearchRollIndex = -1;
    private String _queryText = "";
    /**
     * Holds the matching search names in alphabetical order; _smartSearchRollIndex points into
     * this list.
     */
    private List<String> _smartSearchCandidates = new ArrayList<>();
    
    private static final Color ARROW_COLOUR = GUISettingsManager.getColor("colours.advanced_arrow", Color.BLACK);
    
    //The popup window for the extra search options
    private AdvancedSearchPopup advanced = null;
    private JDialog popup = null;
    
    //The bounds of the advanced search button
    private Rectangle buttonBounds = null;
    
    //The current search term
    private SearchTerm currentSearch = null;
    
    //Whether or not the corpus is tagged for tree tagging
    private boolean isTagged = true;
    
    //Whether or not the corpus is tagged for user tagging
    private boolean isUserTagged = true;
    
    //Whether or not to show the advanced button
    private boolean isShowButton = true;
    
    //Whether or not the button visibility has been set explicitly
    private boolean showOverride = false;
    
    //The associated corpus
    private Corpus corpus = null;
    
    //Store so we don't need to get it every time
    private HashMap<String, SearchTerm> compiled = null;


    /**
     * Creates a new instance of AdvancedSearchBox
     */
    public AdvancedSearchBox() {
        GUISettingsManager.model.addUpdateListener(this);
        initComponents();
        // The dispatcher sees key events before any component does, which is what lets
        // dispatchKeyEvent keep TAB from moving focus.
        KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
	keyboardFocusManager.addKeyEventDispatcher(this);
    }
    
    /**
     * Gets the current search
     * @return SearchTerm representing the current search
     */
    public SearchTerm getSearchTerm() {
        // Returns null when building the term throws; a warning is then shown and the history is
        // left unchanged.
        SearchTerm searchTerm = null;
        String pos = advanced.getPOS();
        String headword = advanced.getHeadword();
        String custom = advanced.getUser();
        
        //Are we doing an advanced search?
        boolean isAdvanced = !pos.isEmpty() || !headword.isEmpty() || !custom.isEmpty();
        
        try {
            // Any field filled in the popup makes this an advanced search: the text is used as
            // typed, without parsing and without clearing the box.
            if (isAdvanced) {
                //Use the search terms entered in advanced panel
                searchTerm = new SearchTerm( getText().trim(), headword, pos, custom);
            } else {

                //Attempt to parse a search term
                String correctedInput = Parser.correctRawInputSearchStr(getText());

                searchTerm = Parser.parse(correctedInput,corpus);
                
                clearText();
                
            }

            //Add the term to the history
            history.add(searchTerm);
            // The oldest entry drops out once the limit is passed, so the history holds at most
            // HISTORY_MAX terms.
            if (history.size() > HISTORY_MAX)
            	history.removeFirst();
        } catch (Exception ex) {
            GUIUtils.showWarning("#ObteroBox cannot interpret the search term.");
        }

        return searchTerm;
    }
    
    /**
     * Sets a search term in the box
     * @param term SearchTerm to set
     */
    public void setSearchTerm(SearchTerm term) {
        // getTerms must give at least four entries: box text, headword, POS and user tag, in that
        // order.
        String[] terms = term.getTerms();
        setText(terms[0]);
        advanced.setHeadword(terms[1]);
        advanced.setPOS(terms[2]);
        advanced.setUser(terms[3]);
    }
    
    /**
     * Gets the current search file
     * @return File with search terms
     */
    public File getSearchFile() {
        return advanced.getSearchFile();
    }
    
    /**
     * Initialise the GUI
     */
    private void initComponents() {
        

        // The popup must exist before addKeyListener is called below, because the override
        // forwards every listener to it.
        advanced = new AdvancedSearchPopup(this);
        
        if (ObteroBox.CUSTOM_FONT != null) {
             this.setFont(ObteroBox.CUSTOM_FONT);
             advanced.setFont(ObteroBox.CUSTOM_FONT);
        }

        addAncestorListener(this);
        addFocusListener(this);
        addKeyListener(this);
    }
    
    /**
     * Override this so we can pass on some mouse events to the advanced search
     * button
     * @param e MouseEvent
     */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        // Only a single left click on the arrow toggles the popup, but every click inside the
        // arrow area is kept from the text field, so the caret does not move.
        if (isShowButton && e.getID() == MouseEvent.MOUSE_CLICKED && buttonBounds.contains(x, y)) {
            if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
                togglePopup();
            }
        } else {
            super.processMouseEvent(e);
        }
    }
    
    /**
     * Override the mouse motion to pass on some events to the advanced search
     * button
     * @param e MouseEvent
     */
    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (isShowButton && buttonBounds != null && buttonBounds.contains(e.getX(), e.getY()))
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        else
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        super.processMouseMotionEvent(e);
    }
    
    /**
     * Toggles the advanced search box
     */
    protected void togglePopup() {
        
        //Create the panel if it doesn't exist
        if (popup == null) {
            // Built once on first use and reused afterwards; hiding only makes it invisible.
            popup = new JDialog();
            popup.setLayout(new BorderLayout());
            popup.setUndecorated(true);
            popup.add(advanced, BorderLayout.CENTER);
            popup.addFocusListener(this);
            popup.setResizable(false);
            popup.pack();
            popup.setVisible(false);
        }
        
        // The tagging state is pushed in just before showing, since setCorpus may have changed it
        // since the last time.
        if (!popup.isVisible()) {
        
            //Update whether or not we're tagged
            advanced.setIsTagged(isTagged);
            advanced.setIsUserTagged(isUserTagged);

            //Set the location
            popup.setLocation(GUIUtils.getLocationRelativeTo(this));

            //Update the bounds
            popup.pack();
            // The dialog keeps its packed height but takes the width of the box.
            Rectangle bounds = popup.getBounds();
            bounds.setSize(getWidth(), (int) bounds.getHeight());
            popup.setBounds(bounds);

            //Show the panel
            popup.setVisible(true);
            
        } else {
            popup.setVisible(false);
        }
    }
    
    /**
     * Clears the search text
     */
    public void clearText() {
        // Also empties the popup fields, so the next search is not treated as advanced.
        setText("");
        advanced.clear();
    }
    
    
    /** 
     * Sets the corpus for the search box to work on
     * @param corpus Corpus corpus to set
     */
    public void setCorpus(Corpus corpus) {
        // corpus must not be null; activeCorpusChanged filters null out before calling here.
        String lang = corpus.getLanguageString();
        compiled = Languages.getLanguage(lang).getSearches();
        
        //Set whether or not to show the button
        isTagged = corpus.isTreeTagged();
        isUserTagged = corpus.isUserTagged();
        // Once overrideShowButton has been called, corpus changes no longer decide whether the
        // arrow shows.
        if (!showOverride) {
            if (!isUserTagged && !isTagged)
                isShowButton = false;
            else
                isShowButton = true;
        }

        this.corpus = corpus;
        repaint();
    }
    
    /**
     * Overrides the default show button setting
     * @param isShowButton boolean to use for the showButton status.  True to
     * show, False to hide
     */
    public void overrideShowButton(boolean isShowButton) {
        this.isShowButton = isShowButton;
        showOverride = true;
    }
    
    /**
     * Override the paint to create the button
     * @param g Graphics object
     */
    @Override
    public void paint(Graphics g)  {
        super.paint(g);
        
        if (!isShowButton)
            return;
        
        Graphics2D gfx = (Graphics2D) g;
        
        //Create the triangle
        int buttonWidth = 16;
        int buttonHeight = (int) getBounds().getHeight();
        Rectangle textBounds = getBounds();
        // 3/2f is float division, so with the 16-pixel width the arrow starts 24 pixels left of
        // the right edge; integer 3/2 would give 16.
        int bx = (int) (textBounds.getX() +  textBounds.getWidth() - buttonWidth * (3/2f));
        int by = (int) textBounds.getY();
        buttonBounds = new Rectangle(bx, by, buttonWidth, buttonHeight);
        
        // Example: width 16 and height 30 give thirdX 4 and thirdY 10, so the triangle spans bx to
        // bx+16 at y 10 and points down to by+22 at bx+8.
        int thirdX = (int) (buttonWidth * 0.28f);
        int thirdY = (int) (buttonHeight * 0.35f);
        int[] xs = {bx, bx + buttonWidth, bx + (int) (buttonWidth * 0.5)};
        int[] ys = {thirdY, thirdY, by + (int) (buttonHeight - thirdX * 2.0)};
        Polygon caret = new Polygon(xs, ys, xs.length);
        
        //Render the triangle
        g.setColor(ARROW_COLOUR);
        gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.fillPolygon(caret);
    }
    
    @Override
    public void ancestorAdded(AncestorEvent event) {}

    @Override
    public void ancestorRemoved(AncestorEvent event) {}

    /**
     * Hides the popup when an ancestor moves
     * @param event AncestorEvent to handle
     */
    @Override
    public void ancestorMoved(AncestorEvent event) {
        // The popup is a separate window and does not follow the box, so it is hidden when the box
        // moves.
        if (popup != null && popup.isVisible())
            togglePopup();
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    /**
     * Monitor the focus state
     * @param e FocusEvent to handle
     */
    @Override
    public void focusLost(FocusEvent e) {
        Component source = e.getOppositeComponent();
        
        // With no opposite component the popup stays as it is; focus moving to the box itself or
        // into the popup also keeps it open.
        if (source != null && popup != null) {
            boolean isUs = source == this || SwingUtilities.isDescendingFrom(source, popup);
            if (!isUs && popup.isVisible())
                togglePopup();
        }
    }

    /**
     * Policy for necessary TABs to enable POS settings
     * @param e KeyEvent to dispatch
     * @return true if the TAB was appended to the text
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean handledTab = false;
        if ((e.getID() == KeyEvent.KEY_PRESSED) && (e.getKeyCode() == KeyEvent.VK_TAB) && (e.getComponent() == this)) {
            // TAB is taken as text while the box holds fewer than three tabs, giving at most four
            // tab-separated fields. Returning true stops it from moving focus; after that TAB
            // works as normal.
            handledTab = getText().chars().filter(c -> c == '\t').count() < 3;
            if (handledTab) {
                setText(getText() + "\t");
            }
        }
        return handledTab;
    }
    
	@Override
	public void keyTyped(KeyEvent e) {
		String getText = getText();
		// keyTyped runs before the character reaches the document, so the resulting text is built
		// here by inserting the character at the caret.
		String current = getText
				.substring(0, getCaretPosition())
				+ e.getKeyChar()
				+ getText.substring(getCaretPosition());
		_queryText = current;
		if (compiled == null || !isShowButton || current.trim().isEmpty() || e.isActionKey()) {
			return;
		} else {
			// Typing changes the query, so a search file chosen in the popup is dropped.
			if (advanced.hasSearchFile()) {
				advanced.clearFile(); //get rid of file
			}
			// addKeyListener also registers this listener on the popup's box, so events from there
			// arrive here too and are filtered out.
			if (e.getSource() != this) {
				return; //only operate on "real" user-input character keys
			} else {
				if (setAutocompleteSearchTerm(true)) {
					// The replacement text already contains the typed character, so the event is
					// consumed to keep it from being inserted a second time.
					e.consume(); //if a candidate is found, consume the event
				}
				return;
			}
		}
	}

	private boolean setAutocompleteSearchTerm(boolean renewList) {
		if (renewList) {
			_smartSearchCandidates.clear();
			// Sorting makes the first match, the one written into the box, the alphabetically
			// smallest candidate.
			String[] smartSearchKeysOrdered = compiled.keySet()
					.stream()
					.sorted()
					.toArray(String[]::new);
			//STEP1: CHARACTER FILTER
			//a) get queryText (and undo caret selection if needed)
			int currentCaretPos = getSelectedText()!=null?getSelectionStart():getCaretPosition();
			String _queryText = this._queryText.replace(getSelectedText()!=null?getSelectedText():"","");
			// Only a space marks the start of the word being completed; the chunk runs from there
			// through the typed character.
			for (String name : smartSearchKeysOrdered) {
				//NOTE: skip if the character after the caret is not whitespace and caret not at the end of text
				if (currentCaretPos+1 < _queryText.length()-1 && !Character.isWhitespace(_queryText.charAt(currentCaretPos+1))) {
					// The test does not depend on the name, so returning here on the first name
					// skips completion altogether.
					return false;
				}
				//b) task is to auto-complete word, not separation characters (tabs, space)
				int indexOfWordStart = _queryText.substring(0, currentCaretPos).lastIndexOf(' ')+1;
				//c) get just the chunk/word to match
				String _queryTextCh = _queryText.substring(indexOfWordStart, currentCaretPos+1);
				//d) do the actual matching work
				int lengthDiff = name.length()-_queryTextCh.length();
				// Example: text "ab", caret 2 and 'c' typed give chunk "abc". Candidate "abcde"
				// has lengthDiff 2, so the box becomes "abcde" with "de" selected from 3 to 5.
				boolean sameSize = lengthDiff==0;
				boolean match = name.equals(_queryTextCh);
				if (!sameSize) {
					// Pattern.quote makes the typed text match literally, so this is a plain
					// prefix test.
					match = name.matches(Pattern.quote(_queryTextCh)+".*");
				}
				if (match) {
					_smartSearchCandidates.add(name);
					//STEP2: replace queryText with new query & select appropriate part of caret
					if (_smartSearchCandidates.size() == 1) {
						// Only the first candidate is written into the box; the rest wait for Page
						// Up/Down.
						setText(_queryText.substring(0, indexOfWordStart) + name + _queryText.substring(currentCaretPos+1));
						if (!sameSize) {
							setCaretPosition(currentCaretPos+1); //go to origin of selection caret
							select(currentCaretPos+1, currentCaretPos+1+lengthDiff); //select on the added characters
							_smartSearchRollIndex = 0; //start from first candidate
						}
					}
				}
			}
			return _smartSearchCandidates.size()>0;
		} else {
			
			//replace current selection with nothing, resulting in _queryText 
			replaceSelection("");
			//STEP2: replace queryText with new query & select appropriate part of caret
			int currentCaretPos = getCaretPosition();
			// With the completion removed, the box text matches _queryText again and the caret
			// sits at the end of the typed prefix.
			String _queryText = this._queryText;
			int indexOfWordStart = _queryText.substring(0, currentCaretPos).lastIndexOf(' ')+1;
			String _queryTextCh = _queryText.substring(indexOfWordStart, currentCaretPos);
			// The caller has already kept _smartSearchRollIndex within the list bounds.
			String name = _smartSearchCandidates.get(_smartSearchRollIndex);
			int lengthDiff = name.length()-_queryTextCh.length();
			boolean sameSize = lengthDiff==0;
			setText(_queryText.substring(0, indexOfWordStart) + name + _queryText.substring(currentCaretPos));
			if (!sameSize) {
				setCaretPosition(currentCaretPos); //go to origin of selection caret
				select(currentCaretPos, currentCaretPos+lengthDiff); //select on the added characters
			}
			return true;
		}
	}
	
	public void resetHistoryAndSmartSearchRollFlags() {
		// -1 in both indexes means not rolling through history or candidates.
		_historyRollIndex = -1;
		_smartSearchRollIndex = -1;
		_smartSearchCandidates.clear();
		_queryText = "";
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		switch (code) {
		//START SEARCH
			case KeyEvent.VK_ENTER:
				// A selection here is a pending completion. Enter accepts it by moving the caret
				// to the end, and consuming the event keeps the field's own Enter action from
				// firing.
				if (getSelectedText()!=null) {
					int len = getText().length();
					select(len, len);
					e.consume();
				} else {
					resetHistoryAndSmartSearchRollFlags();
				}
				return;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		switch(e.getKeyCode()) {
			case KeyEvent.VK_UP: 
				//PAST SEARCHES
				if (history.size() > 0) {
					// Index -1 stands for the typed text. Down steps from the oldest entry at 0
					// toward the newest; Up steps back, and going past 0 restores the typed text.
					_historyRollIndex--;
					if (_historyRollIndex < 0) {
						_historyRollIndex = -1; //don't want it to be less than -1
						setText(_queryText);
						break;
					} 
					setSearchTerm(history.get(_historyRollIndex));
				}
				break;
			case KeyEvent.VK_DOWN:
				//PAST SEARCHES
				if (history.size() > 0) {
					_historyRollIndex++;
					// Stays on the newest entry instead of running past the end.
					if (_historyRollIndex == history.size()) {
						_historyRollIndex--;
						break;
					} 
					setSearchTerm(history.get(_historyRollIndex));
				}
				break;
			case KeyEvent.VK_PAGE_UP:
				//SMART SEARCH
				if (_smartSearchCandidates.size()>0) {
					_smartSearchRollIndex--;
					if (_smartSearchRollIndex < 0) {
						_smartSearchRollIndex = -1; //don't want it to be less than -1
						// Going below the first candidate strips the completion and leaves only
						// the typed prefix.
						replaceSelection(""); //remove the auto-completed part
						break;
					}
					setAutocompleteSearchTerm(false);
				}
				break;
			case KeyEvent.VK_PAGE_DOWN:
				//SMART SEARCH
				if (_smartSearchCandidates.size()>0) {
					_smartSearchRollIndex++;
					// Stays on the last candidate.
					if (_smartSearchRollIndex == _smartSearchCandidates.size()) {
						_smartSearchRollIndex--;
						break;
					}
					setAutocompleteSearchTerm(false);
				}
				break;
		}
	}

	@Override
	public void modelUpdated() {
	}
	
	@Override
    public void activeCorpusChanged(Corpus selection) {
        // A null selection keeps the previous corpus.
        if (selection != null)
            setCorpus(selection);
    }

	@Override
	public synchronized void addKeyListener(KeyListener l) {
		// Listeners also go to the popup's box, so keys typed there reach the same handlers;
		// advanced must already be set.
		super.addKeyListener(l);
		advanced.addBoxKeyListener(l);
	}

}
