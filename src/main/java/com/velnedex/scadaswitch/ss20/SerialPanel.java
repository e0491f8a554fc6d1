/*
 * Shows and edits serial-port settings for three ports, labelled IN 1, IN 2 and OUT, which are
 * kept in static arrays on Serial. The panel has two tabs. The Basic tab holds baud rate, parity,
 * data bits, stop bits and one timeout. The Advanced tab holds the per-port delays, RTS keying,
 * BSAP, CRC, byte removal and keep-alive. set() copies Serial into the widgets and get() copies
 * them back. Combo boxes are stored as selected indices, not as the numbers they show. Array index
 * 0, 1 and 2 always maps to the IN 1, IN 2 and OUT rows.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.ParseException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Between set() and get(), the widgets hold the only working copy of the values, so edits reach
 * Serial only when get() is called.
 */
public class SerialPanel extends JPanel {

	private static final long serialVersionUID = -5459156161369175670L;
	
	
	/**
	 * Read-only Byte Delay values, indexed by baud-rate combo index, so its eight entries line up
	 * with the eight baud rates. For example, index 3 ("9600") shows 4. Adding a baud rate without
	 * adding an entry here makes the Advanced tab throw ArrayIndexOutOfBoundsException when it is
	 * shown.
	 */
	private static final int dly[] = {30,15,8,4,2,2,1,1};
	
	/**
	 * Suffixes _1, _2 and _3 are the IN 1, IN 2 and OUT rows, and match indices 0, 1 and 2 of the
	 * Serial arrays.
	 */
	private JComboBox<String> baudRate_2;
	private JComboBox<String> stop_2;
	private JComboBox<String> parity_2;
	private JComboBox<String> data_2;
	private JComboBox<String> baudRate_1;
	private JComboBox<String> parity_1;
	private JComboBox<String> data_1;
	private JComboBox<String> stop_1;
	private JComboBox<String> stop_3;
	private JComboBox<String> baudRate_3;
	private JComboBox<String> parity_3;
	private JComboBox<String> data_3;
	private JSpinner timeout_3;
	private JComboBox<String> rtsKeying_2;
	private JComboBox<String> rtsKeying_3;
	private JComboBox<String> rtsKeying_1;
	private JSpinner keyDelay_2;
	private JSpinner keyDelay_3;
	private JSpinner keyDelay_1;
	private JSpinner delay_1;
	private JSpinner delay_2;
	private JSpinner delay_3;
	private JTextField byteDelay_1;
	private JTextField byteDelay_2;
	private JTextField byteDelay_3;
	private JCheckBox br_1;
	private JCheckBox br_2;
	private JCheckBox br_3;
	/**
	 * The CRC, BSAP-enable and keep-alive boxes exist only for the two IN rows. The OUT row has
	 * none of them.
	 */
	private JCheckBox crc_1;
	private JCheckBox crc_2;
	private JCheckBox chckbxBsap1;
	private JCheckBox chckbxBsap2;
	private JSpinner BSAPTimeout1;
	private JSpinner BSAPTimeout2;
	private JSpinner BSAPTimeout3;
	private JCheckBox ka_1;
	private JCheckBox ka_2;

