/*
 * A Swing panel that edits a window size in one of two modes, chosen by which constructor is used:
 * a single slider value, or separate left and right integers with two checkboxes. Both
 * constructors build every component through initComponents, then detach the other mode's panel
 * from this container and record the mode in isSymmetric. The caller's ActionListener is attached
 * to the save button, whose action command is "change-window-size", and results are read back
 * through the getters. In slider mode, releasing the slider rescales its maximum around the chosen
 * value until setMax fixes the maximum.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import uk.ac.obtero.cass.lancsbox.gui.GUISettingsManager;
import uk.ac.obtero.cass.lancsbox.gui.SplitPanel;

/**
 * Popup for setting the window size (symmetric slider or left/right range)
 */
public class WindowPopup extends javax.swing.JPanel {

  /**
   * Set by the constructors: true for slider mode, false for the left/right mode.
   */
  boolean isSymmetric = true;
  /**
   * While true, resizeSlider rescales the slider's maximum; setMax clears it and nothing in this
   * class sets it back, so a caller-chosen maximum then stays fixed.
   */
  boolean isSliderResize = true;

  // <editor-fold defaultstate="collapsed" desc="Symmetric Constructors">

  /**
   * Construct
   * 
   * @param windowSize
   *          Initial window size value to set
   * @param listener
   *          If not null, then the callback to execute when the apply button is
   *          pressed
   */
  public WindowPopup(int windowSize, ActionListener listener) {
    // Must run first, because every component field is null until initComponents creates it.
    initComponents();
    resizeSlider(windowSize);
    save.addActionListener(listener);
    // The range panel is shrunk, hidden and detached so only the slider and button are laid out;
    // revalidate and repaint then redo the layout without it.
    rangePanel.setSize(new Dimension(0, 0));
    rangePanel.setVisible(false);
    remove(rangePanel);
    revalidate();
    repaint();
    isSymmetric = true;
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JPanel advancedPanel;
  private javax.swing.JTextField left;
  private javax.swing.JLabel leftLabel;
  private javax.swing.JPanel rangeBasic;
  private javax.swing.JPanel rangePanel;
  private javax.swing.JTextField right;
  private javax.swing.JLabel rightLabel;
  private javax.swing.JButton save;
  private javax.swing.JPanel sliderPanel;
  private javax.swing.JCheckBox useSentences;
  private javax.swing.JCheckBox useWindowSize;
  /**
   * Holds the symmetric size; it still exists in left/right mode but is no longer part of the
   * panel there.
   */
  private javax.swing.JSlider window;
  // End of variables declaration//GEN-END:variables

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Assymetric Constructor">

  /**
   * Construct
   * 
   * @param left
   *          Initial left value
   * @param right
   *          Initial right value
   * @param useWindowSize
   *          Use the window value (amught not need to be displayed if not
   *          needed)
   * @param useSentences
   *          Use the sentence value (amught not need to be displayed if not
   *          needed)
   * @param listener
   *          If not null, the callback to use when the apply button is pressed
   */
  public WindowPopup(int left, int right, boolean useWindowSize, boolean useSentences, ActionListener listener) {
    initComponents();
    // The ints are stored as decimal text, so getLeft and getRight parse them back and can fail
    // once the user has edited the fields.
    this.left.setText(left + "");
    this.right.setText(right + "");
    this.useWindowSize.setSelected(useWindowSize);
    this.useSentences.setSelected(useSentences);
    save.addActionListener(listener);
    // Mirror of the symmetric constructor: the slider panel is detached so only the left/right
    // controls and the button remain.
    sliderPanel.setSize(new Dimension(0, 0));
    sliderPanel.setVisible(false);
    remove(sliderPanel);
    revalidate();
    repaint();
    isSymmetric = false;

    // Runs after the slider panel is gone and replaces rangePanel's generated contents with a
    // SplitPanel.
    initAdvanced();
  }

  /**
   * Initilaise the advanced panel (presents an advanced and basic tab)
   */
  private void initAdvanced() {
    // Clearing rangePanel detaches rangeBasic and advancedPanel from its generated GroupLayout
    // before they are handed to the SplitPanel.
    rangePanel.removeAll();
    SplitPanel sp = new SplitPanel(rangeBasic, advancedPanel);
    sp.useHighlight(false);
    sp.isDrawer(true);
    sp.removeButtons();
    rangePanel.setBorder(null);
    // A 1x1 grid makes the single SplitPanel fill the whole of rangePanel.
    rangePanel.setLayout(new GridLayout(1, 1));
    rangePanel.add(sp);
  }

  // </editor-fold>

  /**
   * Set the maximum value of the slider and stop it from resizing itself
   * 
   * @param maxWindowSize
   */
  public void setMax(int maxWindowSize) {
    // The flag is cleared before the maximum changes, so change events raised by setMaximum cannot
    // rescale the slider again; if the current value exceeds the new maximum, the slider model
    // lowers the value to fit.
    isSliderResize = false;
    window.setMaximum(maxWindowSize);
  }

  /**
   * Current symmetrical window size set
   * 
   * @return
   */
  public int getWindowSize() {
    // Whole slider steps only, since snap-to-ticks with a minor spacing of 1 is set in
    // initComponents.
    return this.window.getValue();
  }

  /**
   * Whether window is set as an advanced option to use
   * 
   * @return
   */
  public boolean isUseWindowAdjust() {
    return this.useWindowSize.isSelected();
  }

  /**
   * Whether to use sentences
   * 
   * @return
   */
  public boolean isUseSentences() {
    return this.useSentences.isSelected();
  }

  /**
   * Left window size
   * 
   * @return
   * @throws NumberFormatException
   */
  public int getLeft() throws NumberFormatException {
    // Integer.parseInt rejects empty text, spaces and non-digits with NumberFormatException, which
    // callers must handle; a leading sign is accepted, so negative values pass through.
    return Integer.parseInt(left.getText());
  }

  /**
   * Right window size
   * 
   * @return
   * @throws NumberFormatException
   */
  public int getRight() throws NumberFormatException {
    // Same parsing rules as getLeft, applied to the right field.
    return Integer.parseInt(right.getText());
  }

  /**
   * Resize the slider so its maximum is twice the new size (at least 10)
   * 
   * @param newSize
   */
  private void resizeSlider(int newSize) {
    // After setMax the maximum is left alone and the value is not set either.
    if (!isSliderResize)
      return;
    // Worked values: newSize 3 gives 6, which is raised to the floor of 10; newSize 7 gives a
    // maximum of 14. For newSize above half of Integer.MAX_VALUE the product wraps negative and
    // the floor of 10 applies.
    int max = newSize * 2;
    if (max < 10) {
      window.setMaximum(10);
    } else {
      window.setMaximum(max);
    }
    // Both setMaximum and this setValue fire the slider's change events, and since they are not
    // adjusting events, windowStateChanged can call resizeSlider again from inside this call.
    window.setValue(newSize);
  }

  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated
  // Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Components for both modes are always created; each constructor later discards the mode it
    // does not use.
    sliderPanel = new javax.swing.JPanel();
    window = new javax.swing.JSlider();
    rangePanel = new javax.swing.JPanel();
    advancedPanel = new javax.swing.JPanel();
    useSentences = new javax.swing.JCheckBox();
    useWindowSize = new javax.swing.JCheckBox();
    rangeBasic = new javax.swing.JPanel();
    left = new javax.swing.JTextField();
    right = new javax.swing.JTextField();
    leftLabel = new javax.swing.JLabel();
    rightLabel = new javax.swing.JLabel();
    save = new javax.swing.JButton();

    // Defaults before any resize: range 0 to 10, value 5, a labelled major tick every 5, and
    // snapping to the minor tick of 1.
    window.setMajorTickSpacing(5);
    window.setMaximum(10);
    window.setMinorTickSpacing(1);
    window.setPaintLabels(true);
    window.setPaintTicks(true);
    window.setSnapToTicks(true);
    window.setValue(5);
    // Change events are routed to windowStateChanged, which drives the automatic rescaling.
    window.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(javax.swing.event.ChangeEvent evt) {
        windowStateChanged(evt);
      }
    });

    javax.swing.GroupLayout sliderPanelLayout = new javax.swing.GroupLayout(sliderPanel);
    sliderPanel.setLayout(sliderPanelLayout);
    sliderPanelLayout.setHorizontalGroup(
        sliderPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(
            sliderPanelLayout.createSequentialGroup().addGap(0, 0, 0).addComponent(window, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(0, 0, 0)));
    sliderPanelLayout.setVerticalGroup(sliderPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(window, javax.swing.GroupLayout.Alignment.TRAILING,
        javax.swing.GroupLayout.DEFAULT_SIZE, 73, Short.MAX_VALUE));

    rangePanel.setPreferredSize(new java.awt.Dimension(229, 84));

    // These two checkboxes are read back through isUseSentences and isUseWindowAdjust.
    useSentences.setText("Stop at sentence boundaries");

    useWindowSize.setText("Adjust for window size");

    javax.swing.GroupLayout advancedPanelLayout = new javax.swing.GroupLayout(advancedPanel);
    advancedPanel.setLayout(advancedPanelLayout);
    advancedPanelLayout.setHorizontalGroup(advancedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(advancedPanelLayout.createSequentialGroup().addGap(0, 0, 0)
        .addComponent(useWindowSize).addGap(26, 26, 26).addComponent(useSentences).addGap(0, 0, 0)));
    advancedPanelLayout.setVerticalGroup(advancedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(advancedPanelLayout.createSequentialGroup().addGap(0, 0, 0)
        .addGroup(advancedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(useWindowSize).addComponent(useSentences)).addGap(0, 0, 0)));

    left.setHorizontalAlignment(javax.swing.JTextField.CENTER);

    right.setHorizontalAlignment(javax.swing.JTextField.CENTER);

    leftLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    leftLabel.setText("Left:");

    rightLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
    rightLabel.setText("Right:");

    javax.swing.GroupLayout rangeBasicLayout = new javax.swing.GroupLayout(rangeBasic);
    rangeBasic.setLayout(rangeBasicLayout);
    rangeBasicLayout.setHorizontalGroup(rangeBasicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(rangeBasicLayout.createSequentialGroup().addGap(0, 0, 0)
        .addGroup(rangeBasicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(leftLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
            Short.MAX_VALUE).addComponent(left))
        .addGap(18, 18, 18).addGroup(rangeBasicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(rightLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(right))
        .addGap(0, 0, 0)));
    rangeBasicLayout.setVerticalGroup(rangeBasicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(rangeBasicLayout.createSequentialGroup().addGap(0, 0, 0)
        .addGroup(rangeBasicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(leftLabel).addComponent(rightLabel)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(rangeBasicLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(right).addComponent(left)).addGap(0, 0, 0)));

    javax.swing.GroupLayout rangePanelLayout = new javax.swing.GroupLayout(rangePanel);
    rangePanel.setLayout(rangePanelLayout);
    rangePanelLayout.setHorizontalGroup(rangePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
        .addGroup(
            rangePanelLayout.createSequentialGroup().addContainerGap().addComponent(advancedPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        .addComponent(rangeBasic, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    rangePanelLayout.setVerticalGroup(rangePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
        rangePanelLayout.createSequentialGroup().addComponent(rangeBasic, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(advancedPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                javax.swing.GroupLayout.PREFERRED_SIZE)
            .addContainerGap()));

    // The button's label comes from the settings manager's string table; the action command lets a
    // listener shared by several sources recognise this popup.
    save.setText(GUISettingsManager.getString("buttons.popup.close"));
    save.setActionCommand("change-window-size");

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
    this.setLayout(layout);
    // The container stacks rangePanel, sliderPanel and the save button vertically; one of the two
    // panels is removed by each constructor, leaving a single control area above the button.
    layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(sliderPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
        Short.MAX_VALUE).addComponent(rangePanel, javax.swing.GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
        .addComponent(save, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
    layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addComponent(rangePanel, javax.swing.GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE).addGap(0, 0, 0).addComponent(sliderPanel, javax.swing.GroupLayout.DEFAULT_SIZE,
            javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGap(0, 0, 0).addComponent(save).addGap(0, 0, 0)));
  }// </editor-fold>//GEN-END:initComponents

  private void windowStateChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_windowStateChanged
    // While the user drags, getValueIsAdjusting is true, so the maximum only changes on release
    // and does not move under the pointer. For example, releasing at 10 on a maximum of 10 raises
    // the maximum to 20, letting the user drag further next time.
    if (!window.getValueIsAdjusting()) {
      resizeSlider(window.getValue());
    }
  }// GEN-LAST:event_windowStateChanged

}
