/*
 * Shows a wide KWIC table model, which has one column per context word, as five columns: index,
 * file, left context, node and right context. Each facade cell is built on demand from the wrapped
 * DefaultTableModel. Columns 0 and 1 pass straight through, column 3 reads the underlying centre
 * column, and columns 2 and 4 join the underlying columns before and after the centre into one
 * space-separated string. Listeners are registered on the wrapped model, so its row changes reach
 * any view of this facade. Cells cannot be edited.
 */
package uk.ac.obtero.cass.lancsbox.gui.kwic;

import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import uk.ac.obtero.cass.lancsbox.model.kwic.KWIC;

public class FacadeTableModel implements TableModel {
	
	public final static String[] COLUMN_NAMES = { "Index", "File", "Left", "Node", "Right" };
	
	/**
	 * Number of leading underlying columns (index and file) that come before the first
	 * left-context column.
	 */
	protected int padColumns = 2;
	protected DefaultTableModel model = null;
	protected int centreColumn = 0;
	
	/**
	 * Facade index of the "Node" entry in COLUMN_NAMES.
	 */
	protected int internalCentre = 3;
	
	public FacadeTableModel(DefaultTableModel model, KWIC kwic) {
		this.model = model;
		// The node sits after the pad columns and the left-context columns. For example, getLeft()
		// of 5 puts the node at underlying column 7.
		this.centreColumn = kwic.getLeft() + this.padColumns;
	}

	@Override
	public int getRowCount() {
		return this.model.getRowCount();
	}

	@Override
	public int getColumnCount() {
		return FacadeTableModel.COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return FacadeTableModel.COLUMN_NAMES[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return this.model.getColumnClass(columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		
		String value = "";
		
		// The first two columns map one to one.
		if (columnIndex >= 0 && columnIndex <= 1) {
			value = this.model.getValueAt(rowIndex, columnIndex).toString();
		} else if (columnIndex == this.internalCentre) {
			value = this.model.getValueAt(rowIndex, this.centreColumn).toString();
		} else if (columnIndex > 1 && columnIndex < this.internalCentre) {
			// With centreColumn 7, this joins underlying columns 2 to 6 with single spaces. The
			// final trim then drops the trailing space. Every cell read here must be non-null.
			for (int i = this.padColumns; i < this.centreColumn; i++) {
				value += this.model.getValueAt(rowIndex, i).toString().trim() + " ";
			}
		} else if (columnIndex > this.internalCentre) {
			// Everything after the node, up to the last underlying column, is treated as right
			// context.
			for (int i = this.centreColumn + 1; i < this.model.getColumnCount(); i++) {
				value += this.model.getValueAt(rowIndex, i).toString().trim() + " ";
			}
		}
		
		
		return value.trim();
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		this.model.addTableModelListener(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		this.model.removeTableModelListener(l);
	}

	public void clear() {
		// Emptying the wrapped model notifies the listeners that were added through this facade.
		this.model.setRowCount(0);
	}

}
