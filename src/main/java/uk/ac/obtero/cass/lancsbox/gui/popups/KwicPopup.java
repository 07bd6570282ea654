/*
 * Shows a KWIC result set in a fixed-size panel, with a small button above it that opens a
 * full-screen view. The three-argument constructor builds the components, loads the results into
 * the KwicPanel and wires the button, and the other constructors delegate to it. The constructor
 * that takes a filter also stores an alternate filter afterwards. Each click sends the command
 * "full-view" to the KwicPanel itself and to either the caller's listener or this panel. This
 * panel's actionPerformed opens the full view with the alternate filter when one was given.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import uk.ac.obtero.cass.lancsbox.gui.kwic.FilterType;
import uk.ac.obtero.cass.lancsbox.gui.kwic.KwicPanel;
import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

public class KwicPopup extends JPanel implements ActionListener {
    /**
     * Alternate state of filtering for search terms
     */
    ArrayList<FilterType> alternateFilter = null;

    /**
     * Creates new form KwicPopup
     */
    public KwicPopup() {
    }

    public KwicPopup(KWIC kwic) {
        // The cast picks the ActionListener overload, because a bare null would be ambiguous
        // between it and the ArrayList constructor. A null listener makes this panel handle the
        // button itself.
        this(kwic, (ActionListener) null);
    }

    /**
     * Creates new form KwicPopup
     */
    public KwicPopup(KWIC kwic, ArrayList<FilterType> alternateFilter) {
        this(kwic, (ActionListener) null);
        // Assigned after the delegating call because this(...) must come first. It still takes
        // effect because actionPerformed reads the field only when the button is clicked.
        this.alternateFilter = alternateFilter;
    }

    public KwicPopup(KWIC kwic, ActionListener listener) {
        initComponents();
        // Results are loaded once, at construction. Later changes to the KWIC object are not
        // pushed into the panel from here.
        kwicDisplay.displaySearchResults(kwic);
        // A caller-supplied listener replaces this panel as the button's handler, so this panel's
        // actionPerformed is not wired to the button in that case. The KwicPanel registered in
        // initComponents still receives every click either way.
        if (listener != null) {
            fullViewButton.addActionListener(listener);
        } else {
            fullViewButton.addActionListener(this);
        }
    }


    @Override
    public void setName(String s) {
        // The name goes to the inner KwicPanel, and this container's own name is left unset.
        kwicDisplay.setName(s);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        kwicDisplay = new KwicPanel();
        fullViewButton = new JButton();

        setMinimumSize(new Dimension(800, 350));
        setPreferredSize(new Dimension(800, 350));

        fullViewButton.setText("▲▲▲");
        // actionPerformed switches on this command string, and any other command falls through to
        // the empty default.
        fullViewButton.setActionCommand("full-view");
        fullViewButton.setBorderPainted(false);
        fullViewButton.setContentAreaFilled(false);
        fullViewButton.setFocusPainted(false);
        // The KwicPanel listens to the same button, so every click reaches it as well as the
        // listener added by the constructor.
        fullViewButton.addActionListener(this.kwicDisplay);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(fullViewButton))
                        .addComponent(kwicDisplay, GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addComponent(fullViewButton, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, 0)
                                .addComponent(kwicDisplay, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE))
        );
    }// </editor-fold>                        

    public KwicPanel getKwicPanel() {
        return kwicDisplay;
    }

    @Override
    public void setVisible(boolean aFlag) {
        super.setVisible(aFlag);

        // Column widths are recomputed after the visibility change so they fit the panel once it
        // is shown. This also runs when the panel is hidden.
        this.kwicDisplay.resizeColumns();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            case "full-view":
                if (alternateFilter != null) {
                    this.kwicDisplay.fullScreen(alternateFilter);
                } else {
                    this.kwicDisplay.fullScreen();
                }
                break;
            default:
                break;
        }
    }

    // Variables declaration - do not modify                     
    private JButton fullViewButton;
    private KwicPanel kwicDisplay;
    // End of variables declaration                   
}
