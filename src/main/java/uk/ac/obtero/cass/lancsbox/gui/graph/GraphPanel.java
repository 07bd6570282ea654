/*
 * Shows a collocational network: a top bar of buttons opens popups for span, statistic, threshold
 * script, corpus and unit, and a split pane holds a collocate table beside a canvas that draws a
 * GraphScene. A search runs on a SwingWorker. It finds the collocates of a term within the
 * left/right window, scores them with the chosen Groovy statistic and threshold, and passes
 * everything to the scene, which also drives the table. Settings changes that would invalidate a
 * drawn graph go through checkDeleteGraph, which asks first and clears the graph. Only one search
 * runs at a time, gated by searcherWorker, and double-clicking a collocate starts the next one.
 */
package uk.ac.obtero.cass.lancsbox.gui.graph;

import com.esotericsoftware.minlog.Log;
import com.google.common.io.Files;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialogExt;
import uk.ac.obtero.cass.lancsbox.gui.GCPanel;
import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.SaveCallback;
import uk.ac.obtero.cass.lancsbox.gui.SplitTab;
import uk.ac.obtero.cass.lancsbox.gui.opengl.GCCanvasPanel;
import uk.ac.obtero.cass.lancsbox.gui.popups.CodePopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.CollocationPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.CorpusSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.StatSelectPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.UnitPopup;
import uk.ac.obtero.cass.lancsbox.gui.popups.WindowPopup;
import uk.ac.obtero.cass.lancsbox.gui.table.SearchCallback;
import uk.ac.obtero.cass.lancsbox.model.CollocationSearch;
import uk.ac.obtero.cass.lancsbox.model.Corpus;
import uk.ac.obtero.cass.lancsbox.model.FrequencyList;
import uk.ac.obtero.cass.lancsbox.model.ModelUpdateListener;
import uk.ac.obtero.cass.lancsbox.model.SDM.SearchTerm;
import uk.ac.obtero.cass.lancsbox.model.StatList;
import uk.ac.obtero.cass.lancsbox.model.Token;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyComparisonShim;
import uk.ac.obtero.cass.lancsbox.model.stats.GroovyScriptException;

/**for collocational networks
 *
 */
public class GraphPanel extends JPanel implements GCPanel, ActionListener, MouseListener, ModelUpdateListener {
	private static final String GRAPH_CLEAR_WARNING = "Warning: This change will delete the current graph. Is this okay?";
	/**
	 * Set when a new statistic is chosen; the next opening of the threshold popup reloads that
	 * statistic's default threshold script and resets the flag.
	 */
	boolean statChanged = false;
	/**
	 * Passed to each CollocationSearch so that windows stop at sentence boundaries; set from the
	 * span popup.
	 */
	boolean useSentenceBoundaries = false;
	/**
	 * Passed to the statistic as setUseAdjustedR before scoring; set from the span popup together
	 * with the boundary flag.
	 */
	boolean useWindowCorrection = false;
    /** The graph scene shown in the canvas */
    private GraphScene renderer = null;

	private Corpus corpus = null;
	private GroovyComparisonShim stat = null;
	/**
	 * Groovy threshold script text handed to compareFrequencies and setCollocations; edited
	 * through the threshold code popup.
	 */
	private String threshold = null;
	/**
	 * Window sizes in units to the left and right of the node, 5 each by default; the span popup
	 * rejects both being 0.
	 */
	private int left = 5;
	private int right = 5;
	/**
	 * Which frequency list searches use (token, lemma or POS); it also decides how a
	 * double-clicked collocate is turned into a SearchTerm.
	 */
	private Corpus.FL units = Corpus.FL.TOKEN;

	/**
	 * Settings key for the collocation statistics group, used to look up stats in the model and to
	 * fill the statistic popup.
	 */
	private static final String STATS = GUISettingsManager.getString("stats.dir.collocate");

	/**
	 * When this setting equals 1 the split pane divider is given zero size, so the user cannot
	 * drag it.
	 */
	private static final int LOCK_SLIDE = GUISettingsManager.getInt("slider.lock");


	/** The search thread */
	private Thread searcher = null;
	/** The popup dialogs */
	JDialog corpusPopup = null;
	/**
	 * Each popup field below is checked with isDisplayable so that its "show-" command toggles the
	 * popup: a second click disposes it.
	 */
	JDialog thresholdPopup = null;
	JDialog statPopup = null;
	JDialog windowPopup = null;
	JDialog unitPopup = null;

	/**
	 * Non-null while a search or an external graph load is running; both entry points refuse to
	 * start while it is set and clear it in done().
	 */
	private SwingWorker<Void, Void> searcherWorker;



