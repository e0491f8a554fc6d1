/*
 * Edits one port's address entries in a table, with an enable checkbox and a block-all checkbox.
 * set copies the shared AddressBlocking state for the port into the widgets. get copies the
 * widgets back and replaces that port's list with one Address per table row. The shared lists must
 * already exist, as they do after AddressBlocking.setToDefault. Add appends a default row and
 * selects it; Remove deletes the selected row.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class AddressPanel extends JPanel {

    private static final long serialVersionUID = -708257173916657658L;

    private AddressTable table;
    private JCheckBox enable;
    private JCheckBox blockAll;
    @SuppressWarnings("unused")
    private DefaultTableCellRenderer headerRenderer;
    @SuppressWarnings("rawtypes")
    private EditableTableModel model;
    
    /**
     * Zero-based index into the AddressBlocking arrays; the checkbox label shows it plus one, so
     * port 0 reads COM1.
     */
    private int port;


    @SuppressWarnings({ "rawtypes", "unchecked" }) 
    public AddressPanel(int port) {

        this.port = port;

        setLayout(new MigLayout());

        // *****************************************************************************
        // Enable Address translate Checkbox
        enable =  new JCheckBox("Enable Address Translation/Blocking for COM" + (this.port+1));
        enable.setToolTipText(
            "<html>\r\n" + 
            "Enable Address Translation/Blocking.\r\n" + 
            "</html>");
        add(enable, "cell 0 0 2 1");
        // *****************************************************************************


        // *****************************************************************************
        // Table of values
        String[] columnTitles = {"Incoming", "Action", "Outgoing", "Broadcast"};

        model = new EditableTableModel(columnTitles, 0);
        
        table = new AddressTable(model);
        // Rows are made as tall as the header.
        table.setRowHeight(table.getTableHeader().getPreferredSize().height);
       
        // Do not allow to change the column order
        table.getTableHeader().setReorderingAllowed(false);
        // Do not allow to change the width of columns
        table.getTableHeader().setResizingAllowed(false); 


        // The cast assumes the header's default renderer is a DefaultTableCellRenderer and throws
        // otherwise. Centering it centers every column title.
        headerRenderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
        headerRenderer.setHorizontalAlignment( JLabel.CENTER );
        table.getTableHeader().setDefaultRenderer( headerRenderer );

        // The Action column is edited through a combo box holding the three action strings that
        // AddressTable and AddressBlocking test for.
        JComboBox<String> actionsBox = new JComboBox(new DefaultComboBoxModel(new String[] { "Translate", "Blocked", "Passed" })); //set combobox 
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(actionsBox));

        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment( JLabel.CENTER );
        // Only the first three columns get the centering renderer; column 3 is left to the table's
        // default renderer.
        table.getColumnModel().getColumn(0).setCellRenderer( centerRenderer );
        table.getColumnModel().getColumn(1).setCellRenderer( centerRenderer );
        table.getColumnModel().getColumn(2).setCellRenderer( centerRenderer );


        JScrollPane scrollPane = new JScrollPane(table);

        // Add the scroll pane to this panel.
        add(scrollPane, "cell 0 1 2 1");
        // *****************************************************************************


        // *****************************************************************************
        // Block All Checkbox
        blockAll =  new JCheckBox("Block All Other Addresses");
        blockAll.setToolTipText(
            "<html>\r\n" + 
            "Automatically block all address not listed in the above table.\r\n" + 
            "</html>");
        add(blockAll, "cell 0 2");
        // *****************************************************************************

        JButton btnAddButton = new JButton("Add");
        add(btnAddButton, "cell 1 2,alignx right");
        btnAddButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // A new row holds incoming 0, Translate, outgoing 0 and broadcast off. It is
                // selected so it can be edited or removed at once.
                model.addRow(new Address().getRow());
                table.getSelectionModel().setSelectionInterval(table.getRowCount()-1, table.getRowCount()-1);
            }
        });

        JButton btnRemoveButton = new JButton("Remove");
        add(btnRemoveButton, "cell 1 2,alignx right");
        btnRemoveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                int row = table.getSelectedRow();
                if(row != -1) {
                    // Cancelling the Action editor first discards any uncommitted combo choice
                    // instead of applying it after the row is gone.
                    table.getColumnModel().getColumn(1).getCellEditor().cancelCellEditing();
                    model.removeRow(row);
                }
            }
        });

    }


    @SuppressWarnings("unchecked")
    public void set() {
        enable.setSelected(AddressBlocking.enable[port]);
        blockAll.setSelected(AddressBlocking.blockAll[port]);

        // The model is emptied before it is refilled, so calling set twice does not duplicate
        // rows.
        int n = AddressBlocking.table[port].size();
        // Clear the table
        model.setRowCount(0);
        // Populate the table with records
        for(int i=0; i<n; i++)
            model.addRow(AddressBlocking.table[port].get(i).getRow());

        table.getSelectionModel().clearSelection();
    }

    public void get() {
        AddressBlocking.enable[port] = enable.isSelected();
        AddressBlocking.blockAll[port] = blockAll.isSelected();

        // Unselect broadcast for blocked entries
        int n = model.getRowCount();
        // Broadcast is cleared on Blocked rows in the model before the rows are copied, so the
        // stored entries carry the cleared flag as well.
        for(int i=0; i<n; i++) {
            // Compared by value: an action read from a file is not the interned literal.
            if("Blocked".equals(model.getValueAt(i, 1)))
            {
                model.setValueAt(false, i, 3);
                System.out.println("Validate blocking" + i+n);

            }
        }
        // The port's list is refilled in row order without sorting. Address(Object[]) casts each
        // cell, so columns 0 and 2 must hold Integer values, column 1 a String and column 3 a
        // Boolean, or the copy throws ClassCastException.
        AddressBlocking.table[port].clear();
        @SuppressWarnings("rawtypes")
        Vector v = model.getDataVector();
        for(int i=0; i<n; i++)
            AddressBlocking.table[port].add(new Address(((Vector<?>) v.get(i)).toArray()));

    }
}