	/**
	 * Create the panel.
	 */
	public SerialPanel() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
			}
		});
		// A single growing column and row, so the tabbed pane fills the whole panel.
		setLayout(new MigLayout("", "[grow]", "[grow]"));
		
		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		add(tabbedPane, "cell 0 0,grow");
		
		JPanel basicPanel = new JPanel();
		tabbedPane.addTab("Basic", null, basicPanel, null);
		basicPanel.setLayout(new MigLayout());
		
		JPanel advancedPanel = new JPanel();
		tabbedPane.addTab("Advanced", null, advancedPanel, null);
		advancedPanel.setLayout(new MigLayout());
		// Byte Delay is recomputed only when the Advanced tab becomes visible, not when a baud
		// rate changes. It therefore reflects the Basic-tab choice at the moment the user switches
		// tabs. Each baud combo always has a selection, because the constructor selects index 3,
		// so the dly lookup never sees -1.
		advancedPanel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				byteDelay_1.setText(String.valueOf(dly[baudRate_1.getSelectedIndex()]));
				byteDelay_2.setText(String.valueOf(dly[baudRate_2.getSelectedIndex()]));
				byteDelay_3.setText(String.valueOf(dly[baudRate_3.getSelectedIndex()]));
			}
		});
		
		JLabel lblByteDelay = new JLabel("Byte Delay");
		advancedPanel.add(lblByteDelay, "cell 1 0,alignx center");
		lblByteDelay.setToolTipText("<html>\r\nModbus standard interbyte delay in milliseconds.\r\n</html> ");
		
		JLabel lblDeltaDelay = new JLabel("Delta Delay");
		advancedPanel.add(lblDeltaDelay, "cell 2 0");
		lblDeltaDelay.setToolTipText("<html>\r\nExtra delay to add to the standard byte delay.<br>\r\nIn the range 0 to 100,000 milliseconds. \r\n</html> ");
		
		JLabel lblRtsKeying = new JLabel("RTS Keying");
		advancedPanel.add(lblRtsKeying, "cell 3 0");
		lblRtsKeying.setToolTipText("<html>\r\nUsed to enable RTS flow control.\r\n</html>");
		
		JLabel lblKeyDelay = new JLabel("Key Delay");
		advancedPanel.add(lblKeyDelay, "cell 4 0");
		lblKeyDelay.setToolTipText("<html>\r\nMilliseconds after raising RTS to start sending the message.\r\n</html>");
		
		JLabel lblBsap = new JLabel("BSAP");
		advancedPanel.add(lblBsap, "cell 5 0,alignx right");
		lblBsap.setToolTipText("Enable Bristol BSAP Protocol");
		
		JLabel lblBSAPTimeout_1 = new JLabel("BSAP Delta");
		advancedPanel.add(lblBSAPTimeout_1, "cell 6 0");
		lblBSAPTimeout_1.setToolTipText("<html>Sets the maximum time the port will wait for additional characters<br>\r\n to be recieved; for BSAP messages only. (Inter-Character Timeout)</html>");
		
		JLabel lblCrc = new JLabel("CRC");
		advancedPanel.add(lblCrc, "cell 7 0");
		lblCrc.setToolTipText("<html>\r\nCRC Check.  If checked the SS20 will only pass<br>\r\nmessages with correct CRC.<br>\r\n(Modbus Only)\r\n</html>");
		
		JLabel lblBr = new JLabel("BR");
		advancedPanel.add(lblBr, "cell 8 0");
		lblBr.setToolTipText("<html>\r\nByte removal.  If checked the first byte of every<br>\r\ninput message will be removed from the<br>\r\nmessage if all the bits in the byte are ones (i.e. 0xFF).\r\n</html>");
		
		JLabel lblKa = new JLabel("KA");
		advancedPanel.add(lblKa, "cell 9 0,alignx center");
		lblKa.setToolTipText("<html>\r\nToggle RTS line every 5 seconds to keep <br>\r\nRS-232 driver awake. Used to enable communications <br>\r\nto extremely low power RS-232 interfaces such as the SAT100.\r\n</html>");
		
		JLabel lblCom_4 = new JLabel("IN 1");
		advancedPanel.add(lblCom_4, "cell 0 1,alignx trailing");
		
		// Display only. get() never reads these fields, so nothing typed or shown here is saved.
		byteDelay_1 = new JTextField(2);
		byteDelay_1.setText("0");
		byteDelay_1.setEditable(false);
		advancedPanel.add(byteDelay_1, "cell 1 1,growx");
		
		// Extra delay per port, 0 to 100,000 in steps of 1. get() stores this spinner's value in
		// Serial.byteDelay, not the table value shown beside it.
		delay_1 = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
		advancedPanel.add(delay_1, "cell 2 1");
		
		// Index 0 is "RTS OFF" and index 1 is "RTS ON". The index itself is what Serial.rtsKeying
		// holds.
		rtsKeying_1 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"RTS OFF", "RTS ON"}));
		rtsKeying_1.setSelectedIndex(0);
		advancedPanel.add(rtsKeying_1, "cell 3 1,growx");
		
		// Default 10, range 0 to 5000, in steps of 10.
		keyDelay_1 = new JSpinner(new SpinnerNumberModel(10, 0, 5000, 10));
		advancedPanel.add(keyDelay_1, "cell 4 1");
		
		chckbxBsap1 = new JCheckBox("");
		advancedPanel.add(chckbxBsap1, "cell 5 1,alignx right");
		chckbxBsap1.setToolTipText("Enable BSAP Protocol on IN1");
		
		// Default 500, range 0 to 30,000 in steps of 1. The value is saved in Serial.BSAP_Timeout.
		BSAPTimeout1 = new JSpinner(new SpinnerNumberModel(500, 0, 30000, 1));
		advancedPanel.add(BSAPTimeout1, "cell 6 1");
		
		crc_1 = new JCheckBox("");
		advancedPanel.add(crc_1, "cell 7 1");
		
		br_1 = new JCheckBox("");
		advancedPanel.add(br_1, "cell 8 1");
		
		ka_1 = new JCheckBox("");
		advancedPanel.add(ka_1, "cell 9 1");
		ka_1.setToolTipText("Toggle COM1 RTS line every 5 seconds to keep RS-232 driver awake. ");
		
		// Keep-alive toggles RTS itself, so ticking it forces RTS keying to "RTS OFF" and locks
		// the combo. Unticking only unlocks it and leaves the selection at OFF. set() applies the
		// same lock to loaded settings, as its setSelected fires no ActionEvent.
		ka_1.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if(ka_1.isSelected()) {
					rtsKeying_1.setSelectedIndex(0);
					rtsKeying_1.setEnabled(false);
				} else
					rtsKeying_1.setEnabled(true);
			}
		});
		
		
		JLabel lblCom_5 = new JLabel("IN 2");
		advancedPanel.add(lblCom_5, "cell 0 2,alignx trailing");
	
		byteDelay_2 = new JTextField(2);
		advancedPanel.add(byteDelay_2, "cell 1 2,growx");
		byteDelay_2.setText("0");
		byteDelay_2.setEditable(false);
		
		delay_2 = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
		advancedPanel.add(delay_2, "cell 2 2");
		
		rtsKeying_2 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"RTS OFF", "RTS ON"}));
		advancedPanel.add(rtsKeying_2, "cell 3 2,growx");
		rtsKeying_2.setSelectedIndex(0);
		
		keyDelay_2 = new JSpinner(new SpinnerNumberModel(10, 0, 5000, 10));
		advancedPanel.add(keyDelay_2, "cell 4 2");
		
		chckbxBsap2 = new JCheckBox("");
		advancedPanel.add(chckbxBsap2, "cell 5 2,alignx right");
		chckbxBsap2.setToolTipText("Enable BSAP Protocol on IN2");
		
		BSAPTimeout2 = new JSpinner(new SpinnerNumberModel(500, 0, 30000, 1));
		advancedPanel.add(BSAPTimeout2, "cell 6 2");
		
		crc_2 = new JCheckBox("");
		advancedPanel.add(crc_2, "cell 7 2");
		
		br_2 = new JCheckBox("");
		advancedPanel.add(br_2, "cell 8 2");
		
		ka_2 = new JCheckBox("");
		advancedPanel.add(ka_2, "cell 9 2");
		ka_2.setToolTipText("Toggle COM2 RTS line every 5 seconds to keep RS-232 driver awake. ");
		
		// Applies the same keep-alive lock as IN 1, this time to the IN 2 RTS keying combo.
		ka_2.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if(ka_2.isSelected()) {
					rtsKeying_2.setSelectedIndex(0);
					rtsKeying_2.setEnabled(false);
				} else
					rtsKeying_2.setEnabled(true);
			}
		});
		
		JLabel lblCom_6 = new JLabel("OUT");
		advancedPanel.add(lblCom_6, "cell 0 3,alignx trailing");
	
		byteDelay_3 = new JTextField(2);
		advancedPanel.add(byteDelay_3, "cell 1 3,growx");
		byteDelay_3.setText("0");
		byteDelay_3.setEditable(false);
		
		delay_3 = new JSpinner(new SpinnerNumberModel(0, 0, 100000, 1));
		advancedPanel.add(delay_3, "cell 2 3");
		
		rtsKeying_3 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"RTS OFF", "RTS ON"}));
		advancedPanel.add(rtsKeying_3, "cell 3 3,growx");
		rtsKeying_3.setSelectedIndex(0);
		
		keyDelay_3 = new JSpinner(new SpinnerNumberModel(10, 0, 5000, 10));
		advancedPanel.add(keyDelay_3, "cell 4 3");
		
		// The OUT row has a BSAP delta spinner but no BSAP enable box, so grid cells 5, 7 and 9 on
		// this row stay empty.
		BSAPTimeout3 = new JSpinner(new SpinnerNumberModel(500, 0, 30000, 1));
		advancedPanel.add(BSAPTimeout3, "cell 6 3");
		
		// Byte removal is the only check box the OUT row has. Its value goes to
		// Serial.byteRemove[2].
		br_3 = new JCheckBox("");
		advancedPanel.add(br_3, "cell 8 3");

		
		JLabel lblBaudRate = new JLabel("Baud Rate");
		basicPanel.add(lblBaudRate, "cell 1 0");
		lblBaudRate.setToolTipText("<html>\r\nBaud rate in bits per second (bps).\r\n</html>");
	
		JLabel lblParity = new JLabel("Parity");
		basicPanel.add(lblParity, "cell 2 0");
		lblParity.setToolTipText("<html>\r\nType of parity.<br>\r\n<b>N</b> = no parity<br>\r\n<b>O</b> = odd parity<br>\r\n<b>E</b> = even parity<br>\r\nMost common is 'N'.\r\n</html>");
	
		JLabel lblData = new JLabel("Data");
		basicPanel.add(lblData, "cell 3 0");
		lblData.setToolTipText("<html>\r\nNumber of data bits.<br>\r\nMost common is 8.\r\n</html>");
			
		JLabel lblStop = new JLabel("Stop");
		basicPanel.add(lblStop, "cell 4 0");
		lblStop.setToolTipText("<html>\r\nNumber of stop bits.<br>\r\nMost common is 1.\r\n</html>");
	
		JLabel lblTimeout = new JLabel("Timeout");
		basicPanel.add(lblTimeout, "cell 6 0");
		lblTimeout.setToolTipText("<html>\r\nMilliseconds to wait for the complete response message after sending request.<br>\r\nIf the full response is not received in this amount of time the SS20 will cease waiting<br>\r\nfor a response and send the next queued request.\r\n</html> ");
	
		JLabel lblCom = new JLabel("IN 1");
		basicPanel.add(lblCom, "cell 0 1,alignx left");
		
		// The order of the baud-rate strings must match dly. The default, index 3, is "9600", and
		// Serial.baudRate stores that index, not the rate.
		baudRate_1 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"}));
		basicPanel.add(baudRate_1, "cell 1 1,growx");
		baudRate_1.setSelectedIndex(3);
		
		parity_1 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"N", "O", "E"}));
		basicPanel.add(parity_1, "cell 2 1,growx");
		parity_1.setSelectedIndex(0);
		
		// Index 0 is "7" and index 1 is "8", so Serial.dataBits holds 1 for eight data bits, not
		// 8.
		data_1 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"7", "8"}));
		basicPanel.add(data_1, "cell 3 1,growx");
		data_1.setSelectedIndex(1);
		
		// Index 0 is one stop bit and index 1 is two. As with the other combos, the index is what
		// gets stored.
		stop_1 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		basicPanel.add(stop_1, "cell 4 1,growx");
		stop_1.setSelectedIndex(0);
		
		JLabel lblCom_1 = new JLabel("IN 2");
		basicPanel.add(lblCom_1, "cell 0 2,alignx left");
	
		baudRate_2 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"}));
		basicPanel.add(baudRate_2, "cell 1 2,growx");
		baudRate_2.setSelectedIndex(3);
		
		parity_2 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"N", "O", "E"}));
		basicPanel.add(parity_2, "flowx,cell 2 2");
		parity_2.setSelectedIndex(0);
		
		data_2 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"7", "8"}));
		basicPanel.add(data_2, "cell 3 2");
		data_2.setSelectedIndex(1);
		
		stop_2 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		basicPanel.add(stop_2, "cell 4 2,growx");
		stop_2.setSelectedIndex(0);
		
		JLabel lblCom_2 = new JLabel("OUT");
		basicPanel.add(lblCom_2, "cell 0 3,alignx left");
	
		baudRate_3 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"}));
		basicPanel.add(baudRate_3, "cell 1 3,growx");
		baudRate_3.setSelectedIndex(3);
		
		parity_3 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"N", "O", "E"}));
		basicPanel.add(parity_3, "cell 2 3,growx");
		parity_3.setSelectedIndex(0);
		
		data_3 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"7", "8"}));
		basicPanel.add(data_3, "cell 3 3,growx");
		data_3.setSelectedIndex(1);
		
		// No explicit selection is made here. DefaultComboBoxModel built from an array selects its
		// first item, so stop_3 starts at index 0 ("1") like the other rows.
		stop_3 = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		basicPanel.add(stop_3, "cell 4 3,growx");
		
		// There is only one timeout, placed on the OUT row: default 1500, range 100 to 30,000, in
		// steps of 10. It maps to the single value Serial.timeout.
		timeout_3 = new JSpinner(new SpinnerNumberModel(1500, 100, 30000, 10));
		basicPanel.add(timeout_3, "cell 6 3");
		
	}
	
	/**
	 * Loads Serial into the widgets. Each stored combo index must lie within its list, since
	 * JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or past the
	 * last item.
	 */
	public void set() {
		baudRate_1.setSelectedIndex(Serial.baudRate[0]);
		baudRate_2.setSelectedIndex(Serial.baudRate[1]);
		baudRate_3.setSelectedIndex(Serial.baudRate[2]);
		parity_1.setSelectedIndex(Serial.parity[0]);
		parity_2.setSelectedIndex(Serial.parity[1]);
		parity_3.setSelectedIndex(Serial.parity[2]);
		data_1.setSelectedIndex(Serial.dataBits[0]);
		data_2.setSelectedIndex(Serial.dataBits[1]);
		data_3.setSelectedIndex(Serial.dataBits[2]);
		stop_1.setSelectedIndex(Serial.stopBits[0]);
		stop_2.setSelectedIndex(Serial.stopBits[1]);
		stop_3.setSelectedIndex(Serial.stopBits[2]);
		timeout_3.setValue(Serial.timeout);
		
		// RTS keying is loaded before keep-alive, so the lock applied at the end can override a
		// stored "RTS ON" when keep-alive is set.
		rtsKeying_1.setSelectedIndex(Serial.rtsKeying[0]);
		rtsKeying_2.setSelectedIndex(Serial.rtsKeying[1]);
		rtsKeying_3.setSelectedIndex(Serial.rtsKeying[2]);
		
		keyDelay_1.setValue(Serial.keyDelay[0]);
		keyDelay_2.setValue(Serial.keyDelay[1]);
		keyDelay_3.setValue(Serial.keyDelay[2]);
		
		delay_1.setValue(Serial.byteDelay[0]);
		delay_2.setValue(Serial.byteDelay[1]);
		delay_3.setValue(Serial.byteDelay[2]);
		
		chckbxBsap1.setSelected(Serial.BSAP_Enable[0]);
		chckbxBsap2.setSelected(Serial.BSAP_Enable[1]);
		BSAPTimeout1.setValue(Serial.BSAP_Timeout[0]);
		BSAPTimeout2.setValue(Serial.BSAP_Timeout[1]);
		BSAPTimeout3.setValue(Serial.BSAP_Timeout[2]);
		
		crc_1.setSelected(Serial.verify[0]);
		crc_2.setSelected(Serial.verify[1]);
		
		br_1.setSelected(Serial.byteRemove[0]);
		br_2.setSelected(Serial.byteRemove[1]);
		br_3.setSelected(Serial.byteRemove[2]);
		
		ka_1.setSelected(Serial.keepAlive[0]);
		ka_2.setSelected(Serial.keepAlive[1]);
		// the keep-alive lock on RTS keying
		if (ka_1.isSelected()) rtsKeying_1.setSelectedIndex(0);
		if (ka_2.isSelected()) rtsKeying_2.setSelectedIndex(0);
		// The enabled state is recalculated every time set() runs. A combo locked by an earlier
		// load is therefore unlocked again when the new settings have keep-alive off.
		rtsKeying_1.setEnabled(!ka_1.isSelected());
		rtsKeying_2.setEnabled(!ka_2.isSelected());
				
	}
	
	/**
	 * Writes the widget state back into Serial. Parity, data, stop and RTS indices are narrowed to
	 * byte, while the baud index is stored as is.
	 */
	public void get() {

		Serial.baudRate[0] = baudRate_1.getSelectedIndex();
		Serial.baudRate[1] = baudRate_2.getSelectedIndex();
		Serial.baudRate[2] = baudRate_3.getSelectedIndex();
		Serial.parity[0] = (byte) parity_1.getSelectedIndex();
		Serial.parity[1] = (byte) parity_2.getSelectedIndex();
		Serial.parity[2] = (byte) parity_3.getSelectedIndex();
		Serial.dataBits[0] = (byte) data_1.getSelectedIndex();
		Serial.dataBits[1] = (byte) data_2.getSelectedIndex();
		Serial.dataBits[2] = (byte) data_3.getSelectedIndex();
		Serial.stopBits[0] = (byte) stop_1.getSelectedIndex();
		Serial.stopBits[1] = (byte) stop_2.getSelectedIndex();
		Serial.stopBits[2] = (byte) stop_3.getSelectedIndex();
		
		// commitEdit moves text typed in the spinner editor but not yet committed into the model.
		// A ParseException from unparsable text is ignored, and the model's last valid value is
		// read instead.
		try { timeout_3.commitEdit(); } catch (ParseException e) {}
		// The (int) cast unboxes the Integer that getValue returns. This works because every
		// spinner model here is built from int arguments, so its values are Integer.
		Serial.timeout = (int) timeout_3.getValue();
	
		Serial.rtsKeying[0] = (byte) rtsKeying_1.getSelectedIndex();
		Serial.rtsKeying[1] = (byte) rtsKeying_2.getSelectedIndex();
		Serial.rtsKeying[2] = (byte) rtsKeying_3.getSelectedIndex();
		
		// The key delays are committed before they are read, for the same reason as the timeout.
		try { 
			keyDelay_1.commitEdit(); 
			keyDelay_2.commitEdit(); 
			keyDelay_3.commitEdit(); 
			} catch (ParseException e) {}
		Serial.keyDelay[0] = (int) keyDelay_1.getValue();
		Serial.keyDelay[1] = (int) keyDelay_2.getValue();
		Serial.keyDelay[2] = (int) keyDelay_3.getValue();
		
		try { delay_1.commitEdit();
				delay_2.commitEdit();
				delay_3.commitEdit();				
		} catch (ParseException e) {}
		// The Delta Delay spinners are what is saved under Serial.byteDelay. The Byte Delay
		// figures from dly are not written anywhere.
		Serial.byteDelay[0] = (int) delay_1.getValue();
		Serial.byteDelay[1] = (int) delay_2.getValue();
		Serial.byteDelay[2] = (int) delay_3.getValue();

		
		try { 
			BSAPTimeout1.commitEdit();
			BSAPTimeout2.commitEdit();
			BSAPTimeout3.commitEdit();
		} catch (ParseException e) {}
		Serial.BSAP_Timeout[0] = (int) BSAPTimeout1.getValue();
		Serial.BSAP_Timeout[1] = (int) BSAPTimeout2.getValue();
		Serial.BSAP_Timeout[2] = (int) BSAPTimeout3.getValue();

		// Only indices 0 and 1 are written for BSAP enable, CRC and keep-alive, because the OUT
		// row has no widgets for them. get() never changes any index-2 entry.
		Serial.BSAP_Enable[0] = chckbxBsap1.isSelected();
		Serial.BSAP_Enable[1] = chckbxBsap2.isSelected();
		
		Serial.verify[0] = crc_1.isSelected();
		Serial.verify[1] = crc_2.isSelected();
				
		Serial.byteRemove[0] = br_1.isSelected();
		Serial.byteRemove[1] = br_2.isSelected();
		Serial.byteRemove[2] = br_3.isSelected();
		
		// Keep-alive is saved after RTS keying. While keep-alive is ticked, the saved RTS index is
		// whatever the locked combo shows, which the lock sets to 0 ("RTS OFF").
		Serial.keepAlive[0] = ka_1.isSelected();
		Serial.keepAlive[1] = ka_2.isSelected();
		
	}

}