	/**
	 * Builds a panel from the global model's current corpus and default collocation statistic. If
	 * there is no model or no stats, it returns right after layout and leaves renderer, corpus and
	 * stat null.
	 */
	public GraphPanel() {
		initComponents();

		if (LOCK_SLIDE == 1) {
			canvas_selected_split.setDividerSize(0);
		}

		canvas_selected_split.setDividerLocation(510);

		// getStats is called twice, once for the null test and once for the empty test; either
		// case stops construction here.
		if (GUISettingsManager.model == null || GUISettingsManager.model.getStats(STATS) == null
				|| GUISettingsManager.model.getStats(STATS).isEmpty()) {
			return;
		}
		renderer = new GraphScene();
		canvas.setScene(renderer);

		corpus = GUISettingsManager.model.getCorpus();
		stat = GUISettingsManager.model.getDefaultStat(STATS);


		// The threshold starts as the settings default for the default statistic, as
		// getThresholdScript does later.
		threshold = GUISettingsManager.getThresholdCode(stat);
		renderer.setSelectedItemPanel(selected);
		selected.setRenderer(renderer);
		selected.addMouseListener(this);
		renderer.setMouseListener(this);

		// With no term yet the tab is named plain "Graph".
		refreshTabName(null);
		if (getCorpus() == null) {
			GUIUtils.showNoCorpusWarning();
		} else {
			refreshLabels();

			// Key shortcuts are read from the whole AWT event stream rather than from this
			// component, so space works whichever child has focus.
			AWTEventListener globalKeyListener = new GlobalKeyListener(this);
			Toolkit.getDefaultToolkit().addAWTEventListener(globalKeyListener, AWTEvent.KEY_EVENT_MASK);
		}
	}

	/**
	 * Builds a panel with a caller-given corpus, statistic and threshold instead of reading them
	 * from the global model; otherwise it wires the scene, table and key listener as the default
	 * constructor does.
	 */
	public GraphPanel(Corpus corpus, String threshold, GroovyComparisonShim stat) {
		initComponents();
		
		if (LOCK_SLIDE == 1) {
			canvas_selected_split.setDividerSize(0);
		}

		canvas_selected_split.setDividerLocation(510);
		
		// Here the scene is always created, unlike the default constructor, whose early return can
		// skip it.
		renderer = new GraphScene();
		canvas.setScene(renderer);
		
		this.corpus = corpus;
		
		this.stat = stat;
		this.threshold = threshold;

		renderer.setSelectedItemPanel(selected);
		selected.setRenderer(renderer);
		selected.addMouseListener(this);
		renderer.setMouseListener(this);

		refreshTabName(null);
		if (getCorpus() == null) {
			GUIUtils.showNoCorpusWarning();
		} else {
			refreshLabels();
			
			AWTEventListener globalKeyListener = new GlobalKeyListener(this);
			Toolkit.getDefaultToolkit().addAWTEventListener(globalKeyListener, AWTEvent.KEY_EVENT_MASK);

		}
	}

