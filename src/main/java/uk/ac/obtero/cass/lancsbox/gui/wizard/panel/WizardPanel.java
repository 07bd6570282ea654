/*
 * Builds the wizard tab, where the user picks stored corpora, analysis tools with their settings,
 * search terms and an output folder, then runs a WizardWorker in the background to produce a
 * research report. initComponents assembles four sub-panels, and their components get names that
 * later methods use with GUIUtils.getComponentByName, so those names act as shared lookup keys.
 * createToolsPanel creates the parameter dialogs that the Run handler reads. A Run click validates
 * input in preFlightChecks, disables Run, shows a progress dialog, configures and starts the
 * worker. The worker's done() restores the UI and moves the folder field on to the next free
 * numbered report folder. The static wizardInstance lets other code refresh the corpora list of
 * the most recently built panel.
 */
package uk.ac.obtero.cass.lancsbox.gui.wizard.panel;

import com.esotericsoftware.minlog.Log;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.CollectionUtils;

import uk.ac.obtero.cass.lancsbox.ObteroBox;
import uk.ac.obtero.cass.lancsbox.common.ProgressDialog;
import uk.ac.obtero.cass.lancsbox.gui.GUIUtils;
import uk.ac.obtero.cass.lancsbox.gui.TabPanel;
import uk.ac.obtero.cass.lancsbox.gui.load.CorpusLoader;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardProperties.ToolType;
import uk.ac.obtero.cass.lancsbox.gui.wizard.WizardWorker;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsGraphColl;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsKWIC;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsNgrams;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsText;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsWhelk;
import uk.ac.obtero.cass.lancsbox.gui.wizard.dialog.ParamsWords;
import uk.ac.obtero.cass.lancsbox.model.SDM.Parser;
import uk.ac.obtero.cass.lancsbox.model.database.WLDatabase;

public class WizardPanel extends TabPanel {
	/**
	 * Assigned only at the end of the constructor, so it holds the last panel built;
	 * resetCorporaList does nothing while it is still null.
	 */
	private static WizardPanel wizardInstance = null;
	/**
	 * Prefix of the numbered output folders that getIncrementalReportFolderDest scans and creates,
	 * such as report1 and report2; it is also the fallback report title.
	 */
	public static final String OUTPUT_FOLDER_NAMEBASE = "report";

	private JTextArea searchTermsTextArea;

	/**
	 * When true, preFlightChecks rejects an output folder that already holds entries; nothing in
	 * this class reassigns it.
	 */
	private boolean checkFolderIsEmpty = true;

	/**
	 * Holds enum names rather than ToolType values because it is compared with checkbox action
	 * commands and with the string lists from getToolsSelected.
	 */
	private static final List<String> toolsRequiringSearchTerms;

	static {
		List<String> toolNames = new ArrayList<String>();
		toolNames.add(ToolType.kwic.name());
		toolNames.add(ToolType.graphColl.name());
		toolNames.add(ToolType.whelk.name());
		toolNames.add(ToolType.text.name());

		// Wrapped as unmodifiable because every panel shares this static list and only reads it.
		toolsRequiringSearchTerms = Collections.unmodifiableList(toolNames);
	}

	private ParamsKWIC _wizardParamDialogKWIC;
	private ParamsWords _wizardParamDialogWord;
	private ParamsGraphColl _paramsGraphColl;
	private ParamsWhelk _paramsWhelk;
	private ParamsNgrams _paramsNgrams;
	private ParamsText _paramsText;
	private ProgressDialog progressDialog;

	/**
	 * initComponents runs before the instance is published to wizardInstance, so resetCorporaList
	 * only reaches a panel whose corpora list already exists.
	 */
	public WizardPanel(JTabbedPane tabContainer, String title) {
		super(tabContainer, title, true);
		initComponents();
		wizardInstance = this;
	}

	private void initComponents() {
		setLayout(new BorderLayout());

		// Parent panel (full height)
		JPanel mainContainer = new JPanel();
		mainContainer.setLayout(new MigLayout("fill", "[grow, shrink 0]", "[grow, shrink 0]"));

		// Scroll pane to make scroll bars visible
		JScrollPane sp = new JScrollPane();
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(sp, BorderLayout.CENTER);
		// The whole form sits inside the scroll pane, so a window smaller than the form gets
		// scroll bars instead of clipped panels.
		sp.setViewportView(mainContainer);

		// Add sub-panels
		mainContainer.add(createCorporaPanel(), "grow");
		// Add order sets the on-screen order: corpora, tools, search terms, output. createToolsPanel
		// also creates the parameter dialogs that the Run button reads.
		mainContainer.add(createToolsPanel(), "grow");
		mainContainer.add(createSearchTermsPanel(), "grow");
		mainContainer.add(createOutputPanel(), "grow");
		GUIUtils.status.setMessage("Wizard ready !");

	}

