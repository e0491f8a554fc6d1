/*
 * Builds a per-port Swing form for the Modbus write-blocking settings and copies them to and from
 * the static arrays in WriteProtect. The constructor lays out one master checkbox and six
 * exception rows on a MigLayout grid. Each row has a checkbox, a Holding/Coil combo and start and
 * end register spinners. The panel keeps no settings of its own, so the form shows stored values
 * only after set(), and edits reach WriteProtect only through get(). Form row n maps to column n-1
 * of each WriteProtect array, under the first index port.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.ParseException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Each instance edits one port. Several panels can share the WriteProtect arrays as long as each
 * has a different port.
 */
public class WriteProtectPanel extends JPanel {
	private static final long serialVersionUID = -1415403645222746417L;

	/**
	 * Controls are named by row: the suffix _1 to _6 is exception row 1 to 6, stored at column 0
	 * to 5 of the matching WriteProtect array.
	 */
	private JCheckBox enable_1;
	private JComboBox<String> regtype_1;
	private JSpinner endreg_1;
	private JCheckBox enable_5;
	private JComboBox<String> regtype_5;
	private JSpinner endreg_5;
	private JCheckBox enable_2;
	private JCheckBox enable_3;
	private JCheckBox enable_4;
	private JComboBox<String> regtype_2;
	private JComboBox<String> regtype_3;
	private JComboBox<String> regtype_4;
	private JComboBox<String> regtype_6;
	private JSpinner endreg_2;
	private JSpinner endreg_3;
	private JSpinner endreg_4;
	private JSpinner endreg_6;
	private JCheckBox enable_6;
	private JSpinner startreg_1;
	private JSpinner startreg_2;
	private JSpinner startreg_3;
	private JSpinner startreg_4;
	private JSpinner startreg_5;
	private JSpinner startreg_6;
	/**
	 * Master switch for write blocking on this port, mapped to WriteProtect.wpenable[port].
	 */
	private JCheckBox wpenable;
	/**
	 * Zero-based port index, used as the first array index in set() and get().
	 */
	private int port;