	/**
	 * A non-null term makes the tab title "Graph: " followed by the term text, e.g. "Graph:
	 * house"; null gives "Graph".
	 */
	public void refreshTabName(SearchTerm term) {
		if (term != null) {
			setName("Graph: " + term.getTerm());
		} else {
			setName("Graph");
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is always
	 * regenerated by the Form Editor.
	 */
	@SuppressWarnings("unchecked")
	// <editor-fold defaultstate="collapsed" desc="Generated
	// Code">//GEN-BEGIN:initComponents
	private void initComponents() {

        topPan = new javax.swing.JPanel();
        clear = new javax.swing.JButton();
        statEdit = new javax.swing.JButton();
        spanEdit = new javax.swing.JButton();
        thresholdEdit = new javax.swing.JButton();
        corpusEdit = new javax.swing.JButton();
        corpusValue = new javax.swing.JLabel();
        thresholdValue = new javax.swing.JLabel();
        statsValue = new javax.swing.JLabel();
        spanValue = new javax.swing.JLabel();
        unit = new javax.swing.JButton();
        topSep = new javax.swing.JSeparator();
        canvas_selected_split = new javax.swing.JSplitPane();
        selected = new TablePanel();
        canvas = new GCCanvasPanel();

        // Buttons and value labels use the current font enlarged by 2 points; the dropdown buttons
        // are also bold and unbordered.
        clear.setFont(clear.getFont().deriveFont(clear.getFont().getSize()+2f));
        clear.setText("Clear");
        clear.setActionCommand("clear");
        clear.setMaximumSize(new java.awt.Dimension(75, 23));
        clear.setMinimumSize(new java.awt.Dimension(75, 23));
        clear.setPreferredSize(new java.awt.Dimension(75, 23));
        clear.addActionListener(this);

        statEdit.setFont(statEdit.getFont().deriveFont(statEdit.getFont().getStyle() | java.awt.Font.BOLD, statEdit.getFont().getSize()+2));
        statEdit.setText("▼ Statistics");
        statEdit.setActionCommand("show-stat");
        statEdit.setBorderPainted(false);
        statEdit.setContentAreaFilled(false);
        statEdit.addActionListener(this);

        spanEdit.setFont(spanEdit.getFont().deriveFont(spanEdit.getFont().getStyle() | java.awt.Font.BOLD, spanEdit.getFont().getSize()+2));
        spanEdit.setText("▼ Span");
        spanEdit.setActionCommand("show-window");
        spanEdit.setBorderPainted(false);
        spanEdit.setContentAreaFilled(false);
        spanEdit.addActionListener(this);

        thresholdEdit.setFont(thresholdEdit.getFont().deriveFont(thresholdEdit.getFont().getStyle() | java.awt.Font.BOLD, thresholdEdit.getFont().getSize()+2));
        thresholdEdit.setText("▼ Threshold");
        thresholdEdit.setActionCommand("show-thresholds");
        thresholdEdit.setBorderPainted(false);
        thresholdEdit.setContentAreaFilled(false);
        thresholdEdit.addActionListener(this);

        corpusEdit.setFont(corpusEdit.getFont().deriveFont(corpusEdit.getFont().getStyle() | java.awt.Font.BOLD, corpusEdit.getFont().getSize()+2));
        corpusEdit.setText("▼ Corpus");
        corpusEdit.setActionCommand("show-corpus");
        corpusEdit.setBorderPainted(false);
        corpusEdit.setContentAreaFilled(false);
        corpusEdit.addActionListener(this);

        corpusValue.setFont(corpusValue.getFont().deriveFont(corpusValue.getFont().getSize()+2f));

        thresholdValue.setFont(thresholdValue.getFont().deriveFont(thresholdValue.getFont().getSize()+2f));


        statsValue.setFont(statsValue.getFont().deriveFont(statsValue.getFont().getSize()+2f));


        spanValue.setFont(spanValue.getFont().deriveFont(spanValue.getFont().getSize()+2f));

        unit.setFont(unit.getFont().deriveFont(unit.getFont().getStyle() | java.awt.Font.BOLD, unit.getFont().getSize()+2));
        unit.setText("▼ Type");
        unit.setActionCommand("show-unit");
        unit.setBorderPainted(false);
        unit.setContentAreaFilled(false);
        unit.addActionListener(this);

        // Buttons and value labels sit in one row; the value labels may grow to Short.MAX_VALUE,
        // which refreshLabels limits to the width of their text.
        javax.swing.GroupLayout MapLayout = new javax.swing.GroupLayout(topPan);
        topPan.setLayout(MapLayout);
        MapLayout.setHorizontalGroup(
                MapLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(MapLayout.createSequentialGroup()
                        .addComponent(spanEdit)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(spanValue, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(statEdit)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(statsValue, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(thresholdEdit)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(thresholdValue, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(corpusEdit)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(corpusValue, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(unit)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(clear, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                );

        MapLayout.setVerticalGroup(
                MapLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(statsValue, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(corpusValue, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(thresholdValue, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(spanValue, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(MapLayout.createSequentialGroup()
                        .addGap(1, 1, 1)
                        .addGroup(MapLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(statEdit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(spanEdit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(thresholdEdit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(corpusEdit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addComponent(unit, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(clear, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                );

        // The table goes on the left and the canvas on the right; the constructors then put the
        // divider at 510 pixels.
        canvas_selected_split.setLastDividerLocation(200);
        canvas_selected_split.setOneTouchExpandable(true);

        selected.setMinimumSize(new java.awt.Dimension(100, 50));
        selected.setPreferredSize(new java.awt.Dimension(200, 400));
        // Table clicks reach mouseClicked here, as do clicks on the panel and the scene, which the
        // constructors register.
        selected.addTableMouseListener(this);
        canvas_selected_split.setLeftComponent(selected);

        canvas_selected_split.setRightComponent(canvas);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(topPan, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(topSep, javax.swing.GroupLayout.Alignment.TRAILING)
                .addComponent(canvas_selected_split, javax.swing.GroupLayout.Alignment.TRAILING)
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(topPan, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)
                        .addComponent(topSep, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, 0)
                        .addComponent(canvas_selected_split)
                        .addGap(0, 0, 0))
                );
    }// </editor-fold>//GEN-END:initComponents

	@Override
	public void actionPerformed(ActionEvent e) {
		// Commands come from this panel's buttons and from the popups, which are built with this
		// panel as their listener. An unknown command is only logged.
		switch (e.getActionCommand()) {
		case "clear":
			clearGraph();
			break;

		case "full-view": 
			fullscreen();

			break;
		case "show-thresholds":
			Log.info("SHOW THRESHOLDS");
			// If the popup is open this click closes it; otherwise a fresh popup is built with the
			// current threshold.
			if ((thresholdPopup != null) && thresholdPopup.isDisplayable()) {
				if (thresholdPopup != null) {
					thresholdPopup.dispose();
				}
			} else {
				// After a statistic change, the threshold shown is reloaded from settings for the
				// new statistic, so the popup shows that statistic's default.
				if (statChanged) {
					threshold = getThresholdScript(stat);
					statChanged = false;
				}
				thresholdPopup = showCodePopup("Threshold", threshold);
			}
			break;
		case "save-code":
			// The CodePopup is the first component in the dialog's content pane. Its code replaces
			// the threshold only if checkDeleteGraph allows it, and the dialog is closed either
			// way.
			CodePopup cp = (CodePopup) thresholdPopup.getContentPane().getComponent(0);
			String code = cp.getCode();
			String oldCode = threshold;
			if (checkDeleteGraph(oldCode, code)) {
				threshold = code;
			}
			thresholdPopup.dispose();
			break;

		case "show-stat": 
			Log.info("SHOW STAT");
			if ((statPopup != null) && statPopup.isDisplayable()) {
				if (statPopup != null) {
					statPopup.dispose();
				}
			} else {
				Point loc = GUIUtils.getLocationRelativeTo(statEdit);
				statPopup = GUIUtils.showCustomPopup("Statistic", new StatSelectPopup(STATS, this), loc);
			}
			// Opening or closing the statistic popup also closes an open threshold popup, since
			// that script belongs to the old statistic.
			if ((thresholdPopup != null) && thresholdPopup.isDisplayable()) {
				thresholdPopup.dispose();
				thresholdPopup = null;
			}
			break;
		// The selected statistic becomes current only if checkDeleteGraph allows it; the threshold
		// is then reset to that statistic's default and the label shows its name.
		case "change-selected-stat": {
			StatSelectPopup statPan = (StatSelectPopup) statPopup.getContentPane().getComponent(0);
			GroovyComparisonShim newStat = statPan.getSelectedStat();
			GroovyComparisonShim current = stat;
			if (checkDeleteGraph(current, newStat)) {
				statChanged = true;
				stat = newStat;
				statsValue.setText(stat.getName());
				threshold = getThresholdScript(stat);
			}
			statPopup.dispose();
			if ((thresholdPopup != null) && thresholdPopup.isDisplayable()) {
				thresholdPopup.dispose();
				thresholdPopup = null;
			}
			}
		break;

		// Toggles the corpus chooser next to its button, the same way as the other popups.
		case "show-corpus": {
			if ((corpusPopup != null) && corpusPopup.isDisplayable()) {
				if (corpusPopup != null) {
					corpusPopup.dispose();
				}
			} else {
				Point loc = GUIUtils.getLocationRelativeTo(corpusEdit);
				corpusPopup = GUIUtils.showCustomPopup("Corpus", new CorpusSelectPopup(this), loc);
			}
			break;
		}

		// An accepted corpus change also sets the model's active corpus, so it reaches beyond this
		// panel.
		case "change-corpus": {
			Corpus oldCorpus = corpus;
			CorpusSelectPopup pan = (CorpusSelectPopup) corpusPopup.getContentPane().getComponent(0);
			Corpus c = pan.getCorpus();
			if (checkDeleteGraph(oldCorpus, c)) {
				GUISettingsManager.model.setActiveCorpus(c);
				corpus = c;
				corpusValue.setText(c.getName());
			}
			corpusPopup.dispose();
		}
		break;
		// The span popup is filled with the current left/right sizes and both flags, so it opens
		// showing what the next search will use.
		case "show-window": {
			if ((windowPopup != null) && windowPopup.isDisplayable()) {
				if (windowPopup != null) {
					windowPopup.dispose();
				}
			} else {
				Point loc = GUIUtils.getLocationRelativeTo(spanEdit);
				JPanel windowPanel = new WindowPopup(left, right, useWindowCorrection, useSentenceBoundaries, this);
				windowPopup = GUIUtils.showCustomPopup("Span", windowPanel, loc);
			}

			break;
		}
		// If reading either field throws NumberFormatException, an error is shown and the popup
		// stays open for correction.
		case "change-window-size": {

			WindowPopup windowPanel = (WindowPopup) windowPopup.getContentPane().getComponent(0);

			int newLeft = -1;
			int newRight = -1;
			try {
				newLeft = windowPanel.getLeft();
				newRight = windowPanel.getRight();
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, "Insert numerical values.", "Field error",
						JOptionPane.ERROR_MESSAGE);
				break;
			}

			// One side may be 0 (e.g. 0 and 5 searches only to the right), but 0 and 0 would give
			// an empty window and is rejected.
			if ((newLeft == 0) && (newRight == 0)) {
				JOptionPane.showMessageDialog(this, "Only one of the fields \"Left\" or \"Right\" can be set to 0.",
						"Field error", JOptionPane.ERROR_MESSAGE);
				break;
			}

			int oldLeft = left;
			int oldRight = right;
			// The spans are compared as newly built strings, and checkDeleteGraph compares by
			// reference, so a non-empty graph always prompts here.
			String oldWindow = oldLeft + " <> " + oldRight;
			String newWindow = newLeft + " <> " + newRight;
			if (checkDeleteGraph(oldWindow, newWindow)) {
				left = newLeft;
				right = newRight;
				spanValue.setText(newWindow);
				// The boundary and correction flags are taken only when the span change is
				// accepted.
				useSentenceBoundaries = windowPanel.isUseSentences();
				useWindowCorrection = windowPanel.isUseWindowAdjust();
			}
			windowPopup.dispose();
		}
		break;
		// The unit chooser is given the corpus, presumably to know which units it offers.
		case "show-unit": {
			if ((unitPopup != null) && unitPopup.isDisplayable()) {
				if (unitPopup != null) {
					unitPopup.dispose();
				}
			} else {
				Point loc = GUIUtils.getLocationRelativeTo(unit);
				
				JPanel unitPanel = new UnitPopup(corpus, this);
				unitPopup = GUIUtils.showCustomPopup("Unit", unitPanel, loc);
			}
			break;
		}
		// An accepted unit change updates the button text (e.g. "▼ LEMMA") and tells the scene,
		// which uses the unit too.
		case "change-unit": {
			UnitPopup unitPanel = (UnitPopup) unitPopup.getContentPane().getComponent(0);

			Corpus.FL oldUnit = units;
			Corpus.FL newUnit = unitPanel.getUnit();
			if (checkDeleteGraph(oldUnit, newUnit)) {
				units = newUnit;
				unit.setText("▼ " + units.toString());
				renderer.setUnits(units);
			}

			unitPopup.dispose();
			break;
		}
		default:
			Log.error("Graph panel", "Unrecognised action command");
			break;
		}
	}

	public void clearGraph() {
		renderer.clear();
	}

	/**
	 * Decides whether a setting change may go ahead. Values are compared by reference: the same
	 * object means no change (false), and an empty graph allows the change (true). Otherwise the
	 * user is asked, and a yes clears the graph before true is returned.
	 */
	private boolean checkDeleteGraph(Object oldValue, Object newValue) {
		if (oldValue == newValue) {
			return false;
		}
		if (renderer.isEmpty()) {
			return true;
		}
		boolean okayToContinue = GUIUtils.showBooleanConfirm(GRAPH_CLEAR_WARNING);
		if (okayToContinue) {
			clearGraph();
		}
		return okayToContinue;
	}

	/**
	 * The code popup is placed by the threshold button and gets the current statistic; it is
	 * unlocked and toggled on so the script can be edited.
	 */
	private JDialog showCodePopup(String title, String code) {
		Point loc = GUIUtils.getLocationRelativeTo(thresholdEdit);
		CodePopup panel = new CodePopup(code, stat, this);
		panel.unlock();
		panel.toggle(true);
		JDialog popup = GUIUtils.showCustomPopup(title, panel, loc);
		return popup;
	}

	/**
	 * Shows or hides the scene's popup dialogs along with the panel. Entries that are null or no
	 * longer displayable are removed from the scene's list as it goes.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if ((renderer != null) && (renderer.getPopups() != null)) {
			ArrayList<JDialog> popups = renderer.getPopups();
			// The index moves on only when an entry is kept. After a removal the next entry shifts
			// into slot i, so for [open, closed, open] the loop checks all three and leaves two.
			for (int i = 0; i < popups.size();) {
				JDialog popup = popups.get(i);
				if ((popups.get(i) != null) && popup.isDisplayable()) {
					popups.get(i).setVisible(visible);
					i++;
				} else {
					popups.remove(i);
				}
			}
		}
	}

	@Override
	public void save() {
		// A null folder means the user cancelled and nothing is written.
		File folder = GUIUtils.showFolderSelect(true, true);
		if (folder == null) {
			return;
		}
		if (!folder.exists()) {
			folder.mkdir();
		}
		save(folder, null);
	}
	
	/**
	 * Writes three files into the folder: the collocate table as collocates.txt, the
	 * shared-collocates table as sharedCollocates.txt, and a screenshot as graph.png. The callback
	 * goes only to the screenshot. IO errors are printed and the other files are still attempted.
	 */
	@Override
	public void save(File folder, SaveCallback callback) {
		folder.mkdirs();
		// The table panel writes its own contents to this file.
		File csv = new File(folder.getAbsolutePath() + "/collocates." + "txt");
		try {
			csv.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		selected.save(csv);
		
		Vector<Vector<Object>> sharedCollsVect = getSharedCollocatesData();
		File sharedCollsFile = new File(folder.getAbsolutePath() + "/sharedCollocates." + "txt");
		try {
			sharedCollsFile.createNewFile();
			// Files.write replaces any old file with the header row; every later call appends to
			// it.
			Files.write("ID\tCollocate\tFreq (Corpus)\tNo of nodes\tNodes\r\n", sharedCollsFile, Charset.forName("UTF-8"));
			// Each row's fields are joined by tabs and the row ends with CRLF after its last
			// field. The row [1, the, 120, 2, x] becomes "1\tthe\t120\t2\tx\r\n". An empty row
			// writes nothing, not even a line break.
			sharedCollsVect.stream().forEach(vs -> {
				int numberFields = vs.size();
				AtomicInteger index = new AtomicInteger(0);
				vs.stream().forEach(s -> {
					try {						
						Files.append(s.toString(), sharedCollsFile, Charset.forName("UTF-8"));
						// The AtomicInteger counts fields inside the lambda, which cannot change a
						// plain local, so it can tell the last field from the rest.
						if (index.get() < numberFields-1) {
							Files.append("\t", sharedCollsFile, Charset.forName("UTF-8"));							
						} else {
							Files.append("\r\n", sharedCollsFile, Charset.forName("UTF-8"));							
						}
						index.set(index.get()+1);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				});
			});
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The scene makes the screenshot and reports to the callback.
		File png = new File(folder.getAbsolutePath() + "/graph.png");
		renderer.screenshot(png, callback);
	}

	/**
	 * Repaints at once with the panel's current Graphics instead of waiting for a queued repaint.
	 */
	@Override
	public void modelUpdated() {
		update(getGraphics());
	}

	/**
	 * Reflects the worker set by collocationSearchNew, the path every search takes.
	 */
	public boolean isSearching() {
		return (searcherWorker != null);
	}

	public boolean isInitialised() {
		return renderer.isInitialised();
	}

	/**
	 * Every search request from this panel goes to the SwingWorker version below.
	 */
	private void collocationSearch(SearchTerm term, SearchCallback listener) {
		collocationSearchNew(term, listener);
	}
	
	/**
	 * Thread-based search guarded by the separate searcher field. It does the same steps as
	 * collocationSearchNew but has no progress dialog or cancel checks, and it clears the guard
	 * after a statistics script error.
	 */
	private void collocationSearchOld(SearchTerm term, SearchCallback listener) {

		if (term == null) {
			Log.error("Node type is not valid");
			return;
		}
		if (searcher != null) {
			Log.error("A search is already in progress. Skipping " + term.getTerm());
			return;
		}
		searcher = new Thread(
				new Runnable() {
					@Override
					public void run() {
						try {
							Log.info("CORPUS: " + corpus);
							CollocationSearch conc = null;
							
							conc = corpus.getCollocationSearch(term, left, right, units, GUIUtils.status);
							conc.setUseSentenceBoundaries(useSentenceBoundaries);
							conc.search();
							FrequencyList allButMatching = new FrequencyList(corpus.getFrequencyList(units));
							allButMatching.subtract(conc.getFrequencyList());
							Log.info("FL: all: " + corpus.getFrequencyList(units).n() +
									" // within: " + conc.getFrequencyList().n() +
									" // without : " + allButMatching.n());
							// corpus size without the node tokens
							int N = corpus.getFrequencyList(units).n() - conc.getNodeTokenTotal();

							StatList stats = null;
							stat.setProgressListener(GUIUtils.status);							
							stat.setUseAdjustedR(useWindowCorrection);
							// Statistics run only if the window found at least one collocate;
							// otherwise an empty StatList still reaches the scene.
							if (conc.getFrequencyList().keys().hasNext()) {
								stats = stat.compareFrequencies(corpus, left, right, N,
										conc.getMatches(), term, conc.getFrequencyList(),
										allButMatching, conc.getTotalsByFile(), threshold,
										units);
							}
							else {
								stats = new StatList(); 
								GUIUtils.status.setMessage("No collocates found");
							}
							
							renderer.setCollocations(conc, term, stats, corpus, term, stat, threshold, left, right);
							
						} catch (GroovyScriptException gse) {
							GUIUtils.showWarning("Error computing stats: " + gse.getMessage());
						}

						// Reset after the statistics error case as well, so a failed search does
						// not block the next one.
						searcher = null;
						refreshTabName(term);
						refreshLabels();
						canvas.requestFocus();
						if (listener != null) {
							listener.searchComplete();
						}
					}
				});
		searcher.start();
	}
	
	/**
	 * Draws a graph from a search and scores made elsewhere; nothing is recomputed here. It shares
	 * the searcherWorker guard with normal searches, so the two cannot overlap. Exceptions from
	 * the background step are swallowed, and doneRun is called on completion either way.
	 */
	public void collocationSearchExtCall(CollocationSearch conc, SearchTerm term, StatList stats, Corpus corpus, GroovyComparisonShim stat, String threshold, int left, int right, Runnable doneRun) {	
		if (term == null || term.getTerm().isEmpty()) {
			Log.error("Node type is not valid");
			return;
		}
		if (searcherWorker != null) {
			Log.error("A search is already in progress. Skipping " + term.getTerm());
			return;
		}
		searcherWorker = new SwingWorker<Void, Void>() {
						
			@Override
			protected Void doInBackground() throws Exception {

				// The scene takes its unit from the given search, not from this panel's units
				// field.
				renderer.setUnits(conc.getUnits());
				renderer.setCollocations(conc, term, stats, corpus, term, stat, threshold, left, right, true);
				
				return null;
			}
			
			@Override
		protected void done() {
			super.done();
			// get() is called only to finish the worker; its exception is dropped and the guard is
			// still cleared.
			try {
				get();
			}
			catch (Exception e) {
			}
			searcherWorker = null;
			doneRun.run();
		}
	};
	searcherWorker.execute();
	}

	public void saveGraphImg(String path, SaveCallback callback) {
		renderer.screenshot(new File(path), callback);
	}
	
	/**
	 * The rows come from the scene; save writes them with a five-column header.
	 */
	public Vector<Vector<Object>> getSharedCollocatesData() {
		return renderer.getSharedCollocatesTableData();
	}
	
	/**
	 * Only the scene is released; the toolkit key listener is not removed here.
	 */
	public void destroy() {
		renderer.destroy();
	}
	
	/**
	 * Main search path. It rejects a null or empty term and any search while another runs, then
	 * runs search, then statistics, then drawing in the background with a shared progress dialog.
	 * Cancel is checked after the search and after the statistics. Once drawing starts, cancel is
	 * disabled.
	 */
	private void collocationSearchNew(SearchTerm term, SearchCallback listener) {
		if (term == null || term.getTerm().isEmpty()) {
			Log.error("Node type is not valid");
			return;
		}
		if (searcherWorker != null) {
			Log.error("A search is already in progress. Skipping " + term.getTerm());
			return;
		}
		ProgressDialog progressDialog = new ProgressDialogExt(ObteroBox.getGlobalUI(), "Working...");
		progressDialog.setProgressValue(0.0, "Stage 0");
		// The dialog is shown only after the given delay of 2000, so short searches may finish
		// without it appearing.
		progressDialog.setVisibleDelayed("Graph...", 2000);
		searcherWorker = new SwingWorker<Void, Void>() {
						

			// Worker fields carry results between the background steps of this one run.
			StatList stats = null;

			CollocationSearch conc;
			@Override
			protected Void doInBackground() throws Exception {

				Log.info("CORPUS: " + corpus);
				conc = corpus.getCollocationSearch(term, left, right, units, GUIUtils.status);
				conc.setUseSentenceBoundaries(useSentenceBoundaries);
				conc.setProgressDialog(progressDialog);
				conc.search();
				
				// A cancel during the search stops before statistics; done() then reports the
				// cancel.
				if (progressDialog.isCanceled()) return null;
				
				// The collocates' frequencies are taken from a copy of the corpus list, giving the
				// frequencies outside the node windows; the corpus list itself is not changed.
				FrequencyList allButMatching = new FrequencyList(corpus.getFrequencyList(units));
				allButMatching.subtract(conc.getFrequencyList());
				Log.info("FL: all: " + corpus.getFrequencyList(units).n() +
						" // within: " + conc.getFrequencyList().n() +
						" // without : " + allButMatching.n());
				// corpus size without the node tokens
				int N = corpus.getFrequencyList(units).n() - conc.getNodeTokenTotal();

				// The statistic gets the status bar, the dialog and the window-correction flag
				// before scoring; these are set again on every search.
				stat.setProgressListener(GUIUtils.status);
				stat.setProgressDialog(progressDialog);
				stat.setUseAdjustedR(useWindowCorrection);
				if (conc.getFrequencyList().keys().hasNext()) {

					stats = stat.compareFrequencies(corpus, left, right, N,
							conc.getMatches(), term, conc.getFrequencyList(),
							allButMatching, conc.getTotalsByFile(), threshold,
							units);
				}
				else {
					stats = new StatList(); 
					GUIUtils.status.setMessage("No collocates found");
				}
				
				// A cancel during scoring skips drawing, so the previous graph stays.
				if (progressDialog.isCanceled()) {
					return null;
				}
				
				// The dialog moves to the scene for the drawing stage. With cancel disabled first,
				// a graph is never left half drawn by a cancel.
				renderer.setProgressDialog(progressDialog);
				progressDialog.setCancelButtonEnabled(false);
				
				renderer.setCollocations(conc, term, stats, corpus, term, stat, threshold, left, right);
				
				return null;
			}
			
			@Override
		protected void done() {
			super.done();
			// Cleared before get() so that a failed or cancelled search still lets the next one
			// start.
			searcherWorker = null;
			// get() rethrows anything thrown in doInBackground. On those exceptions this method
			// disposes the dialog and returns at once, before the listener is handled.
			try {
				get();
			}
			catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
				progressDialog.dispose();
				return;
			}
			// A cancelled search still ends normally: status message, progress hidden, dialog
			// disposed and listener called.
			if (progressDialog.isCanceled()) {
				GUIUtils.status.setMessage("GraphColl cancelled");
				GUIUtils.status.showProgress(false);
			}
			progressDialog.dispose();
			if (listener != null) {
				listener.searchComplete();
			}
		}
	};
	searcherWorker.execute();
	}

	/**
	 * Sets the table's statistic header and the span, statistic and corpus labels. Needs stat and
	 * corpus to be set, so it is called only after a corpus is found.
	 */
	private void refreshLabels() {
		selected.setStatHeader(stat.getName());

		// Each label's maximum size is set to its text width in this panel's font, so the row
		// layout cannot stretch it.
		FontMetrics font = this.getFontMetrics(this.getFont());

		String span = left + "<>" + right;
		spanValue.setText(span);
		int width = font.stringWidth(span);
		int height = spanValue.getHeight();
		Dimension d = new Dimension(width, height);
		spanValue.setMaximumSize(d);
		spanValue.revalidate();
		spanValue.repaint();

		String statName = stat.getName();
		statsValue.setText(statName);
		width = font.stringWidth(statName);
		height = statsValue.getHeight();
		d = new Dimension(width, height);
		statsValue.setMaximumSize(d);
		statsValue.revalidate();
		statsValue.repaint();

		// The corpus label uses this panel's corpus field, not getCorpus, so after a search it
		// shows the selected corpus.
		String corpusName = corpus.getName();
		corpusValue.setText(corpusName);
		width = font.stringWidth(corpusName);
		height = corpusValue.getHeight();
		d = new Dimension(width, height);
		corpusValue.setMaximumSize(d);
		corpusValue.revalidate();
		corpusValue.repaint();

		this.repaint();
		this.revalidate();
	}

	/**
	 * The default threshold for a statistic is kept in settings, not on the statistic.
	 */
	private String getThresholdScript(GroovyComparisonShim stat) {
		return GUISettingsManager.getThresholdCode(stat);
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Only a left double click on a selected sphere does anything; single clicks and other
		// buttons are ignored.
		boolean correctEvent = SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() > 1);
		if (correctEvent && (renderer.getSelectedSphere() != null)) {
			// Change context
			String node = renderer.getSelectedNode().getType();
			// A sphere that is already a node changes context to it; a collocate sphere starts a
			// new search.
			if (renderer.isNode(node)) {
				renderer.changeContext(node);
			} else {
				// A hidden collocate is not searched.
				if (!renderer.getSelectedSphere().isShown()) {
					return;
				}
				// Search collocates
				SearchTerm term = null;
				// The sphere's text becomes a search term for the current unit: a token is used as
				// is, a POS as the POS field.
				switch (units) {
				case TOKEN:
					term = new SearchTerm(node);
					break;
				// For a lemma with POS, the text is split on "_". "run_v" gives head "run", and
				// pos becomes "/" plus the corpus's mapping of "v" if it has one, otherwise "/v/".
				case LEMMA:
					String sep = "_";
					String head = node;
					String pos = "";
					if (corpus.isLemmaHasPos()) {
						String[] parts = node.split(Pattern.quote(sep));
						head = parts[0];
						if (corpus.getPosCategories().containsKey(parts[1])) {
							pos = "/" + corpus.getPosCategories()
									.get(parts[1]) + "/";
						} else {
							pos = "/" + parts[1] + "/";
						}
					}
					term = new SearchTerm("", head, pos, "");
					break;
				case POS:
					term = new SearchTerm("", "", node, "");
					break;
				default:
					break;
				}
				// Passing no listener means nothing is told when this search ends except the tab
				// name and status.
				collocationSearch(term, null);
			}
		}
	}

	/* maximises the current panel */
	protected void fullscreen() {
		// hide window and show a new one
		Object ancestor = SwingUtilities.getAncestorOfClass(JDialog.class, this);
		if (ancestor != null) {
			JDialog popupWindow = (JDialog) ancestor;
			popupWindow.dispose();
		}

		// The new panel copies corpus, statistic, threshold and unit, and uses lemma display mode.
		// setup needs its scene, so the default constructor must find collocation stats in the
		// model.
		GraphPanel other = new GraphPanel();
		other.setup(corpus, stat, threshold, units, Token.DM.LEMMA);

		// The tab holds the copied panel and a second, fresh GraphPanel.
		new SplitTab(GUIUtils.tabPane, getName(), other, new GraphPanel());

		final CollocationPopup popup = (CollocationPopup) SwingUtilities
				.getAncestorOfClass(CollocationPopup.class, this);

		// The enclosing CollocationPopup reruns its search into the new panel on a worker thread.
		SwingWorker searchAgain = new SwingWorker() {
			@Override
			protected Object doInBackground() throws Exception {
				popup.search(other);
				return null;
			}

		};

		searchAgain.execute();
	}

	@Override
	public void search(SearchTerm searchTerm, SearchCallback listener) {
		Log.info("SEARCH");
		collocationSearch(searchTerm, listener);
	}

	/**
	 * Replaces the search settings, shows the unit on its button and passes it to the scene. The
	 * display mode argument is not used here.
	 */
	public void setup(Corpus corpus, GroovyComparisonShim stat, String threshold, Corpus.FL frequencyList,
			Token.DM displayMode) {
		this.corpus = corpus;
		this.stat = stat;
		this.threshold = threshold;
		this.units = frequencyList;
		unit.setText("▼ " + units.toString());
		renderer.setUnits(this.units);
	}

	@Override
	public Corpus getCorpus() {
		// The corpus the scene's graph was built from wins; the panel's own selection is used only
		// until a graph exists.
		Corpus searchCorpus = renderer.getCorpus();
		if (searchCorpus == null) {
			return corpus;
		} else {
			return searchCorpus;
		}
	}

	@Override
	public boolean supportsAdvancedSearches() {
		return true;
	}

	/**
	 * Empty: a change of active corpus elsewhere does not affect this panel; it keeps its own
	 * corpus until changed here.
	 */
	@Override
	public void activeCorpusChanged(Corpus selected) {

	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JSplitPane canvas_selected_split;
    private javax.swing.JButton clear;
    private javax.swing.JButton corpusEdit;
    private javax.swing.JLabel corpusValue;
    private TablePanel selected;
    private javax.swing.JButton spanEdit;
    private javax.swing.JLabel spanValue;
    private javax.swing.JButton statEdit;
    private javax.swing.JLabel statsValue;
    private javax.swing.JButton thresholdEdit;
    private javax.swing.JLabel thresholdValue;
    private javax.swing.JPanel topPan;
    private javax.swing.JSeparator topSep;
    private javax.swing.JButton unit;
    private GCCanvasPanel canvas;

  
    /**
     * Gets every key event in the application through the toolkit, not just this panel's.
     */
    private class GlobalKeyListener implements AWTEventListener {

        private final JComponent controlUI;

        public GlobalKeyListener(JComponent controlUI) {
            this.controlUI = controlUI;
        }

        @Override
        public void eventDispatched(AWTEvent event) {
            // The space key acts on release and only while the panel has a border; it toggles a
            // button in the scene.
            if (controlUI.getBorder() != null && event.getID() == KeyEvent.KEY_RELEASED) {
                // global shortcut
                if (((KeyEvent) event).getKeyCode() == KeyEvent.VK_SPACE) {
                    renderer.toggleButton();
                }
            }
        }

    }
}
