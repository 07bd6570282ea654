/*
 * A Swing container that stacks a search bar, a separator, a top content panel, a show/hide bar
 * and a bottom content panel, and sends searches and saves to whichever content panel is active. A
 * static AWT mouse listener makes a panel active when it is left-clicked once; setActive then
 * moves the highlight border and points the search box at that panel's corpus. The show/hide bar
 * resizes the two areas through refreshHeights and tells every SplitPanelListener about the
 * change. The highlight, height and search logic all read topPan and bottomPan, so both should be
 * set through the constructor or setTop/setBottom before the panel is used.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import com.esotericsoftware.minlog.Log;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import uk.ac.obtero.cass.lancsbox.model.BatchSearch;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;

public class SplitPanel extends javax.swing.JPanel implements ActionListener, ComponentListener, java.awt.event.KeyListener {
    protected JDialog advancedSearch = null;
   
    private javax.swing.JPanel bottom;
    private javax.swing.JPanel buttons;
    private javax.swing.JButton save;
    private AdvancedSearchBox search;
    private javax.swing.JButton searchButton;
    private javax.swing.JSeparator sep;
    private javax.swing.JToggleButton showHide;
    private javax.swing.JPanel top;

    
    /**
     * Each listener is told when a panel is set and when the split is toggled; listeners added in
     * the constructor are registered before the panels are set, so they also receive the first
     * addedPanel calls.
     */
    public ArrayList<SplitPanelListener> splitListeners = new ArrayList<SplitPanelListener>();
    public static Color HIGHLIGHT;
    
    protected boolean useHighlight = true;

    // Glyphs for collapse / extend bottom panels.
    //  Uses U+25BC & U+25B2
    protected String up = "\u25BC\u25BC\u25BC", down = "\u25B2\u25B2\u25B2";
    /**
     * Single source of truth for the active panel: getActive returns topPan when true and
     * bottomPan when false, and getInactive returns the other one.
     */
    protected boolean topSelected = true;
    /**
     * In drawer mode, opening the split shrinks the top area to its minimum height instead of
     * halving the space (see refreshHeights).
     */
    protected boolean isDrawer = false;

    /**
     * The content panels supplied by callers, held inside the layout holders top and bottom that
     * initComponents builds.
     */
    protected JPanel topPan = null, bottomPan = null;
    
    /**
     * Re-attached to each new content panel by setTop/setBottom, so the owner keeps hearing
     * property changes after a panel is swapped.
     */
    protected java.beans.PropertyChangeListener titleListener = null;
    
    static {
	// global active panel listener, always listening ...
	Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() { 
		public void eventDispatched(AWTEvent event) {
		    
		    if (event instanceof MouseEvent) {

		        MouseEvent e = (MouseEvent) event;
                        

		        if (e.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(e)) {
		            
		            Component source = (Component) e.getSource();

		            // Finds the nearest SplitPanel around the clicked component; a click outside
		            // any SplitPanel is ignored unless the source is itself a SplitPanel.
		            SplitPanel parentPanel = (SplitPanel) SwingUtilities.getAncestorOfClass(SplitPanel.class, source);

		            if (parentPanel != null || source instanceof SplitPanel) {
                                
		                if (source instanceof SplitPanel)
		                    parentPanel = (SplitPanel) source;

		                Component potential = source;

		                // search until we find a GCPanel
		                while (!(potential instanceof GCPanel)) {
		                    potential = potential.getParent();
		                    if (potential == null) return;
		                }

		                GCPanel topOrBottom = (GCPanel) potential;
		                parentPanel.setActive(topOrBottom);
		            }
		        }
		    }
		}
		},
		java.awt.AWTEvent.MOUSE_EVENT_MASK);
            
    // Read once when the class loads, with blue as the fallback, and shared by every SplitPanel.
    HIGHLIGHT = GUISettingsManager.getColor("colours.highlight", Color.BLUE);
    }
     
    public SplitPanel() {
        this(null, null);
    }
    
    /**
     * initComponents has to run first, because setTop and setBottom add the panels into the
     * holders it creates. A null top or bottom is skipped. setBottom makes the bottom active, so
     * the later setActive(true) puts the highlight back on the top panel.
     */
    public SplitPanel(JPanel top, JPanel bottom) {
        initComponents();
        addComponentListener(this);
        search.addKeyListener(this);
        
        if (top instanceof SplitPanelListener)
            addSplitListener((SplitPanelListener)top);
        
        if (bottom instanceof SplitPanelListener)
            addSplitListener((SplitPanelListener)bottom);
              
        setTop(top);
        setBottom(bottom);
     
        // set the top panel as the default active panel
        setActive(true);
        
        // setVisible is overridden to call refreshHeights, which returns early until both panels
        // are present.
        setVisible(true);

        repaint();
    }
    
    /**
     * The listener is stored only after this(top, bottom) has run, so setTop/setBottom did not
     * attach it, and it is attached here by hand; both panels must therefore be non-null.
     */
    public SplitPanel(JPanel top, JPanel bottom, java.beans.PropertyChangeListener l) {
        this(top, bottom);
        titleListener = l;
        top.addPropertyChangeListener(l);
        bottom.addPropertyChangeListener(l);
    }
 
    public void addSplitListener(SplitPanelListener l) {
        splitListeners.add(l);
    }

    public void isDrawer(boolean b) {
        isDrawer = b;
    }

    /**
     * Turning highlighting off clears both borders; turning it back on redraws the bevel on the
     * panel that is active now.
     */
    public void useHighlight(boolean b) {
        useHighlight = b;
        if (!b) {
            topPan.setBorder(null);
            bottomPan.setBorder(null);
        }
        else
            setActive(topSelected);
    }
    
    // remove disk save and search buttons
    public void removeButtons() {
        // The heights are read before the sizes are zeroed, because the removed height is needed
        // afterwards to place the bottom holder.
        int buttonHeight = buttons.getHeight();

        java.awt.Dimension zero = new java.awt.Dimension(0, 0);
        buttons.setMinimumSize(zero);
        buttons.setPreferredSize(zero);
        buttons.setSize(zero);

        remove(buttons);

        int splitHeight = sep.getHeight();

        sep.setMinimumSize(zero);
        sep.setPreferredSize(zero);
        sep.setSize(zero);

        remove(sep);

        // The bottom holder is placed at the top holder's y minus the removed height;
        // refreshHeights(isDrawer, false) then gives the top holder all the free height and
        // collapses the bottom.
        int bottomHeight = buttonHeight + splitHeight;
        int x = 0, y = (int)top.getLocation().getY()-bottomHeight;
        bottom.setLocation(x, y);
        setActive(true);
        
        validate();
        repaint();

        refreshHeights(isDrawer, false);
    }

    public void setTop(JPanel top) {
        if (top == null)
            return;

        // Detaches the title listener from the panel being replaced so it stops reporting for a
        // panel that is no longer shown.
        if (titleListener != null)
            topPan.removePropertyChangeListener(titleListener);
        
        topPan = top;
        this.top.removeAll();
        this.top.add(topPan, BorderLayout.CENTER);
	// A newly set top panel becomes the active one.
	setActive(true);
        if (titleListener != null)
            topPan.addPropertyChangeListener(titleListener);
        
	validate();
	
	notifyPanelAdded(topPan);
    }

    public JPanel getTop() {
	return topPan;
    }

    public void setBottom(JPanel bottom) {
        if (bottom == null)
            return;

        if (titleListener != null)
            bottomPan.removePropertyChangeListener(titleListener);
 
        bottomPan = bottom;
        this.bottom.removeAll();
        this.bottom.add(bottomPan, BorderLayout.CENTER);
	// A newly set bottom panel becomes the active one, which moves the highlight and the search
	// box's corpus to it.
	setActive(false);
        
        if (titleListener != null)
            bottomPan.addPropertyChangeListener(titleListener);
	
        validate();
	
        notifyPanelAdded(bottomPan);
    }

    private void notifyPanelAdded(JPanel panel) {
	for (SplitPanelListener l : splitListeners) {
	    l.addedPanel(panel);
	}
    }
    
    public JPanel getBottom() {
	return bottomPan;
    }
    

    /**
     * Compares by identity; a panel that is neither the top nor the bottom leaves the active panel
     * unchanged.
     */
    public void setActive(GCPanel panelContents) {
        if (panelContents == getTop())
            setActive(true);
        else if (panelContents == getBottom())
            setActive(false);
    }
    
    
    // attempt to update the pinboard search panel when a panel changes
    private void setActive(boolean topActive) {
	// store the selected panel
        
        topSelected = topActive;
        
	JPanel active = getActive();
	JPanel inactive = getInactive();
        
	// The inactive panel loses its border before the active one gets the raised bevel in
	// HIGHLIGHT, so only one panel is outlined at a time.
	if (useHighlight) {
	    if (inactive != null) getInactive().setBorder(null);
	    if (active != null) {
		Border highlight = BorderFactory.createBevelBorder(BevelBorder.RAISED, HIGHLIGHT, HIGHLIGHT);
		active.setBorder(highlight);

	    }
	}
        
	// Only the disabling case is handled here, so the advanced-search button state is left as it
	// was when the panel does support advanced searches. A panel with no corpus keeps the search
	// box on the corpus it had before.
	if (active instanceof GCPanel) {
            // set the search bar to match the panels first
            if (!((GCPanel)active).supportsAdvancedSearches()){ //suppport for Advanced search is disabled
               search.overrideShowButton(false);
            }
            
            Corpus target = ((GCPanel)active).getCorpus();
            if (target != null) // if panel refers to a corpus
                search.setCorpus(target);

	}
    }
    
    public JPanel getActive() {
        if (topSelected)
            return topPan;
        else
            return bottomPan;
    }
    
    private JPanel getInactive() {
	if (!topSelected)
	    return topPan;
	else
	    return bottomPan;
    }
    

    // combines the names of the top and bottom panels
    public String getName(){
        if (getTop() == null || getBottom() == null)
            return super.getName();

        String typeSeperator = ":";

        String topName = getTop().getName();
        String bottomName = getBottom().getName();

        if (topName == null || bottomName == null) {
            return super.getName();
        }

        int topIndex = topName.indexOf(typeSeperator), bottomIndex =  bottomName.indexOf(typeSeperator);

        // When at least one name has no colon: identical names give that name, a top name with a
        // colon is used alone, and otherwise both are joined by a space, e.g. "A" and "X:B" give
        // "A X:B".
        if (topIndex == -1 || bottomIndex == -1) {           

            if (topName.equals(bottomName))
                return topName;

            // if only the top name has a type, use the top name alone
            if (topIndex != -1)
                return topName;
            else
                return topName + " " + bottomName;
        }
        
        String topType = topName.substring(0, topIndex);
        String bottomType = bottomName.substring(0, bottomIndex);

        String topTitle = topName.substring(topIndex + 1);
        String bottomTitle = bottomName.substring(bottomIndex + 1);

        if (topType.equals(bottomType)) {
           return topType + typeSeperator + " " + topTitle + ", " + bottomTitle;
        }
        else {
           return topType + typeSeperator + " " + topTitle + ", " + bottomType + typeSeperator + " " + bottomTitle;
        }
    }
    
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")

    private void initComponents() {//GEN-BEGIN:initComponents

        buttons = new javax.swing.JPanel();
        searchButton = new javax.swing.JButton();
        save = new javax.swing.JButton();
        search = new AdvancedSearchBox();
        sep = new javax.swing.JSeparator();
        top = new javax.swing.JPanel();
        showHide = new javax.swing.JToggleButton();
        bottom = new javax.swing.JPanel();

        searchButton.setText("Search");
        searchButton.setActionCommand("search");
        searchButton.addActionListener(this);

        save.setIcon(GUISettingsManager.getIcon("icons.save"));
        save.setToolTipText(GUISettingsManager.getString("buttons.tooltip.save"));
        save.setActionCommand("save");
        save.setBorderPainted(false);
        save.setContentAreaFilled(false);
        save.addActionListener(this);

        javax.swing.GroupLayout buttonsLayout = new javax.swing.GroupLayout(buttons);
        buttons.setLayout(buttonsLayout);
        buttonsLayout.setHorizontalGroup(
            buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, buttonsLayout.createSequentialGroup()
                .addGap(0, 0, 0)
                .addComponent(search, javax.swing.GroupLayout.PREFERRED_SIZE, 325, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchButton)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(save, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0))
        );
        buttonsLayout.setVerticalGroup(
            buttonsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(save, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(searchButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(search, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        top.setAlignmentY(0.0F);
        top.setPreferredSize(new java.awt.Dimension(400, 350));

        javax.swing.GroupLayout topLayout = new javax.swing.GroupLayout(top);
        top.setLayout(topLayout);
        topLayout.setHorizontalGroup(
            topLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        topLayout.setVerticalGroup(
            topLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 346, Short.MAX_VALUE)
        );

        // The GroupLayout above is replaced by a BorderLayout, so setTop can add the content panel
        // at CENTER; the same is done for the bottom holder.
        top.setLayout(new java.awt.BorderLayout());

        showHide.setBackground(GUISettingsManager.getColor("colours.bar", new java.awt.Color(76, 76, 76)));
        showHide.setForeground(java.awt.SystemColor.text);
        showHide.setText(down);
        showHide.setActionCommand("show-hide");
        showHide.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        showHide.setBorderPainted(false);
        showHide.setContentAreaFilled(false);
        showHide.setOpaque(true);
        showHide.addActionListener(this);

        bottom.setAlignmentY(0.0F);
        // With a preferred height of zero the bottom area starts collapsed until refreshHeights
        // gives it space.
        bottom.setPreferredSize(new java.awt.Dimension(400, 0));

        javax.swing.GroupLayout bottomLayout = new javax.swing.GroupLayout(bottom);
        bottom.setLayout(bottomLayout);
        bottomLayout.setHorizontalGroup(
            bottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        bottomLayout.setVerticalGroup(
            bottomLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        bottom.setLayout(new java.awt.BorderLayout());

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(top, javax.swing.GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
            .addComponent(showHide, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(bottom, javax.swing.GroupLayout.DEFAULT_SIZE, 437, Short.MAX_VALUE)
            .addComponent(buttons, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(sep)
        );
        // Stacked from top to bottom as buttons, separator, top holder, show/hide bar, bottom
        // holder. The bottom holder is sized by its preferred size, which is why refreshHeights
        // sets preferred sizes.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(buttons, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(sep, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(top, javax.swing.GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(showHide)
                .addGap(0, 0, 0)
                .addComponent(bottom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
    }//GEN-END:initComponents


    /**
     * The text of the show/hide button doubles as the open/closed state: the up string is set
     * while both areas are shown, and isShowBoth and componentResized read it back.
     */
    public void toggleShowHide(boolean show, boolean notifyListeners) {
        if (show) {
            refreshHeights(isDrawer, true);
            showHide.setText(up);
            revalidate();
        } else {
            refreshHeights(isDrawer, false);
            showHide.setText(down);
            revalidate();
        }

        // hideSplit and showSplit pass false here, so only a user toggle, or a caller that asks
        // for it, reaches the listeners.
        if (notifyListeners) {
            for (SplitPanelListener l : splitListeners) {
                l.splitToggled(show);
            }
        }
    }
    
    public boolean isShowBoth() {
        return showHide.getText().equals(up);
    }

    public void toggleShowHide(boolean show) {
        toggleShowHide(show, true);
    }

    /**
     * Uses bottomPan directly, so a bottom panel must already be set.
     */
    public void hideSplit() {
        // hide show/hide button ...
        showHide.setVisible(false);
        // hide bottom panel ...
        bottomPan.setVisible(false);
        // hide shown part of bottom panel ...
        toggleShowHide(false, false);

        // set active panel to top ...
        setActive(true);
    }

    public void showSplit() {
        showHide.setVisible(true);
        bottomPan.setVisible(true);
        toggleShowHide(true, false);
       
        // set active panel to bottom ...
        setActive(false);
    }

    /**
     * Splits the height left after the buttons, separator and show/hide bar. Closed: the top
     * holder gets all of it and the bottom gets zero. Open: each gets half. Open in drawer mode:
     * the roles swap and the top gets its content's minimum height. For a height of 600 with bars
     * of 30, 2 and 20, total is 548; open gives 274 each, and drawer mode with a minimum of 100
     * gives the top 100 and the bottom 448.
     */
    private void refreshHeights(boolean isDrawer, boolean split) {
        if (topPan == null || bottomPan == null) return;
                        
        JPanel bully = top, victim = bottom;

        if (isDrawer && split) {
            bully = bottom;
            victim = top;
        }

        int minHeight = (int)topPan.getMinimumSize().getHeight();
        
        int width = getWidth(), panHeight = getHeight();
        int buttonsHeight = buttons.getHeight(), sepHeight = sep.getHeight(), splitHeight = showHide.getHeight();

        int total = panHeight - (buttonsHeight + sepHeight + splitHeight);
        int zero = 0;

        if (split) {
            // Setting split to false here sends the victim to the zero branch below, which in
            // drawer mode holds minHeight instead of zero.
            if (isDrawer) {
                total -= minHeight;
                zero = minHeight;
                split = false;
            }
            else
                total = total / 2;
        }

        Dimension d = new Dimension();

        if (split)
            d.setSize(width, total);
        else
            d.setSize(width, zero);

        victim.setPreferredSize(d);
        victim.setMaximumSize(d);
        victim.setSize(d);

        float vHeight = victim.getHeight();

        d = new Dimension();
        d.setSize(width, total);

        bully.setPreferredSize(d);
        bully.setMaximumSize(d);
        bully.setSize(d);
    }

    /**
     * Recomputes the heights on every show, so the split matches the current open/closed state.
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b) refreshHeights(isDrawer, isShowBoth());
    }

    /**
     * Does nothing when the term is empty and no batch file is chosen. A batch file takes
     * precedence over the typed term and is run by a BatchSearch posted to the event queue, using
     * the active panel and the inactive one. Otherwise the active panel is searched directly and
     * has to be a GCPanel.
     */
    public void runSearch() {
        SearchTerm searchTerm = search.getSearchTerm();
        File batchFile = search.getSearchFile();

        if (searchTerm.getTerm().isEmpty() && batchFile == null) return;

        if(batchFile!=null) {
            JPanel active = getActive();
            
            if(active instanceof GCPanel){              
                BatchSearch searcher = new BatchSearch((GCPanel)active, (GCPanel)getInactive(), batchFile);
                SwingUtilities.invokeLater(searcher);
            }
        }
        else {
            GCPanel active = (GCPanel)getActive();
            active.search(searchTerm, null);
        }

        // After a search the focus moves to the active holder panel, away from the search box.
        search.resetHistoryAndSmartSearchRollFlags();
        if (topSelected)
           top.requestFocus();
        else // bottom selected
            bottom.requestFocus();
        
    }

    /**
     * The command strings are the ones set on the buttons in initComponents.
     */
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case "show-hide":
                // The toggle's selected state after the click decides whether the split opens or
                // closes.
                toggleShowHide(showHide.isSelected());
                break;
            case "search":
                Log.debug("SEARCH");
                runSearch();
                break;
            case "save":
                Log.debug("SAVE");
                GCPanel active = (GCPanel)getActive();
                active.save();
                break;
        }
    }

    /**
     * Keeps the split proportions after a resize, using the glyph on the show/hide button to know
     * whether the bottom is open.
     */
    public void componentResized(ComponentEvent e) {
        boolean isOpen = showHide.getText().equals(up);

        refreshHeights(isDrawer, isOpen);
        revalidate();
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void keyTyped(java.awt.event.KeyEvent e) {
    }

    /**
     * Registered on the search box in the constructor. Events that are already consumed are
     * skipped, and a handled Enter or Accept key is consumed so listeners that check isConsumed do
     * not act on it again.
     */
    public void keyPressed(java.awt.event.KeyEvent e) {
        if(e.isConsumed()) return;
        
        final int key = e.getKeyCode();
        if(key==java.awt.event.KeyEvent.VK_ENTER || key==java.awt.event.KeyEvent.VK_ACCEPT){       
            runSearch();

            e.consume();
        }
    }

    public void keyReleased(java.awt.event.KeyEvent e) {
    }
}
