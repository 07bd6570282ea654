/*
 * Lists every known Groovy script with a Use checkbox, ticked when the script already appears
 * among the after-text or after-tagger scripts. The constructor fills a ScriptTableModel, which
 * replaces the model installed by initComponents. That model makes a row editable only when its
 * script can run as runBefore or runAfter. The Apply button sends "use-script-apply" to the
 * caller's listener, which then collects the chosen scripts through getActiveScripts.
 */
package uk.ac.obtero.cass.lancsbox.gui.popups;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;

import uk.ac.obtero.cass.lancsbox.gui.table.GCTable;
import uk.ac.obtero.cass.lancsbox.model.scripts.GroovyScript;
import uk.ac.obtero.cass.lancsbox.model.scripts.Scripts;

public class ScriptActivationPopup extends JPanel {	
	
	public ScriptActivationPopup(ActionListener listener){
		initComponents();
		
		this.apply.setActionCommand("use-script-apply");
		this.apply.addActionListener(listener);
		
		ArrayList<GroovyScript> scripts = Scripts.getScripts();
		DefaultTableModel model = new ScriptTableModel();
		// Copied into a new list so that appending the after-tagger scripts leaves the list
		// returned by getAfterText unchanged. Membership below is tested with contains, that is,
		// with equals.
		ArrayList<GroovyScript> activeScripts = new ArrayList<GroovyScript>(Scripts.getAfterText());
		activeScripts.addAll(Scripts.getAfterTagger());
		for(GroovyScript script : scripts){
			model.addRow(new Object[]{
					script,
					activeScripts.contains(script)
			});
		}
		
		// From here on the editability and column-class rules of ScriptTableModel apply, not those
		// of the anonymous model set up in initComponents.
		this.table.setModel(model);
	}
	
	public ArrayList<GroovyScript> getActiveScripts(){
		return this.getScriptsFromColumn(1);
	}

	/**
	 * Keeps a row only when the given column holds true and the row is editable, and returns the
	 * script from column 0. A script ticked on opening that has neither runBefore nor runAfter is
	 * shown ticked but locked, and is not returned.
	 */
	protected ArrayList<GroovyScript> getScriptsFromColumn(int column){
		ArrayList<GroovyScript> scripts = new ArrayList<GroovyScript>();
		DefaultTableModel model = (DefaultTableModel) this.table.getModel();
		for(int row=0;row<model.getRowCount();row++){
			Object value = model.getValueAt(row, column);
			boolean isEditable = model.isCellEditable(row, column);
			boolean keep = (Boolean) value && isEditable;			
			
			if(keep)
				scripts.add((GroovyScript) model.getValueAt(row, 0));
		}
		return scripts;		
	}

	private void initComponents() {
		apply = new JButton();
		tableSP = new JScrollPane();
		table = new GCTable();
		
		apply.setText("Apply");
		
		// The constructor later replaces this model with a ScriptTableModel.
		table.setModel(new DefaultTableModel(
			new Object [][] {

			},
			new String [] {
				"Script", "Use"
			}
		) {
			Class[] types = new Class [] {
				java.lang.Object.class, java.lang.Boolean.class
			};
			boolean[] canEdit = new boolean [] {
				false, true
			};

			public Class getColumnClass(int columnIndex) {
				return types [columnIndex];
			}

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit [columnIndex];
			}
		});
		tableSP.setViewportView(table);
		
		GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(apply, GroupLayout.DEFAULT_SIZE, 375, Short.MAX_VALUE)
                .addComponent(tableSP, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(tableSP, GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE)
                    .addGap(0, 0, 0)
                    .addComponent(apply)
               )
        );
	}
	
	public class ScriptTableModel extends DefaultTableModel{
		public ScriptTableModel(){
			this.setColumnIdentifiers(new Object[]{
					"Script","Use"
			});
			this.setNumRows(0);
		}
		
		@Override
	    public Class<?> getColumnClass(int columnIndex){
	         switch(columnIndex){
	         	case 0:{
	         		return GroovyScript.class;
	         	}
	         	default:{
	         		return Boolean.class;
	         	}
	         }
	    }
		
		/**
		 * Editability is decided per row from column 0 and is the same for both columns. A script
		 * row is editable when the script can execute runBefore or runAfter. A Boolean in column 0
		 * decides by its own value, and any other value, null included, is editable.
		 */
		@Override
		public boolean isCellEditable(int row,int column){
			Object value = this.getValueAt(row, 0);
			if(value instanceof GroovyScript){
				GroovyScript script = (GroovyScript) value;
				boolean isExecutable = script.canExecute("runBefore") || script.canExecute("runAfter");
				return isExecutable;
			}else if(value instanceof Boolean){
				return (Boolean) value;
			}
			return true;			
		}
		
		
	}
	

	private JButton apply;
	private GCTable table;
	private JScrollPane tableSP;
}