	private JPanel createCorporaPanel() {
		MigLayout layout = new MigLayout("wrap 2","[grow]","[grow][]");
		JPanel corpusPanel = new JPanel(layout);
		corpusPanel.setName("corpusPanel");
		corpusPanel.setBorder(BorderFactory.createTitledBorder(null, "Corpora to use", TitledBorder.LEFT,
				TitledBorder.TOP, null, null));
	
		Vector<String> names = CorpusLoader.getPersistedCorporaNames();
		// Word lists are stored beside the corpora; the list holds corpora only.
		names.removeIf(name -> new File(WLDatabase.getWordListPath(name)).exists());
		// Sorted by plain string order; resetCorporaListInst applies the same filter and sort, so
		// the list looks the same after a refresh.
		names.sort(String::compareTo);
		JList corporaList = new JList(names);
		corporaList.setName("corporaList");
		// A plain click calls setSelectionInterval, and this override toggles the clicked row
		// instead of replacing the selection, so several corpora can be picked without modifier
		// keys. Only index0 is tested: for a range call such as 0..4, the whole range is added
		// when row 0 is unselected and removed when row 0 is already selected.
		corporaList.setSelectionModel(new DefaultListSelectionModel(){

			@Override
			public void setSelectionInterval(int index0, int index1) {
				if (super.isSelectedIndex(index0)) {
					super.removeSelectionInterval(index0, index1);
				}
				else {
					super.addSelectionInterval(index0, index1);
				}
			}
		});
		corporaList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scrollPane = new JScrollPane(corporaList);
		corpusPanel.add(scrollPane, "width 50:200:500, wrap, grow");
		
		JButton button2 = new JButton("All");
		button2.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	int start = 0;
	            	// With an empty list, end is -1 and the guard skips the call.
	            	int end = corporaList.getModel().getSize()-1;
	            	if (end >= 0) {
	            		// This goes through the toggling model above, so with five corpora it adds
	            		// rows 0..4 when row 0 is unselected, but removes all five when row 0 is
	            		// already selected.
	            		corporaList.setSelectionInterval(start, end);
	            	}
	            }
	        });
		corpusPanel.add(button2, "span, split 2, center, width 75:75:75");

		button2 = new JButton("None");
		button2.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	            	corporaList.clearSelection();
	            }
	        });
		corpusPanel.add(button2, "width 75:75:75, gapleft 10");
		
		return corpusPanel;
	}
	
	/**
	 * Static entry point for other code to reload the corpora list, for instance after corpora are
	 * added or removed; before any wizard panel exists it does nothing.
	 */
	public static void resetCorporaList() {
		if (wizardInstance != null) {
			wizardInstance.resetCorporaListInst();
		}
	}
	
	private void resetCorporaListInst() {
		// The name "corporaList" set in createCorporaPanel is the key for this lookup.
		JList corporaList = (JList) GUIUtils.getComponentByName(getComponents(), "corporaList");
		corporaList.clearSelection();
		// A fresh model replaces the one built from the Vector; clearing the selection first
		// leaves no selected indices pointing into the old model.
		DefaultListModel listModel = new DefaultListModel();
		Vector<String> names = CorpusLoader.getPersistedCorporaNames();		
		names.removeIf(name -> new File(WLDatabase.getWordListPath(name)).exists());
		names.sort(String::compareTo);
		for (String cpName : names) {
			listModel.addElement(cpName);
		}
		corporaList.setModel(listModel);
	}

	private JPanel createSearchTermsPanel() {
		MigLayout layout = new MigLayout("","[grow]","[grow][][]");
		JPanel panel = new JPanel(layout);
		panel.setName("SEARCH TERM PANEL");
		panel.setBorder(BorderFactory.createTitledBorder(null, "Search terms", TitledBorder.LEFT,
				TitledBorder.TOP, null, null));
	
	    // The text area stays disabled until a tool listed in toolsRequiringSearchTerms is ticked
	    // or its Settings button is clicked.
	    searchTermsTextArea = new JTextArea();
	    searchTermsTextArea.setEnabled(false);
	    JScrollPane sp = new JScrollPane(searchTermsTextArea);
	    searchTermsTextArea.setName("searchTermsTextArea");
	    panel.add(sp, "width 50:200:500, wrap, grow");
	    
	    // Shows the path of the last file loaded by File...; it is disabled, so only
	    // fileWordsActionPerformed writes it.
	    JTextField textField  = new JTextField();
		textField.setEnabled(false);
		textField.setName("searchterm_file_textfield");
		panel.add(textField, "width 50:200:500, wrap, growx");
	    
	    JButton button = new JButton("File...");
	    button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fileWordsActionPerformed(evt);
            }
        });
	    
	    panel.add(button, "width 100:100:100");
	    
		return panel;
	}

	private JPanel createToolsPanel() {

		MigLayout layout = new MigLayout("","[grow][]","[][][][][][][grow][]");
	    
		JPanel panel = new JPanel(layout);
		
		panel.setBorder(BorderFactory.createTitledBorder(null, "Tools to use", TitledBorder.LEFT,
				TitledBorder.TOP, null, null));
		
		// Each dialog is built once and kept in a field, so values the user sets survive closing
		// and reopening the dialog and are still there when Run reads them.
		_wizardParamDialogKWIC = new ParamsKWIC();
		_wizardParamDialogWord = new ParamsWords();
		_paramsGraphColl = new ParamsGraphColl();
		_paramsWhelk = new ParamsWhelk();
		_paramsNgrams = new ParamsNgrams();
		_paramsText = new ParamsText();
		
		List<JCheckBox> checkboxes = new ArrayList<>();
		
		// keywords, sharedGraphColl and statsAnalysis get no checkbox or button. Loops elsewhere
		// that walk every ToolType therefore null-check the looked-up checkbox.
		for (ToolType tool : ToolType.values()) {
			
			if (tool.equals(ToolType.keywords))
				continue;
			if (tool.equals(ToolType.sharedGraphColl))
				continue;
			if (tool.equals(ToolType.statsAnalysis))
				continue;
			
			String toolName = tool.name();	
			
			JCheckBox checkbox = new JCheckBox(WizardProperties.toolNames.get(tool));
			// This name is the lookup key the All, None and Settings handlers,
			// checkInterToolsLogic and getToolsSelected use; the action command carries the enum
			// name for the toolsRequiringSearchTerms test.
			checkbox.setName(toolName + "_tool__checkbox");
			Log.info("### adding: " + toolName + "_tool__checkbox");
			panel.add(checkbox, "grow");
			checkbox.setActionCommand(toolName);
			checkboxes.add(checkbox);

			// The enabled state is recomputed from every checkbox, not just the clicked one. For
			// example, with kwic and text ticked, unticking kwic leaves the area enabled because
			// text still needs terms; with only words ticked, it is disabled.
			ActionListener cb_actionlistener = actionEvent -> {
				boolean enabled = false;
				for (JCheckBox cb : checkboxes) {
					if (cb.isSelected() && toolsRequiringSearchTerms.contains(cb.getActionCommand())) {
						enabled = true;
						break;
					}
				}
				searchTermsTextArea.setEnabled(enabled);

				checkInterToolsLogic();
			};            
			checkbox.addActionListener(cb_actionlistener);
			
			JButton button = new JButton("Settings");
			// The whelk row has no visible Settings button, and the handler below has no whelk
			// branch, so ParamsWhelk is never shown from this panel; Run still reads its values.
			button.setVisible(!tool.equals(ToolType.whelk));
            button.setToolTipText("Change " + WizardProperties.toolNames.get(tool) + " Settings");
            // Saved so checkInterToolsLogic can restore the tooltip after replacing it with the
            // KWIC note.
            button.putClientProperty( "originalToolTip", button.getToolTipText() );
            panel.add(button, "wrap");
            button.setName(tool +  "_tool__button");
            button.setActionCommand(toolName);
           
            button.addActionListener(actionEvent -> {
				    	
            	// Opening a tool's settings also ticks its checkbox. setSelected fires no
            	// ActionEvent, so the checkbox listener above does not run and the term-enabling
            	// step further down repeats its job.
            	if (actionEvent.getActionCommand().equals(ToolType.kwic.name())) {
                    //--------------------------------------------------
                    // Show KWIC params dialog
            		JCheckBox checkbox1 = (JCheckBox) GUIUtils.getComponentByName(getComponents(),ToolType.kwic.name() + "_tool__checkbox");
        			checkbox1.setSelected(true);                    
                    _wizardParamDialogKWIC.setLocationRelativeTo(null);
                    _wizardParamDialogKWIC.setVisible(true);
                    //--------------------------------------------------
                }	
            	
            	if (actionEvent.getActionCommand().equals(ToolType.words.name())) {
                    //--------------------------------------------------
                    // Show words params dialog
            		JCheckBox checkbox1 = (JCheckBox) GUIUtils.getComponentByName(getComponents(),ToolType.words.name() + "_tool__checkbox");
        			checkbox1.setSelected(true);                    
                    _wizardParamDialogWord.setLocationRelativeTo(null);
                    _wizardParamDialogWord.setVisible(true);
                    //--------------------------------------------------
                }
            	
            	if (actionEvent.getActionCommand().equals(ToolType.graphColl.name())) {
                    //--------------------------------------------------
                    // Show GraphColl params dialog
            		JCheckBox checkbox1 = (JCheckBox) GUIUtils.getComponentByName(getComponents(),ToolType.graphColl.name() + "_tool__checkbox");
        			checkbox1.setSelected(true);                    
                    _paramsGraphColl.setLocationRelativeTo(null);
                    _paramsGraphColl.setVisible(true);
                    //--------------------------------------------------
                }
            	
            	if (actionEvent.getActionCommand().equals(ToolType.ngrams.name())) {
                    //--------------------------------------------------
                    // Show n-grams params dialog
            		JCheckBox checkbox1 = (JCheckBox) GUIUtils.getComponentByName(getComponents(),ToolType.ngrams.name() + "_tool__checkbox");
        			checkbox1.setSelected(true);                    
                    _paramsNgrams.setLocationRelativeTo(null);
                    _paramsNgrams.setVisible(true);
                    //--------------------------------------------------
                }
            	
            	if (actionEvent.getActionCommand().equals(ToolType.text.name())) {
                    //--------------------------------------------------
                    // Show text params dialog
            		JCheckBox checkbox1 = (JCheckBox) GUIUtils.getComponentByName(getComponents(),ToolType.text.name() + "_tool__checkbox");
        			checkbox1.setSelected(true);                    
                    _paramsText.setLocationRelativeTo(null);
                    _paramsText.setVisible(true);
                    //--------------------------------------------------
                }
            	
            	// Needed because the programmatic tick above bypasses the checkbox listener. It
            	// only ever enables the area, since a Settings click never unticks a tool.
            	if (toolsRequiringSearchTerms.contains(actionEvent.getActionCommand())) {
            		searchTermsTextArea.setEnabled(true);
            	}
            	checkInterToolsLogic();
			});            	
		}
		
		//blank panel
		JPanel panel_blank = new JPanel();
		// The blank panel takes the growing row, which pushes the All and None buttons to the
		// bottom of the border.
		panel.add(panel_blank, "grow, wrap");
		
		//Use all tools button
		JButton button2 = new JButton("All");
		// Ticks every tool that has a checkbox, with null lookups skipping the three omitted
		// types; search terms are enabled because the term-requiring tools are among them.
		button2.addActionListener((ActionListener) actionEvent -> {
            	for (ToolType tool : ToolType.values()) {
            		JCheckBox checkbox = (JCheckBox) GUIUtils.getComponentByName(getComponents(), tool.name() + "_tool__checkbox");
            		if (checkbox != null) {
            			checkbox.setSelected(true);  
            			searchTermsTextArea.setEnabled(true);
            		}
            	}
        });
		panel.add(button2, "span, split 2, center, width 75:75:75");
		
		button2 = new JButton("None");
		// Unticks every tool checkbox and disables the search terms, the reverse of All.
		button2.addActionListener((ActionListener) actionEvent -> {
           	for (ToolType tool : ToolType.values()) {
        		JCheckBox checkbox = (JCheckBox) GUIUtils.getComponentByName(getComponents(), tool.name() + "_tool__checkbox");
        		if (checkbox != null) {
        			checkbox.setSelected(false); 
        			searchTermsTextArea.setEnabled(false);
        		}      		
           	}      
        });
		panel.add(button2, "width 75:75:75, gapleft 10");
		
		return panel;
	}

	private JPanel createOutputPanel() {

		// The first column is fixed at 50 pixels for labels, and "wrap 2" puts each label and
		// field pair on its own row.
		MigLayout layout = new MigLayout("wrap 2","[50!][fill, grow]","[][][][grow][]");
		
		JPanel panel = new JPanel(layout);
		panel.setBorder(BorderFactory.createTitledBorder(null, "Output", TitledBorder.LEFT,
				TitledBorder.TOP, null, null));
		
		JLabel label;
		JTextField textField;
		JButton button;
		String alignment = "left";

		label = new JLabel("Title");
		panel.add(label, "width 50:50:50, align " + alignment);
		textField  = new JTextField();
		textField.setEnabled(true);
		textField.setName("report_title_textfield");
		panel.add(textField, "width 100:150:300, wrap, growx");
		
		label = new JLabel("Folder");
		panel.add(label, "width 50:50:50, align " + alignment);
		final JTextField textFieldFolder  = new JTextField();
		// Disabled, so the folder is set only by the initial default, the Folder... chooser and
		// the worker's done().
		textFieldFolder.setEnabled(false);
		textFieldFolder.setName("folder_textfield");
		panel.add(textFieldFolder, "width 100:150:300, wrap, growx");
		final JTextField textFieldTitle = textField;
		button = new JButton("Folder...");
		button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                folderactionPerformed(evt);
            }
        });
		// "skip 1" leaves the label column empty, so the button sits under the folder field.
		panel.add(button, "skip 1, width 100!, wrap, grow");

		JPanel panel_blank = new JPanel();
		panel.add(panel_blank, "grow, wrap");
		
		button = new JButton("Run");
		// A one-element array is used because done(), inside the anonymous subclass, needs the
		// worker itself to ask how many GraphColl tabs to close, and a lambda or inner class can
		// only capture effectively final locals.
		final WizardWorker[] worker = new WizardWorker[1];  // uses an array to allow a reference to the object inside of the object's method
		final JButton finalButton = button;
		final WizardPanel finalThisPanel = this; 
		button.addActionListener(new ActionListener() {			
            public void actionPerformed(ActionEvent evt) {				
            	
            	removeOutputFolderContents();
            	
				// Validation runs before Run is disabled, so a failed check leaves the button
				// usable.
				if (!preFlightChecks()) {
					return;
				}
				// Run stays disabled until done() re-enables it, so this button starts only one
				// worker at a time.
				finalButton.setEnabled(false);
				
				// All inputs are captured now; edits made while the worker runs do not affect this
				// report.
				String title = getTitleSelected();
				List<String> corpora = getCorporaSelected();
				List<String> tools = getToolsSelected();
				List<String> terms = getTermsSelected();
				String folder = textFieldFolder.getText();
				
				progressDialog = new ProgressDialog(ObteroBox.getGlobalUI(), "Working...");
				progressDialog.setVisibleDelayed(500);				
				progressDialog.setIndeterminate(true);
				
				finalThisPanel.requestFocus();
				
                // The worker receives copies of the lists and strings gathered above; the
                // anonymous subclass routes its messages and completion back into this panel.
                worker[0] = new WizardWorker(ObteroBox.getGlobalUI(), title, corpora, tools, terms, folder) {
                	
                    @Override
                    protected void process(List chunks) {
                        // Messages received from the doInBackground() (when invoking the publish() method)
                    	String lastString = (String) chunks.get(chunks.size()-1);
                        super.process(chunks);
                        GUIUtils.status.setMessage(lastString);
                    }

                    @Override
                    protected void done() {
                        Log.info("### done!");
                        super.done();
                        progressDialog.dispose();
                        finalButton.setEnabled(true);
                        ObteroBox.getGlobalUI().toFront();
                        try {
                            get();
                            // Cancellation is read from the progress dialog, not from the worker,
                            // so a run cancelled there still passes get() and reports as
                            // cancelled.
                            if (progressDialog.isCanceled()) {
                            	GUIUtils.status.setMessage("Wizard has been cancelled!");	
                            }
                            else {
	                            GUIUtils.status.setMessage("Wizard is done!");
	                            
	    						if (GUIUtils.showBooleanConfirm("The research report has been successfully created. Go to the report? ")) {
	                                try {
	                                	Desktop.getDesktop().open(new File(textFieldFolder.getText()));	                                	
	                                } catch( Exception e ) {
	                                	e.printStackTrace();
	                                	GUIUtils.showWarning("Wizard could not open the report location.");
	                                }
	                            }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            GUIUtils.status.setMessage("Wizard has failed!");
                            GUIUtils.showWarning("Wizard failed to create the research report.");
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            GUIUtils.status.setMessage("Wizard has failed!");
                            GUIUtils.showWarning("Wizard failed to create the research report.");
                        } finally {
                        	//close tabs open by worker
                        	for (int closeTab = 0 ; closeTab < worker[0].getNberOfGraphCollTabs(); closeTab++) {
                        		ObteroBox.getGlobalUI().closeLastTab();
                        	}
                        	// Runs on success, cancel and failure alike. It rescans the parent of
                        	// the folder just used; for example, after .../Desktop/report3 it
                        	// scans .../Desktop, finds report3 (created by preFlightChecks) and
                        	// proposes report4.
                        	textFieldFolder.setText( getIncrementalReportFolderDest( new File( textFieldFolder.getText().substring(0,textFieldFolder.getText().lastIndexOf(File.separator)) )).getAbsolutePath() );
   							textFieldFolder.setToolTipText(textFieldFolder.getText());
                        }
                    }
                };
                
                // SwingWorker fires "progress" changes on the event dispatch thread, so the status
                // bar can be updated directly.
                worker[0].addPropertyChangeListener(new PropertyChangeListener() {
                    public  void propertyChange(PropertyChangeEvent evt) {
                        if ("progress".equals(evt.getPropertyName())) {
                        	//update progress bar
                            GUIUtils.status._setProgress((Integer) evt.getNewValue());
                        }
                     }
                  });
                
                // The worker gets the same dialog that done() later checks for cancellation.
                worker[0].setProgressDialog(progressDialog);
                
            	// Parameters are read from the dialogs at click time. The dialogs are created once
            	// in createToolsPanel, so settings persist between runs and are used even if a dialog
            	// was never opened.
            	worker[0].setKWICParameters(_wizardParamDialogKWIC.getContext(), 
            			_wizardParamDialogKWIC.getDisplayText());
      		
            	worker[0].setWordsParameters(_wizardParamDialogWord.getFrequencyMain(), 
            			_wizardParamDialogWord.getFrequencySecond(), 
            			_wizardParamDialogWord.getDispersion(),
            			_wizardParamDialogWord.getFrequencyList());
            	
            	worker[0].setGraphCollParameters(_paramsGraphColl.getLeft(), 
            			_paramsGraphColl.getRight(), 
            			_paramsGraphColl.getStats(), 
            			_paramsGraphColl.getSVal(), 
            			_paramsGraphColl.getOVal(), 
            			_paramsGraphColl.getUnits());
            	
            	worker[0].setWhelkParameters(_paramsWhelk.getContext(),
            			_paramsWhelk.getUnit());
            	
            	worker[0].setNgramsParameters(_paramsNgrams.getFreqMain(),
            			_paramsNgrams.getFreqSecond(),
            			_paramsNgrams.getDisp(),
            			_paramsNgrams.getUnit(),
            			_paramsNgrams.getNgrams());
            	
            	worker[0].setTextParameters(_paramsText.getDisplay());

            	// execute starts the background work, so every setter call has to come before it.
            	worker[0].execute();
            }
        });	
		panel.add(button, "span, split 2, center, width 100:100:100, gaptop 20");

		// The title defaults to the "wizard.reportTitle" property, falling back to
		// OUTPUT_FOLDER_NAMEBASE.
		textFieldTitle.setText(WizardProperties.getProperty("wizard.reportTitle", OUTPUT_FOLDER_NAMEBASE));
		// The initial folder is the next free reportN under the user's Desktop, for example
		// Desktop/report1 when no such folders exist.
		textFieldFolder.setText( getIncrementalReportFolderDest( new File(System.getProperty("user.home") + "/Desktop"  )).getAbsolutePath() );
		textFieldFolder.setToolTipText(textFieldFolder.getText());

		return panel;
	}
	
	/**
	 * When KWIC is ticked, the text tool's Settings button is disabled and its tooltip says KWIC
	 * settings apply. Otherwise the button is re-enabled and the tooltip is restored from the
	 * "originalToolTip" client property. Every checkbox and Settings click calls this.
	 */
	private void checkInterToolsLogic() {
		
		boolean isKwicSelected = ((JCheckBox) GUIUtils.getComponentByName(getComponents(),ToolType.kwic.name() + "_tool__checkbox")).isSelected();
		
		GUIUtils.getComponentByName(getComponents(), ToolType.text.name() + "_tool__button").setEnabled(!isKwicSelected);
		
		String textToolTooltip = isKwicSelected?"KWIC settings are used" : ((JButton) GUIUtils.getComponentByName(getComponents(), ToolType.text.name() + "_tool__button")).getClientProperty( "originalToolTip" ).toString();
		
		((JButton) GUIUtils.getComponentByName(getComponents(), ToolType.text.name() + "_tool__button")).setToolTipText(textToolTooltip);
		
	}
	

	private void removeOutputFolderContents() {
		String folder = getOutputFolderSelected();
		if (!Files.exists(Paths.get(folder))) {
			return;
		}
	}
	
	private String getTitleSelected() {
		JTextField tf = (JTextField) GUIUtils.getComponentByName(getComponents(),"report_title_textfield");
		return tf.getText();
	}

	/**
	 * Checks, in order: corpora, tools, search terms when needed, folder text, folder creation and
	 * existence, emptiness, then title. The first failure shows a warning and returns false. The
	 * folder is created before the title check, so a missing title still leaves a new empty folder
	 * behind.
	 */
	private boolean preFlightChecks() {
		List<String> corpora = getCorporaSelected();
		
		Log.info("### list: " + String.join(", ", corpora));
		if (corpora.size() < 1) {
			GUIUtils.showWarning("Please select some corpora!");
			return false;
		}
		List<String> terms = getTermsSelected();
		List<String> tools = getToolsSelected();
		if (tools.size() < 1) {
			GUIUtils.showWarning("Please select some tools!");
			return false;
		}
		// The intersection decides whether terms are mandatory. Tools [words, kwic] intersect to
		// {kwic}, so terms are required; [words, ngrams] intersect to nothing, so an empty text
		// area passes.
		boolean terms_required = !(CollectionUtils.intersection(toolsRequiringSearchTerms, tools).isEmpty());
		if (terms_required && terms.size() < 1) {
			GUIUtils.showWarning("Please provide some search terms!");
			return false;
		}
		Log.info("### terms: " + String.join(", ", terms));
		Log.info("### tools: " + String.join(", ", tools));
		String folder = getOutputFolderSelected();
		if (folder.length() < 1) {
			GUIUtils.showWarning("Please select an output folder!");
			return false;
		}
		Log.info("### folder: " + folder);
		File dir = new File(folder);
		try {
			// mkdir creates only the last path element and reports failure by returning false
			// rather than throwing, so a missing parent shows up in the exists check below.
			dir.mkdir();
		} catch (Exception ex) {
			Log.error("The output folder couldn't be create: " + ex.getMessage());
		}
		boolean exists = dir.exists();
        if (!exists) {
            GUIUtils.showWarning("Folder does not exist!");
            return false;
        }
        // A folder just created by mkdir passes; an existing folder with any entry is rejected
        // while checkFolderIsEmpty is true.
        if (checkFolderIsEmpty && dir.list().length != 0) {
            GUIUtils.showWarning("Folder is not empty!");
            return false;
        }
        
        JTextField tf = (JTextField) GUIUtils.getComponentByName(getComponents(),  "report_title_textfield");
        if (tf.getText().length() < 1) {
            GUIUtils.showWarning("Please supply a title!");
            return false;
        }
		return true;
	}
	
	private String getOutputFolderSelected() {
		JTextField tf = (JTextField) GUIUtils.getComponentByName(getComponents(),"folder_textfield");
		return tf.getText();
	}
	
	/**
	 * Tools are listed in ToolType declaration order, not the order they were ticked; types
	 * without a checkbox yield null and are skipped.
	 */
	private List<String> getToolsSelected() {
		List<String> values = new ArrayList<>();
		for (ToolType tool : ToolType.values()) {
			JCheckBox cb = (JCheckBox) GUIUtils.getComponentByName(getComponents(), tool.name() + "_tool__checkbox");
			if (cb != null && cb.isSelected()) {
				values.add(tool.name());
			}
		}
		return values;
	}
	
	/**
	 * Terms are read whenever Run is clicked, even if the text area is disabled. Splitting on \n
	 * leaves a trailing \r from CRLF files on each line for the parser to handle, and lines the
	 * parser reduces to empty text are dropped.
	 */
	private List<String> getTermsSelected() {
		JTextArea ta = (JTextArea) GUIUtils.getComponentByName(getComponents(), "searchTermsTextArea");
		String text = ta.getText();
		if (text.length() < 1) {
			return new ArrayList<String>();
		}
		List<String> values =  Arrays.asList(text.split("\\n"));
		List<String> values_cleaned = new LinkedList<String>();
		for (String value : values) {
			value = Parser.correctRawInputSearchStr(value);
			if (value.length() > 0) {
				values_cleaned.add(value);
			}
		}
		return values_cleaned;
	}

	/**
	 * getSelectedIndices is in ascending order, so corpora come back in list order, which is
	 * alphabetical, regardless of click order.
	 */
	private List<String> getCorporaSelected() {
		JList list = (JList) GUIUtils.getComponentByName(getComponents(),
				"corporaList");
		List<String> values = new ArrayList<String>();
		int selectedIx[] = list.getSelectedIndices();
		for (int i = 0; i < selectedIx.length; i++) {   
			Object sel = list.getModel().getElementAt(selectedIx[i]);
			values.add((String)sel);
		}
		return values; 
	}

	/**
	 * Picks the next numbered folder under rootFolder. Directories report1 and report3 plus a file
	 * named report7 give max 3, so report4; the file counts toward the non-empty branch but not
	 * the maximum, so if only files match the result is report1. If rootFolder is not a readable
	 * directory, listFiles returns null, and that failure, like a number too large for int, lands
	 * in the catch, which returns rootFolder itself.
	 */
	private File getIncrementalReportFolderDest(File rootFolder) {

		try {
			File[] files = rootFolder.listFiles((File d, String name) -> {
					return name.matches(OUTPUT_FOLDER_NAMEBASE + "[0-9]+"); 			    
			    }
			);
			File resFolder;

			if (files.length == 0) {
				resFolder = new File(rootFolder.getAbsolutePath() + File.separator + OUTPUT_FOLDER_NAMEBASE + "1");
			} else {
				int incrementVal = 0;

				for (File file : files) {
					if (file.isDirectory()) {
						incrementVal = Math.max( incrementVal, Integer.parseInt ( file.getName().substring( file.getName().lastIndexOf(OUTPUT_FOLDER_NAMEBASE) + OUTPUT_FOLDER_NAMEBASE.length() ))) ;
					}
				}
				incrementVal++;
				resFolder = new File(rootFolder.getAbsolutePath() + "/" + OUTPUT_FOLDER_NAMEBASE + incrementVal);
			}
			return resFolder;
		} catch (Exception ex) {
			Log.error("A problem occured when building up output folder for Wizard: " + ex.getMessage());
			return rootFolder;
		}
	}
	
	/**
	 * Starts the chooser in the parent of the current output folder, for example /home/u/Desktop
	 * for /home/u/Desktop/report2. The chosen directory is then treated as a root, and the field
	 * gets its next free reportN, not the chosen directory itself.
	 */
	private void folderactionPerformed(java.awt.event.ActionEvent evt) {
		
		String currentRootFolderPath = getOutputFolderSelected().substring(0,getOutputFolderSelected().lastIndexOf(File.separator));
		
		JFileChooser fc = new JFileChooser(currentRootFolderPath);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		int returnVal = fc.showOpenDialog(WizardPanel.this);
		
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			
			File folder = getIncrementalReportFolderDest(fc.getSelectedFile());
			
			try {
				JTextField textField  = (JTextField) GUIUtils.getComponentByName(getComponents(),"folder_textfield");
				textField.setText(folder.getAbsolutePath());
				textField.setToolTipText(folder.getAbsolutePath());
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			
		} else {
			Log.info("Open command cancelled by user.");
		}
	}

	/**
	 * Public so it can be triggered from outside the panel. It replaces the text area's content
	 * with the chosen file decoded as UTF-8 and shows the file's path; the filter only suggests
	 * .txt files, and an IOException leaves the area cleared.
	 */
	public void fileWordsActionPerformed(java.awt.event.ActionEvent evt) {

		/* Filter only .txt files */
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Text Files", "txt");

		/*
		 * One JFileChooser which always open one file.
		 */
		String userDir = System.getProperty("user.home");
		JFileChooser fc = new JFileChooser(userDir + "/Desktop");
		fc.setFileFilter(filter);
		int returnVal = fc.showOpenDialog(WizardPanel.this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			Log.info("Opening: " + file.getName());
			try {
				searchTermsTextArea.setText("");
				searchTermsTextArea.append(readFile(file.getAbsolutePath(), Charset.forName("UTF-8")));
				JTextField tf = (JTextField) GUIUtils.getComponentByName(getComponents(), "searchterm_file_textfield");
				tf.setText(file.getAbsolutePath());
				tf.setToolTipText(file.getAbsolutePath());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			Log.info("Open command cancelled by user.");
		}

	}

	/**
	 * Reads the whole file into memory before decoding; Java's UTF-8 decoder keeps a leading byte
	 * order mark as the first character.
	 */
	private static String readFile(String path, Charset encoding) throws IOException {
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return new String(encoded, encoding);
	}

}
