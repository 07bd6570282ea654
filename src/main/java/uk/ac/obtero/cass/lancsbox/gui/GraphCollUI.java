/*
 * Builds and runs the main application window: a bar of tool buttons above a tabbed pane, with a
 * status bar underneath. The constructor sizes both bars from the font height, lays out the
 * components, installs the corpora tab and publishes the status bar, frame and tab pane to static
 * fields of GUIUtils before showing the window. Button clicks reach actionPerformed, which checks
 * the shared model in GUISettingsManager for a corpus or word list and then opens a new tool tab.
 * The status bar also holds toggles that show or hide the statistics and log tabs, and a button
 * for the credits popup.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import com.esotericsoftware.minlog.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.gui.corpora.CorporaTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.graph.GraphPanel;
import uk.ac.obtero.cass.lancsbox.gui.keywords.KeywordsOuterPanel;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.gui.log.LogTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.ngram.NgramsOuterPanel;
import uk.ac.obtero.cass.lancsbox.gui.popups.CreditsPopup;
import uk.ac.obtero.cass.lancsbox.gui.stats.StatsTabPanel;
import uk.ac.obtero.cass.lancsbox.gui.text.TextPanel;
import uk.ac.obtero.cass.lancsbox.gui.whelk.WhelkPanel;
import uk.ac.obtero.cass.lancsbox.gui.wizard.panel.WizardPanel;
import uk.ac.obtero.cass.lancsbox.model.BagOfWords;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.load.CorpusFactory;

public class GraphCollUI extends JFrame implements ActionListener {

	private static final int MIN_WIDTH = 700;
	private static final int MIN_HEIGHT = 500;
	/**
	 * Longest label maxLenghtString returns unchanged; anything longer is cut to this many
	 * characters, ellipsis included.
	 */
	public static final int MAX_SEARCH_LABEL_WIDTH = 20;
	/**
	 * Read once, when the class loads, from the "colours.bar" setting, with dark grey (76,76,76)
	 * as the fallback.
	 */
	public static final Color BUTTON_BACKGROUD = GUISettingsManager.getColor("colours.bar", new Color(76,76,76));

	/**
	 * Gray outline with 4 px of horizontal padding inside, shared by every toggle and button
	 * placed on the status bar.
	 */
	private static final Border STATUS_BUTTON_BORDER = BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(0, 4, 0, 4));

	private JDialog corpusSelecPopup = null;
	private JDialog creditsPopup = null;

	private TabPanel corporaTab = null;
	private TabPanel statsTab = null;
	private TabPanel wizardTab = null;
	/**
	 * Maps each status-bar toggle to the tab it shows or hides; insertion order keeps the
	 * statistics toggle before the log toggle.
	 */
	private LinkedHashMap<JToggleButton, TabPanel> toggles = new LinkedHashMap<>();

	private Corpus corpus = null;

	/**
	 * Fixed size for the top bar and the status bar: 200 wide and 1.5 times the font line height
	 * tall, so a 16 px font gives 24 px.
	 */
	protected Dimension heightLimit = null;

	/**
	 * Creates new form GraphCollUI
	 */
	public GraphCollUI() {
		super("#ObteroBox 6.0");

		// Measured before any component exists, because both the icon size and heightLimit are
		// derived from this font height.
		FontMetrics fm = getFontMetrics(ObteroBox.FONT);
		float height = fm.getHeight();
		// Makes the shared default icon square, with each side equal to the font line height.
		GUISettingsManager.DEAFULT_ICON_HEIGHT = (int)height;
		GUISettingsManager.DEAFULT_ICON_WIDTH = (int)height;
		
		// Must be set before initComponents, which hands heightLimit to tabPane, topBar and status
		// as their size limits.
		heightLimit = new Dimension(200, (int)(height*1.5f));
		initComponents();
		// Runs after initComponents because it uses tabPane and threeD, which that method creates.
		configureWindow();

		// Goes through the overridden resize, so the two bars are pinned to heightLimit once the
		// window is packed.
		resize(getSize());

		Log.info("gui", "New GUI instance started.");
		
		// Publishes the status bar, frame and tab pane as static fields so that other classes can
		// reach them; the progress listener below reads GUIUtils.status, so it has to be assigned
		// first.
		GUIUtils.status = status;
		GUIUtils.frame = this;
		GUIUtils.tabPane = tabPane;
		GUIUtils.status.setMessage(GUISettingsManager.getString("statusbar.welcome_message"));
		CorpusFactory.setProgressListener(GUIUtils.status);
		// Must follow the GUIUtils assignments, because it registers the log tab with the shared
		// model and fills the status bar.
		addStatusControls();

		// Every tool button except the hidden threeD gets a hover listener.
		kwic.addMouseListener(new ButtonHoverListener(kwic));
		whelk.addMouseListener(new ButtonHoverListener(whelk));
		graphcoll.addMouseListener(new ButtonHoverListener(graphcoll));
		words.addMouseListener(new ButtonHoverListener(words)); 
		ngrams.addMouseListener(new ButtonHoverListener(ngrams)); 
		text.addMouseListener(new ButtonHoverListener(text)); 
		wizard.addMouseListener(new ButtonHoverListener(wizard)); 

		text.setVisible(true);
		// Shown only after all components, tabs and status controls are in place.
		this.setVisible(true);

	}
	
	/**
	 * Pins topBar and status to heightLimit through all four size properties. It then drops any
	 * sizes the frame's layout has cached (when that layout is a LayoutManager2) and revalidates,
	 * so the next layout pass honours the fixed bar heights.
	 */
	public void resizePanels() {
		topBar.setMinimumSize(heightLimit);
		topBar.setPreferredSize(heightLimit);
		topBar.setSize(heightLimit);
		topBar.setMaximumSize(heightLimit);
		
		status.setMinimumSize(heightLimit);
		status.setPreferredSize(heightLimit);
		status.setSize(heightLimit);
		status.setMaximumSize(heightLimit);
		
		LayoutManager lm = getLayout();
		if (lm instanceof LayoutManager2) {
			((LayoutManager2)lm).invalidateLayout(this);
		}
		
		revalidate();
		repaint();
	}
	
	@Override
	public void resize(Dimension size) {
		super.resize(size);
		resizePanels();
	}

	/**
	 * Shortens a label for display, for example a 25-character string becomes its first 17
	 * characters plus "...", 20 in total; strings of 20 characters or fewer come back as they are.
	 */
	public static final String maxLenghtString(String s) {
		if (s.length() <= MAX_SEARCH_LABEL_WIDTH)
			return s;

		s = s.substring(0, MAX_SEARCH_LABEL_WIDTH - 3) + "...";

		return s;
	}

	private void configureWindow() {
		setMinimumSize(new Dimension(GraphCollUI.MIN_WIDTH, GraphCollUI.MIN_HEIGHT));
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		corporaTab = new CorporaTabPanel(tabPane);

		// Clears any tabs first, so the corpora tab sits alone at index 0 and is selected.
		tabPane.removeAll();
		int i = 0;
		tabPane.insertTab(corporaTab.getName(), null, corporaTab, corporaTab.getName(), i);
		tabPane.setToolTipTextAt(i, "Load data/Download");
		tabPane.setSelectedComponent(corporaTab);

		this.setIconImage(GUISettingsManager.getImage("icons.frame"));
		// The 3d button stays in the top bar layout but is never shown.
		threeD.setVisible(false);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
	private void initComponents() {

		// Creates every component before configuring any, since the group layouts below refer to
		// all of them.
		tabPane = new javax.swing.JTabbedPane();
		topBar = new javax.swing.JPanel();
		kwic = new GCButton();
		graphcoll = new GCButton();
		threeD = new GCButton();
		words = new GCButton();
		text = new GCButton();
		whelk = new GCButton();
		ngrams = new GCButton();
		wizard = new GCButton();
		status = new StatusBar();

		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setLocationByPlatform(true);
		setPreferredSize(new Dimension(
				GUISettingsManager.getInt("window.size.width"), GUISettingsManager.getInt("window.size.height")));

		tabPane.setBackground(GUISettingsManager.getColor("colours.bar", new Color(76,76,76)));
		tabPane.setMaximumSize(heightLimit);
		tabPane.setMinimumSize(new java.awt.Dimension(10, 30));
		tabPane.setOpaque(true);
		tabPane.setPreferredSize(heightLimit);

		topBar.setBackground(GUISettingsManager.getColor("colours.bar", new Color(76,76,76)));
		topBar.setMaximumSize(heightLimit);
		topBar.setMinimumSize(heightLimit);
		topBar.setPreferredSize(heightLimit);

		kwic.setBackground(GraphCollUI.BUTTON_BACKGROUD);
		kwic.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.SystemColor.controlLtHighlight));
		kwic.setForeground(java.awt.SystemColor.controlLtHighlight);
		kwic.setText("KWIC");
		kwic.setToolTipText(GUISettingsManager.getString("buttons.tooltip.kwic"));
		kwic.setActionCommand("kwic");
		kwic.setContentAreaFilled(false);
		kwic.setFont(kwic.getFont());
		kwic.setMaximumSize(null);
		kwic.setMinimumSize(null);
		kwic.setOpaque(true);
		kwic.setPreferredSize(new java.awt.Dimension(80, 14));
		kwic.setRequestFocusEnabled(false);
		// KWIC has two listeners: the empty kwicActionPerformed handler and this frame's
		// actionPerformed, which does the actual work.
		kwic.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				GraphCollUI.this.kwicActionPerformed(evt);
			}
		});
		kwic.addActionListener(this);

		graphcoll.setBackground(GraphCollUI.BUTTON_BACKGROUD);
		graphcoll.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.SystemColor.controlLtHighlight));
		graphcoll.setForeground(java.awt.SystemColor.controlLtHighlight);
		graphcoll.setText("GraphColl");
		graphcoll.setToolTipText(GUISettingsManager.getString("buttons.tooltip.graph"));
		graphcoll.setActionCommand("graph");
		graphcoll.setContentAreaFilled(false);
		graphcoll.setFont(graphcoll.getFont());
		graphcoll.setMaximumSize(null);
		graphcoll.setMinimumSize(null);
		graphcoll.setOpaque(true);
		graphcoll.setPreferredSize(new java.awt.Dimension(80, 14));
		graphcoll.setRequestFocusEnabled(false);
		graphcoll.addActionListener(this);

		threeD.setText("3d");
		threeD.setFont(threeD.getFont());
		// Only threeD is routed to its own handler instead of to actionPerformed; that handler is
		// empty.
		threeD.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				GraphCollUI.this.threeDActionPerformed(evt);
			}
		});

		words.setBackground(GraphCollUI.BUTTON_BACKGROUD);
		words.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.SystemColor.controlLtHighlight));
		words.setForeground(java.awt.SystemColor.controlLtHighlight);
		words.setText("Words");
		words.setToolTipText(GUISettingsManager.getString("buttons.tooltip.keywords"));
		words.setActionCommand("keywords");
		words.setContentAreaFilled(false);
		words.setFont(words.getFont());
		words.setMaximumSize(null);
		words.setMinimumSize(null);
		words.setOpaque(true);
		words.setPreferredSize(new java.awt.Dimension(80, 14));
		words.setRequestFocusEnabled(false);
		words.addActionListener(this);

		text.setBackground(GraphCollUI.BUTTON_BACKGROUD);
		text.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.SystemColor.controlLtHighlight));
		text.setForeground(java.awt.SystemColor.controlLtHighlight);
		text.setText("Text");
		text.setToolTipText(GUISettingsManager.getString("buttons.tooltip.text"));
		text.setActionCommand("text");
		text.setContentAreaFilled(false);
		text.setFont(text.getFont());
		text.setMaximumSize(null);
		text.setMinimumSize(null);
		text.setOpaque(true);
		text.setPreferredSize(new java.awt.Dimension(80, 14));
		text.setRequestFocusEnabled(false);
		text.addActionListener(this);

		whelk.setBackground(GraphCollUI.BUTTON_BACKGROUD);
		whelk.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.SystemColor.controlLtHighlight));
		whelk.setForeground(java.awt.SystemColor.controlLtHighlight);
		whelk.setText("Whelk");
		whelk.setToolTipText(GUISettingsManager.getString("buttons.tooltip.whelk"));
		whelk.setActionCommand("whelk");
		whelk.setContentAreaFilled(false);
		whelk.setFont(whelk.getFont());
		whelk.setMaximumSize(null);
		whelk.setMinimumSize(null);
		whelk.setOpaque(true);
		whelk.setPreferredSize(new java.awt.Dimension(80, 14));
		whelk.setRequestFocusEnabled(false);
		whelk.addActionListener(this);

		ngrams.setBackground(GraphCollUI.BUTTON_BACKGROUD);
		ngrams.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.SystemColor.controlLtHighlight));
		ngrams.setForeground(java.awt.SystemColor.controlLtHighlight);
		ngrams.setText("Ngrams");
		ngrams.setToolTipText(GUISettingsManager.getString("buttons.tooltip.ngram"));
		ngrams.setActionCommand("ngrams");
		ngrams.setContentAreaFilled(false);
		ngrams.setFont(ngrams.getFont());
		ngrams.setMaximumSize(null);
		ngrams.setMinimumSize(null);
		ngrams.setOpaque(true);
		ngrams.setPreferredSize(new java.awt.Dimension(80, 14));
		ngrams.setRequestFocusEnabled(false);
		ngrams.addActionListener(this);

		wizard.setBackground(GraphCollUI.BUTTON_BACKGROUD);
		wizard.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.SystemColor.controlLtHighlight));
		wizard.setForeground(java.awt.SystemColor.controlLtHighlight);
		wizard.setText("Wizard");
		wizard.setToolTipText("Wizard tool");
		wizard.setActionCommand("wizard");
		wizard.setContentAreaFilled(false);
		wizard.setFont(wizard.getFont());
		wizard.setOpaque(true);
		wizard.setPreferredSize(new java.awt.Dimension(80, 14));
		wizard.setRequestFocusEnabled(false);
		wizard.addActionListener(this);

		// Buttons sit in one row with no gaps between them; each may shrink to 0 wide and grow
		// without limit, and all are 21 px high by default.
		javax.swing.GroupLayout topBarLayout = new javax.swing.GroupLayout(topBar);
		topBar.setLayout(topBarLayout);
		topBarLayout.setHorizontalGroup(
				topBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						topBarLayout.createSequentialGroup()
								.addComponent(threeD, javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(kwic, javax.swing.GroupLayout.PREFERRED_SIZE, 0,
										Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(graphcoll, javax.swing.GroupLayout.PREFERRED_SIZE, 0,
										Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(whelk, javax.swing.GroupLayout.PREFERRED_SIZE, 0,
										Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(words, javax.swing.GroupLayout.PREFERRED_SIZE, 0,
										Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(ngrams, javax.swing.GroupLayout.PREFERRED_SIZE, 0,
										Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(text, javax.swing.GroupLayout.PREFERRED_SIZE, 0,
										Short.MAX_VALUE)
								.addGap(0, 0, 0).addComponent(wizard, javax.swing.GroupLayout.PREFERRED_SIZE, 0,
										Short.MAX_VALUE)));
		topBarLayout.setVerticalGroup(topBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(threeD, javax.swing.GroupLayout.PREFERRED_SIZE, 21, Short.MAX_VALUE)
				.addComponent(graphcoll, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
				.addComponent(kwic, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
				.addComponent(whelk, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
				.addComponent(words, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
				.addComponent(ngrams, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
				.addComponent(text, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE)
				.addComponent(wizard, javax.swing.GroupLayout.DEFAULT_SIZE, 21, Short.MAX_VALUE));

		status.setMaximumSize(heightLimit);
		status.setMinimumSize(heightLimit);
		status.setPreferredSize(heightLimit);

		// Stacks the top bar, the tab pane and the status bar vertically with no gaps. The tab
		// pane is the only row that takes up extra height (preferred 559); the two bars stay at
		// their preferred heights.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(tabPane, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(topBar, javax.swing.GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
						.addComponent(status, javax.swing.GroupLayout.DEFAULT_SIZE,
								javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
								.addComponent(topBar, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(0, 0, 0)
								.addComponent(tabPane, javax.swing.GroupLayout.DEFAULT_SIZE, 559, Short.MAX_VALUE)
								.addGap(0, 0, 0)
								.addComponent(status, javax.swing.GroupLayout.PREFERRED_SIZE, 19,
										javax.swing.GroupLayout.PREFERRED_SIZE)));

		pack();
	}// </editor-fold>//GEN-END:initComponents

	private void threeDActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_threeDActionPerformed
	}// GEN-LAST:event_threeDActionPerformed

	private void kwicActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_kwicActionPerformed
	}// GEN-LAST:event_kwicActionPerformed

	@Override
	public void actionPerformed(ActionEvent e) {
		final String act = e.getActionCommand();
		final Corpus def = GUISettingsManager.model.getCorpus();
		
		// Text, KWIC, GraphColl and Whelk need the model's active corpus; Words and Ngrams are
		// checked later because a word list can stand in for a corpus.
		final boolean needsACorpus = act.equals("text") || act.equals("kwic") || act.equals("graph")
				|| act.equals("whelk");
		final boolean hasNoCorpus = needsACorpus && def == null;
		final boolean hasNoWordlist = act.equals("keywords") && GUISettingsManager.model.getWordLists().isEmpty();
		
		// Only a missing corpus for one of the four corpus-bound tools stops here, with a warning.
		if (hasNoCorpus || (hasNoCorpus && hasNoWordlist)) {
			GUIUtils.showNoCorpusWarning();
			return;
		}

		switch (e.getActionCommand()) {
		case "text":
			newTextTab();
			break;
		case "keywords":
			// Words and Ngrams open only when corpusOrWordlistAvailable finds a corpus or at least
			// one word list; otherwise it has already shown the warning.
			if (corpusOrWordlistAvailable()) {
				newKeywordsTab();
			}
			break;
		case "ngrams":
			if (corpusOrWordlistAvailable()) {
				newNgramTab();
			}
			break;
		case "kwic":
			newKwicTab();
			break;
		case "graph":
			newGraphTab();
			break;
		case "whelk":
			newWhelkTab();
			break;
		case "show-credits":
			toggleCredits();
			break;
		case "wizard":
			newWizardTab();
			break;
		default:
			break;
		}
	}

	
	/**
	 * Closes the credits popup if it is still displayable, otherwise builds a new one, so one
	 * button both opens and closes it. The field is cleared on close, so the next call creates a
	 * fresh popup.
	 */
	public void toggleCredits() {
		if (creditsPopup != null && creditsPopup.isDisplayable()) {
			creditsPopup.dispose();
			creditsPopup = null;
		} else {
			creditsPopup = GUIUtils.showCustomPopup(GUISettingsManager.getString("buttons.tooltip.about"), new CreditsPopup());
			creditsPopup.setAlwaysOnTop(true);
			creditsPopup.setModal(true);
			creditsPopup.setResizable(false);
			creditsPopup.setLocationRelativeTo(null);
		}
	}

	/**
	 * Shows or hides the tab mapped to this toggle: when the tab is absent from tabPane it is
	 * inserted at index 0 and selected, otherwise it is removed.
	 */
	private void toggleTab(JToggleButton toggle) {
		TabPanel tab = toggles.get(toggle);

		int index = tabPane.indexOfComponent(tab);

		if (index == -1) {
			tabPane.insertTab(tab.getName(), null, tab, tab.getName(), 0);
			tabPane.setSelectedComponent(tab);
		} else {
			tabPane.removeTabAt(index);
		}

	}

	/**
	 * Puts the credits button and the toggles of the statistics and log tabs on the status bar.
	 * Both tabs start hidden; the log tab receives the model's log.
	 */
	private void addStatusControls() {
		// Each tab is given tabPane; removing it again in the loop below makes both start hidden,
		// whatever their constructors do with tabPane.
		statsTab = new StatsTabPanel(tabPane);
		LogTabPanel logTab = new LogTabPanel(tabPane);
		// The log tab becomes the model's logger, so it receives messages even while it is hidden.
		GUISettingsManager.model.setLogger(logTab);

		JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		controls.setOpaque(false);
		for (TabPanel tab : new TabPanel[] { statsTab, logTab }) {
			tabPane.remove(tab);
			JToggleButton toggle = new JToggleButton(tab.getName());
			toggle.setBorder(STATUS_BUTTON_BORDER);
			// The lambda captures this loop's toggle, so each button switches only its own tab.
			toggle.addActionListener(e -> toggleTab(toggle));
			toggles.put(toggle, tab);
			controls.add(toggle);
		}
		JButton credits = new JButton(GUISettingsManager.getString("buttons.tooltip.about"));
		credits.setBorder(STATUS_BUTTON_BORDER);
		// The credits button shares actionPerformed with the tool buttons and is told apart by
		// this command.
		credits.setActionCommand("show-credits");
		credits.addActionListener(this);
		controls.add(credits);
		status.add(controls, BorderLayout.WEST);
	}

	public void newKwicTab() {
		// None of the new*Tab methods keeps the object it builds; each passes tabPane to the
		// constructor, which is its only link to the window.
		new SplitTab(tabPane, "KWIC", new KwicPanel(), new KwicPanel());
	}

	public void newGraphTab() {
		new SplitTab(tabPane, "Graph", new GraphPanel(), new GraphPanel());
	}

	/**
	 * Same as newGraphTab, but the caller supplies both graph panels.
	 */
	public void newGraphTabWizard(GraphPanel gp, GraphPanel gp2) {
		new SplitTab(tabPane, "Graph", gp, gp2);
	}

	public void newKeywordsTab() {
		new KeywordsOuterPanel(tabPane, "Words");
	}

	public void newNgramTab() {
		new NgramsOuterPanel(tabPane, "Ngrams");
	}

	public void newTextTab() {
		// A blank TextPanel first checks the active corpus; a tab opens only if that check passes,
		// pairing a panel bound to the corpus with the blank one.
		Corpus active = GUISettingsManager.model.getCorpus();
		TextPanel blank = new TextPanel();
		if (blank.checkCorpus(active))
			new SplitTab(tabPane, "Text", new TextPanel(active), blank);
	}

	public void newWhelkTab() {
		// The same KwicPanel is both the first half of the split and the panel the WhelkPanel is
		// given, so the two halves share it.
		KwicPanel kwic = new KwicPanel();
		SplitTab tab = new SplitTab(tabPane, "Whelk", kwic, new WhelkPanel(kwic));
		SplitPanel split = tab.getSplitPanel();
		// The split panel's toggle is switched on once the tab is built.
		split.toggleShowHide(true);
	}

	private void newWizardTab() {
		// Starts at index 1, so index 0 is skipped; the first WizardPanel found is selected
		// instead of opening another, and wizardTab is left as it is.
		for (int ti = 1; ti < tabPane.getTabCount(); ti++) {
			if (tabPane.getComponentAt(ti) instanceof WizardPanel) {
				tabPane.setSelectedIndex(ti);

				return;
			}
		}
		// Kept in wizardTab so that focusWizardTab can select it later.
		wizardTab = new WizardPanel(tabPane, "Wizard");
	}

	public void closeLastTab() {
		// Precondition: at least one tab exists, since removeTabAt(-1) throws.
		tabPane.removeTabAt(tabPane.getTabCount() - 1);
	}

	public void focusWizardTab() {
		// Does nothing until a wizard tab has been created by newWizardTab.
		if (wizardTab != null)
			tabPane.setSelectedComponent(wizardTab);
	}

	/**
	 * Returns true when the model has an active corpus or at least one word list. Otherwise it
	 * shows the no-corpus warning and returns false, so callers need only branch on the result.
	 */
	private boolean corpusOrWordlistAvailable() {
		BagOfWords c = GUISettingsManager.model.getCorpus();
		BagOfWords wl = null;

		if (!GUISettingsManager.model.getWordLists().isEmpty()) {
			// Only the first word list is read, just to test that one exists.
			wl = GUISettingsManager.model.getWordLists().iterator().next();
		}

		if (c == null && wl == null) {
			GUIUtils.showNoCorpusWarning();

			return false;
		}

		return true;
	}

	// Variables declaration//GEN-BEGIN:variables
	private GCButton graphcoll;
	private GCButton kwic;
	private GCButton ngrams;
	private StatusBar status;
	private javax.swing.JTabbedPane tabPane;
	private GCButton text;
	private GCButton threeD;
	private javax.swing.JPanel topBar;
	private GCButton whelk;
	private GCButton wizard;
	private GCButton words;
	// End of variables declaration//GEN-END:variables
}
