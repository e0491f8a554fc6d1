/*
 * Adjusts cell rendering from each row's Action value: the Outgoing cell shows blank unless the
 * action is Translate, and the Broadcast cell is drawn disabled for Blocked rows.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class AddressTable extends JTable {

    private static final long serialVersionUID = 8775991031425410954L;

    public AddressTable(TableModel dm) {
        super(dm);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

        Component comp = super.prepareRenderer(renderer, row, column);
        if(column == 2) {
            String actionsel = (String) getModel().getValueAt(row, 1);
            if(!actionsel.equals("Translate")) 
                ((JLabel) comp).setText("");
        } else if (column == 3) {
            String actionsel = (String) getModel().getValueAt(row, 1);
            if(actionsel.equals("Blocked")) 
                comp.setEnabled(false);

            else comp.setEnabled(true);
        }

        return comp;
    }
}
