/*
 * Backs an editable table with four typed columns: Integer, String, Integer and Boolean, so the
 * JTable picks matching renderers and editors. Column 1 holds an action name that controls column
 * 2. Column 2 can be edited only when the action is "Translate", and choosing "Blocked" or
 * "Passed" writes -3 or -2 into it.
 */
package com.velnedex.scadaswitch.ss20;

import javax.swing.table.DefaultTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class EditableTableModel extends DefaultTableModel {

	private static final long serialVersionUID = -8396176541528199020L;
	private final static Logger logger = LogManager.getLogger(EditableTableModel.class);
	int rowCount;
	
	public EditableTableModel(Object[] columnNames, int rowCount) {
		super(columnNames,rowCount);
	}
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		if ( columnIndex == 0 ) return Integer.class;
		if ( columnIndex == 1 ) return String.class;
		if ( columnIndex == 2 ) return Integer.class;
		if ( columnIndex == 3 ) return Boolean.class;
		return Object.class;
	}
	@Override
	public boolean isCellEditable(int row, int column) {
		if (column == 2) {
			// Column 1 must hold a non-null String here; the match ignores case.
			final String actionsel = (String)getValueAt(row, 1);
			return actionsel.equalsIgnoreCase("Translate");
		}
		return true;
	}

	@Override 
	public void setValueAt(Object value, int row, int column) {
		logger.trace("set value at (row,col) " + row + "," + column);
		// Stored first so that the read of column 1 below sees the new value.
		super.setValueAt(value, row, column);
		if ( column == 1 ) {
			final String actionsel = (String)getValueAt(row, column);
			// The nested call writes column 2, so it does not come back into this branch. For
			// example, "passed" in any case sets column 2 to -2, while "Translate" leaves column 2
			// as it was.
			if ( actionsel.equalsIgnoreCase("Blocked") )
				this.setValueAt(-3, row, 2);
			else if ( actionsel.equalsIgnoreCase("Passed") )
				this.setValueAt(-2, row, 2);
			// Signals that the whole row changed, so the column 2 cell is redrawn as well as the
			// edited cell.
			this.fireTableRowsUpdated(row, row);
		}
	}

}
