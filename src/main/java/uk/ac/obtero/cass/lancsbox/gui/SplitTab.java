/*
 * A tab that holds one SplitPanel built from the given top and bottom panels and passes itself as
 * that panel's property change listener. updateName gives the tab a title made from the split
 * panel's combined name, shortened, with the full name as its tooltip. dispose also destroys any
 * GraphPanel shown in either half.
 */
package uk.ac.obtero.cass.lancsbox.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import uk.ac.obtero.cass.lancsbox.gui.graph.GraphPanel;

public class SplitTab extends TabPanel implements ActionListener {

    SplitPanel split = null;


    /**
     * Creates a tab holding a split panel with the given top and bottom panels
     */
    public SplitTab(javax.swing.JTabbedPane container, final String name, JPanel top, JPanel bottom) {
        super(container, name, true);

        initComponents();

        // Replaces the generated GroupLayout with a BorderLayout so the split panel fills the
        // whole tab.
        setLayout(new BorderLayout());
        split = new SplitPanel(top, bottom, this);

        add(split, BorderLayout.CENTER);
    }

 
    public SplitPanel getSplitPanel() {
        return split;
    }
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 300, Short.MAX_VALUE)
        );
    }// </editor-fold>                        


    /**
     * Only GraphPanels get an explicit destroy call; other content panels are left as they are.
     */
    public void dispose(){
        super.dispose();
	if (split.getTop() instanceof GraphPanel)
	    ((GraphPanel)split.getTop()).destroy();

	if (split.getBottom() instanceof GraphPanel)
	    ((GraphPanel)split.getBottom()).destroy();
    }

    public void actionPerformed(ActionEvent e) {
        switch (e.getActionCommand()) {
            // A search only repaints the tab here; the search itself is run by the SplitPanel.
            case "search":
                repaint();
                break;
        }
    }

	@Override
	public void updateName() {
		// Does nothing until the split panel exists.
		if(split!=null){
			// split pane name is top name + bottom name

			String n = split.getName();
			
			n = GraphCollUI.maxLenghtString(n);
			setName(n);
			
			// Assumes the tab already sits in a JTabbedPane; the short name becomes the title and
			// the full combined name the tooltip.
			JTabbedPane parent = (JTabbedPane)getParent();
			int thisIndex = parent.indexOfComponent(this);
			
			parent.setTitleAt(thisIndex, n);
			parent.setToolTipTextAt(thisIndex, split.getName());
			
			parent.revalidate();
			parent.repaint();
		}
	}
}
