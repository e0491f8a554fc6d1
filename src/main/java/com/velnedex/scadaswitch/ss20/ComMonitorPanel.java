/*
 * A Swing panel that edits the communications watchdog settings for two serial ports, which are
 * held in static fields of ComMonitor. The constructor lays out a MigLayout grid with an enable
 * checkbox and one row of controls per port: direction, message type, address, timeout and unit.
 * Below those rows sit a selector for how the two timers combine and three mutually exclusive
 * relay-behaviour radio buttons. set() copies ComMonitor's values into the controls and get()
 * copies them back, mostly as combo box indices. For that reason the item order of each combo must
 * match the numeric codes kept in ComMonitor.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.ParseException;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Holds no settings of its own; every control is a view of a ComMonitor field, filled by set() and
 * read back by get().
 */
public class ComMonitorPanel extends JPanel {
	private static final long serialVersionUID = 8289459707352554777L;
	private JCheckBox enablemon;
	/**
	 * Fields ending in _1 form the COM1 row and are stored at index 0 of the ComMonitor arrays;
	 * fields ending in _2 form the COM2 row and use index 1.
	 */
	private JComboBox<String> direction_1;
	private JComboBox<String> direction_2;
	private JComboBox<String> type_1;
	private JComboBox<String> type_2;
	private JSpinner monAddress_1;
	private JSpinner monAddress_2;
	private JSpinner timeout_1;
	private JSpinner timeout_2;
	private JComboBox<String> andorset;
	private JComboBox<String> unit_1;
	private JComboBox<String> unit_2;
	private JRadioButton rdbtnDropRelay;
	private JRadioButton rdbtnPulseRelay;
	private JRadioButton rdbtnToggleRelay;
	/**
	 * Create the panel.
	 */
	public ComMonitorPanel() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent arg0) {
			}
		});
		setBorder(null);
		setLayout(new MigLayout());
		
		// Makes the three relay radio buttons mutually exclusive; none of them is selected until
		// set() runs or the user clicks one.
		ButtonGroup group=new ButtonGroup();
		
		enablemon = new JCheckBox("");
		add(enablemon, "cell 0 0");
		
		JLabel lblEnableCommunicationsMonitoring = new JLabel("Enable Communications Monitoring");
		add(lblEnableCommunicationsMonitoring, "cell 1 0 3 1");
		lblEnableCommunicationsMonitoring.setToolTipText("<html>\r\nEnable the SS20's Com Watchdog functions \r\n</html> ");
		
		JLabel lblDirection = new JLabel("Direction");
		add(lblDirection, "cell 2 1");
		lblDirection.setToolTipText("<html>\r\nReset timer on receipt of request (incoming) or response (Outgoing) messages\r\n</html> ");
		
		JLabel lblType = new JLabel("Msg Type");
		add(lblType, "cell 3 1");
		lblType.setToolTipText("<html>\r\nReset timer on receipt of any unblocked message or only messages for the specified RTU address\r\n</html> ");
		
		JLabel lblAddress = new JLabel("Address");
		add(lblAddress, "cell 4 1");
		lblAddress.setToolTipText("<html>\r\nSet the Modbuss address to watch for when 'Msg Type' is set to 'specified address only'. \r\n</html> ");
		
		JLabel lblTimeout = new JLabel("Timeout");
		add(lblTimeout, "cell 5 1");
		lblTimeout.setToolTipText("<html>\r\nSet the maximum amount of time to wait for data before indicating failure. <br>\r\nTimeout is in the units specified in the 'Unit' column.\r\n</html> ");
		
		JLabel lblUnit = new JLabel("Unit");
		add(lblUnit, "cell 6 1");
		lblUnit.setToolTipText("<html>\r\nSet the unit of time applicable to the value in the 'Timeout' column.\r\n</html> ");
		
		JLabel lblMonitorComsOn_1 = new JLabel("COM1 Watchdog Timer:");
		add(lblMonitorComsOn_1, "cell 0 2 2 1");
		lblMonitorComsOn_1.setToolTipText("<html>\r\nSet the type of traffic through COM1 that will reset the COM1 Watchdog Timer.\r\n</html> ");
		
		// Stored as its index, so Request is 0 and Response is 1.
		direction_1 = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] {"Request", "Response"}));
		add(direction_1, "cell 2 2,growx");
		
		type_1 = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] {"Any Unblocked Data", "Specified Address Only"}));
		add(type_1, "cell 3 2");
		// Enables the address spinner only when index 1, "Specified Address Only", is chosen. The
		// spinner starts out enabled, so its state follows the type only after an action event
		// fires, such as the one setSelectedIndex triggers in set(). The field is read when the
		// event fires, so it is assigned by then even though it is created below.
		type_1.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	if (type_1.getSelectedIndex()==0)
		    		monAddress_1.setEnabled(false);
		    	else
		    		monAddress_1.setEnabled(true);
		    }
		});
		
		// Integer model starting at 1 with step 1, bounded from 0 to 256.
		monAddress_1 = new JSpinner(new SpinnerNumberModel(1, 0, 256, 1));
		add(monAddress_1, "cell 4 2");
		
		// Integer timeout starting at 0; how long it means depends on the unit combo in the same
		// row.
		timeout_1 = new JSpinner(new SpinnerNumberModel(0, 0, 2147483, 1));
		add(timeout_1, "cell 5 2");
		
		// Unit codes by index: 0 seconds, 1 minutes, 2 hours, 3 days.
		unit_1 = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] {"Seconds", "Minutes", "Hours", "Days"}));
		add(unit_1, "cell 6 2");
		
		JLabel lblMonitorComsOn_2 = new JLabel("COM2 Watchdog Timer:");
		add(lblMonitorComsOn_2, "cell 0 3 2 1");
		lblMonitorComsOn_2.setToolTipText("<html>\r\nSet the type of traffic through COM2 that will reset the COM2 Watchdog Timer. \r\n</html> ");
		
		direction_2 = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] {"Request", "Response"}));
		add(direction_2, "cell 2 3,growx");
		
		type_2 = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] {"Any Unblocked Data", "Specified Address Only"}));
		add(type_2, "cell 3 3");
		// Same enabling rule as the COM1 row, applied to the COM2 address spinner.
		type_2.addActionListener (new ActionListener () {
		    public void actionPerformed(ActionEvent e) {
		    	if (type_2.getSelectedIndex()==0)
		    		monAddress_2.setEnabled(false);
		    	else
		    		monAddress_2.setEnabled(true);
		    }
		});
		
		monAddress_2 = new JSpinner(new SpinnerNumberModel(1, 0, 256, 1));
		add(monAddress_2, "cell 4 3");
		
		timeout_2 = new JSpinner(new SpinnerNumberModel(0, 0, 2147483, 1));
		add(timeout_2, "cell 5 3");
		
		unit_2 = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] {"Seconds", "Minutes", "Hours", "Days"}));
		add(unit_2, "cell 6 3");
		
		JLabel lblSpace = new JLabel(" ");
		add(lblSpace, "cell 0 4");
		
		JLabel lblRelayTriggeredBy = new JLabel("Indicate Com Fail when timeout(s) expire for:");
		add(lblRelayTriggeredBy, "cell 0 5 3 1");
		lblRelayTriggeredBy.setToolTipText("<html>\r\nSet which of the above timers trigger the com fail output relay,<br>\r\n or if either timer or both timers need to expire before triggering the relay.\r\n</html> ");
		
		// Codes stored in ComMonitor.andor: 0 COM1 only, 1 COM2 only, 2 either timer, 3 both
		// timers.
		andorset = new JComboBox<>(new DefaultComboBoxModel<String>(new String[] {"COM1", "COM2", "COM1 OR COM2", "COM1 AND COM2"}));
		add(andorset, "cell 3 5");
		andorset.setToolTipText("<html>\r\nSet which of the above timers trigger the com fail output relay, <br>\r\nor if either timer or both timers need to expire before triggering the relay.\r\n</html> ");
		
		JLabel lblRelayFailureIndication = new JLabel("Com Failure Indication:");
		add(lblRelayFailureIndication, "cell 0 6 2 1");
		lblRelayFailureIndication.setToolTipText("<html>\r\nSet how the relay output behaves when com fail is detected.\r\n</html> ");
		
		rdbtnDropRelay = new JRadioButton("Drop relay when com fail detected");
		add(rdbtnDropRelay, "cell 2 6 5 1");
		rdbtnDropRelay.setToolTipText("<html>\r\nWhen Coms are good: <br>\r\n-NO Contact is closed <br>\r\n-NC contact is open <br>\r\nWhen Com fail detected: <br>\r\n-NO contact is open <br>\r\n-NC contact is closed\r\n</html> ");
		group.add(rdbtnDropRelay);
		
		rdbtnPulseRelay = new JRadioButton("Pulse relay off for 10sec when com fail detected");
		add(rdbtnPulseRelay, "cell 2 7 5 1");
		rdbtnPulseRelay.setToolTipText("<html>\r\nWhen Coms are good: <br>\r\n-NO Contact is closed <br>\r\n-NC contact is open <br>\r\nWhen Com fail detected: <br>\r\n-NO contact is open for 10 seconds then re-closed<br>\r\n-NC contact is closed for 10 seconds then re-opened\r\n</html> ");
		group.add(rdbtnPulseRelay);
		
		rdbtnToggleRelay = new JRadioButton("Toggle relay at 2Hz when coms are good & drop relay when com fail detected");
		add(rdbtnToggleRelay, "cell 2 8 5 1");
		rdbtnToggleRelay.setToolTipText("<html>\r\nWhen Coms are good: <br>\r\n-NO Contact toggles state every second <br>\r\n-NC contact toggles state every second <br>\r\nWhen Com fail detected: <br>\r\n-NO contact is open <br>\r\n-NC contact is closed\r\n</html> ");
		group.add(rdbtnToggleRelay);


	}
	/**
	 * Loads every control from ComMonitor. An index outside a combo's item range makes
	 * setSelectedIndex throw IllegalArgumentException, which stops the remaining loads.
	 */
	public void set(){
		enablemon.setSelected(ComMonitor.enable);
		direction_1.setSelectedIndex(ComMonitor.direction[0]);
		direction_2.setSelectedIndex(ComMonitor.direction[1]);
		type_1.setSelectedIndex(ComMonitor.msgtype[0]);
		type_2.setSelectedIndex(ComMonitor.msgtype[1]);
		monAddress_1.setValue(ComMonitor.monaddress[0]);
		monAddress_2.setValue(ComMonitor.monaddress[1]);
		// Cast so the spinner receives an int value, like the Integer bounds of its model.
		timeout_1.setValue((int) ComMonitor.utimeout[0]);
		timeout_2.setValue((int) ComMonitor.utimeout[1]);
		unit_1.setSelectedIndex(ComMonitor.unit[0]);
		unit_2.setSelectedIndex(ComMonitor.unit[1]);
		andorset.setSelectedIndex(ComMonitor.andor);
		// Maps ComMonitor.toggle onto the radio buttons: 0 selects drop, 1 selects pulse, and any
		// other value, for example 5, selects toggle.
		if (ComMonitor.toggle==0)
			rdbtnDropRelay.setSelected(true);
		else if (ComMonitor.toggle==1)
			rdbtnPulseRelay.setSelected(true);
		else
			rdbtnToggleRelay.setSelected(true);
	}
	/**
	 * Writes every control's state back into ComMonitor, the reverse of set(), using the same
	 * index codes.
	 */
	public void get(){
		ComMonitor.enable=enablemon.isSelected();
		ComMonitor.direction[0]=direction_1.getSelectedIndex();
		ComMonitor.direction[1]=direction_2.getSelectedIndex();
		ComMonitor.msgtype[0]=type_1.getSelectedIndex();
		ComMonitor.msgtype[1]=type_2.getSelectedIndex();
		// commitEdit pushes text typed into a spinner's editor into its model; without it,
		// getValue returns the last committed number. If one commit throws ParseException, the
		// commits after it in this block are skipped. For instance, bad text in the COM1 address
		// also leaves both timeouts holding their previous values.
		try {
			monAddress_1.commitEdit();
			monAddress_2.commitEdit();
			timeout_1.commitEdit();
			timeout_2.commitEdit();
		} catch (ParseException e) {
			
		}
		// Unboxes the Integer from each spinner model; the values come from spinners built on
		// integer models, so each cast yields their int.
		ComMonitor.monaddress[0]=(int)monAddress_1.getValue();
		ComMonitor.monaddress[1]=(int)monAddress_2.getValue();
		ComMonitor.utimeout[0]=(int)timeout_1.getValue();
		ComMonitor.utimeout[1]=(int)timeout_2.getValue();
		ComMonitor.unit[0]=unit_1.getSelectedIndex();
		ComMonitor.unit[1]=unit_2.getSelectedIndex();
		ComMonitor.andor=andorset.getSelectedIndex();
		// Reverse of the mapping in set(). If no radio button is selected, as before set() has
		// run, toggle falls through to 2.
		if (rdbtnDropRelay.isSelected())
			ComMonitor.toggle=0;
		else if (rdbtnPulseRelay.isSelected())
			ComMonitor.toggle=1;
		else
			ComMonitor.toggle=2;
		
	}
}