	/**
	 * Create the panel.
	 */
	public WriteProtectPanel(final int port) {
		this.port = port;
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent arg0) {
			}
		});
		
		setBorder(null);
		setLayout(new MigLayout());

		wpenable = new JCheckBox("");
		add(wpenable, "cell 0 0,alignx center");

		// The label shows the port one-based, so port 0 reads COM1 and port 1 reads COM2.
		JLabel lblBlockModbusWrite = new JLabel(
				"Block Modbus Write Comands from COM" + (port + 1));
		add(lblBlockModbusWrite, "cell 1 0 2 1,alignx left");
		lblBlockModbusWrite
				.setToolTipText("<html>\r\nBlock all messages containing Modbus write function codes from passing through the SS20,<br>\r\nwith the exception of the allowed ranges listed below when enabled.\r\n</html>");

		JLabel lblExceptions = new JLabel("Exceptions:");
		add(lblExceptions, "cell 0 1 2 1");

		JLabel lblEn = new JLabel("Enable");
		add(lblEn, "cell 0 2");

		enable_1 = new JCheckBox("");
		add(enable_1, "cell 0 3,alignx center");
		enable_1.setToolTipText("<html>\r\nAllow write commands to the following register range.\r\n</html>");

		JLabel lblRegType = new JLabel("Reg Type");
		add(lblRegType, "cell 1 2");
		lblRegType
				.setToolTipText("<html>\r\nType of modbus register:<br>\r\n Holding = Function codes 06 & 16<br>\r\n Coils = Function codes 05 & 15\r\n</html>");

		JLabel lblStartReg = new JLabel("Start Reg");
		add(lblStartReg, "cell 2 2");
		lblStartReg
				.setToolTipText("<html>\r\nStart of register range.\r\n<br>\r\nEnter Register as it appears in message (no offset implied)<br>\r\n</html>");

		JLabel lblEndReg = new JLabel("End Reg");
		add(lblEndReg, "cell 3 2");
		lblEndReg
				.setToolTipText("<html>\r\nEnd of register range.\r\n<br>\r\nEnter Register as it appears in message (no offset implied)<br>\r\n</html>");

		regtype_1 = new JComboBox<String>();
		// Item order matters, because set() and get() move the selected index rather than the
		// text: 0 means Holding and 1 means Coil. Every row uses this same order.
		regtype_1.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Holding", "Coil" }));
		add(regtype_1, "cell 1 3,growx");

		startreg_1 = new JSpinner();
		// Start spinners range from 1 to 65535 and default to 1. End spinners allow 0 and default
		// to 0, and nothing in this panel keeps an end value at or above its start.
		startreg_1.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
		add(startreg_1, "cell 2 3");

		endreg_1 = new JSpinner();
		endreg_1.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		add(endreg_1, "cell 3 3");

		enable_2 = new JCheckBox("");
		add(enable_2, "cell 0 4,alignx center");

		regtype_2 = new JComboBox<String>();
		regtype_2.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Holding", "Coil" }));
		add(regtype_2, "cell 1 4,growx");

		startreg_2 = new JSpinner();
		startreg_2.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
		add(startreg_2, "cell 2 4");

		endreg_2 = new JSpinner();
		endreg_2.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		add(endreg_2, "cell 3 4");

		enable_3 = new JCheckBox("");
		add(enable_3, "cell 0 5,alignx center");

		regtype_3 = new JComboBox<String>();
		regtype_3.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Holding", "Coil" }));
		add(regtype_3, "cell 1 5,growx");

		startreg_3 = new JSpinner();
		startreg_3.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
		add(startreg_3, "cell 2 5");

		endreg_3 = new JSpinner();
		endreg_3.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		add(endreg_3, "cell 3 5");

		enable_4 = new JCheckBox("");
		add(enable_4, "cell 0 6,alignx center");

		regtype_4 = new JComboBox<String>();
		regtype_4.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Holding", "Coil" }));
		add(regtype_4, "cell 1 6,growx");

		startreg_4 = new JSpinner();
		startreg_4.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
		add(startreg_4, "cell 2 6");

		endreg_4 = new JSpinner();
		endreg_4.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		add(endreg_4, "cell 3 6");

		enable_5 = new JCheckBox("");
		add(enable_5, "cell 0 7,alignx center");

		regtype_5 = new JComboBox<String>();
		regtype_5.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Holding", "Coil" }));
		add(regtype_5, "cell 1 7,growx");

		startreg_5 = new JSpinner();
		startreg_5.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
		add(startreg_5, "cell 2 7");

		endreg_5 = new JSpinner();
		endreg_5.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		add(endreg_5, "cell 3 7");

		enable_6 = new JCheckBox("");
		add(enable_6, "cell 0 8,alignx center");

		regtype_6 = new JComboBox<String>();
		regtype_6.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Holding", "Coil" }));
		add(regtype_6, "cell 1 8,growx");

		startreg_6 = new JSpinner();
		startreg_6.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
		add(startreg_6, "cell 2 8");

		endreg_6 = new JSpinner();
		endreg_6.setModel(new SpinnerNumberModel(0, 0, 65535, 1));
		add(endreg_6, "cell 3 8");
	}
	
	public void set() {
		// Loads every control from the stored arrays for this port. setSelectedIndex throws
		// IllegalArgumentException for a stored regtype below -1 or above 1, since each combo
		// holds two items.
		wpenable.setSelected(WriteProtect.wpenable[port]);
		enable_1.setSelected(WriteProtect.enableexception[port][0]);
		enable_2.setSelected(WriteProtect.enableexception[port][1]);
		enable_3.setSelected(WriteProtect.enableexception[port][2]);
		enable_4.setSelected(WriteProtect.enableexception[port][3]);
		enable_5.setSelected(WriteProtect.enableexception[port][4]);
		enable_6.setSelected(WriteProtect.enableexception[port][5]);
		regtype_1.setSelectedIndex(WriteProtect.regtype[port][0]);
		regtype_2.setSelectedIndex(WriteProtect.regtype[port][1]);
		regtype_3.setSelectedIndex(WriteProtect.regtype[port][2]);
		regtype_4.setSelectedIndex(WriteProtect.regtype[port][3]);
		regtype_5.setSelectedIndex(WriteProtect.regtype[port][4]);
		regtype_6.setSelectedIndex(WriteProtect.regtype[port][5]);
		startreg_1.setValue(WriteProtect.startreg[port][0]);
		startreg_2.setValue(WriteProtect.startreg[port][1]);
		startreg_3.setValue(WriteProtect.startreg[port][2]);
		startreg_4.setValue(WriteProtect.startreg[port][3]);
		startreg_5.setValue(WriteProtect.startreg[port][4]);
		startreg_6.setValue(WriteProtect.startreg[port][5]);
		endreg_1.setValue(WriteProtect.endreg[port][0]);
		endreg_2.setValue(WriteProtect.endreg[port][1]);
		endreg_3.setValue(WriteProtect.endreg[port][2]);
		endreg_4.setValue(WriteProtect.endreg[port][3]);
		endreg_5.setValue(WriteProtect.endreg[port][4]);
		endreg_6.setValue(WriteProtect.endreg[port][5]);
	}
	
	public void get() {
		// Writes the form back into the arrays for this port. Checkboxes and combos are read
		// directly, while the spinners are committed first below.
		WriteProtect.wpenable[port] = wpenable.isSelected();
		WriteProtect.enableexception[port][0] = enable_1.isSelected();
		WriteProtect.enableexception[port][1] = enable_2.isSelected();
		WriteProtect.enableexception[port][2] = enable_3.isSelected();
		WriteProtect.enableexception[port][3] = enable_4.isSelected();
		WriteProtect.enableexception[port][4] = enable_5.isSelected();
		WriteProtect.enableexception[port][5] = enable_6.isSelected();
		WriteProtect.regtype[port][0] = regtype_1.getSelectedIndex();
		WriteProtect.regtype[port][1] = regtype_2.getSelectedIndex();
		WriteProtect.regtype[port][2] = regtype_3.getSelectedIndex();
		WriteProtect.regtype[port][3] = regtype_4.getSelectedIndex();
		WriteProtect.regtype[port][4] = regtype_5.getSelectedIndex();
		WriteProtect.regtype[port][5] = regtype_6.getSelectedIndex();
		// commitEdit parses any text still in a spinner's editor into its model. Without it, a
		// number typed without pressing Enter or leaving the field would not be read below.
		try {
			startreg_1.commitEdit();
			startreg_2.commitEdit();
			startreg_3.commitEdit();
			startreg_4.commitEdit();
			startreg_5.commitEdit();
			startreg_6.commitEdit();
			endreg_1.commitEdit();
			endreg_2.commitEdit();
			endreg_3.commitEdit();
			endreg_4.commitEdit();
			endreg_5.commitEdit();
			endreg_6.commitEdit();
		}
		catch (ParseException pe) {}
		// If one commitEdit throws ParseException, the calls after it are skipped. That spinner
		// and the uncommitted ones then give their last committed value. The cast to Integer holds
		// because each SpinnerNumberModel was built from int arguments.
		WriteProtect.startreg[port][0] = (Integer) startreg_1.getValue();
		WriteProtect.startreg[port][1] = (Integer) startreg_2.getValue();
		WriteProtect.startreg[port][2] = (Integer) startreg_3.getValue();
		WriteProtect.startreg[port][3] = (Integer) startreg_4.getValue();
		WriteProtect.startreg[port][4] = (Integer) startreg_5.getValue();
		WriteProtect.startreg[port][5] = (Integer) startreg_6.getValue();
		WriteProtect.endreg[port][0] = (Integer) endreg_1.getValue();
		WriteProtect.endreg[port][1] = (Integer) endreg_2.getValue();
		WriteProtect.endreg[port][2] = (Integer) endreg_3.getValue();
		WriteProtect.endreg[port][3] = (Integer) endreg_4.getValue();
		WriteProtect.endreg[port][4] = (Integer) endreg_5.getValue();
		WriteProtect.endreg[port][5] = (Integer) endreg_6.getValue();
	}

}
