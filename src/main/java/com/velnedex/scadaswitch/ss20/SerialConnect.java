/*
 * Shows a modal dialog for choosing a serial port, then connects to the device on a background
 * thread. The port list comes from the constructor argument, and the last port and Read Config
 * choice come from GatewayUI.props. Parity, data bits, stop bits and baud rate are shown but
 * disabled, so they stay at N, 8, 1 and 230400. OK starts the Connect runnable once; it opens the
 * port and sends a version command until the device answers or Cancel sets finish. It then enables
 * the connected menus and, if asked, reads the device configuration. The thread disposes the
 * dialog when it ends, or Cancel disposes it directly if no thread was started.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Serial connection over a VCP COM port
 */
public class SerialConnect extends JDialog {
	private static final long serialVersionUID = -1603862340390976059L;
	private static final Logger logger = LogManager.getLogger(SerialConnect.class);
	/**
	 * The combo boxes are static, so the inner Connect runnable and every dialog instance share
	 * them; each new dialog replaces them.
	 */
	private static JComboBox<String> cmbxPort;
	private static JComboBox<String> cmbxParity;
	private static JComboBox<String> cmbxData;
	private static JComboBox<String> cmbxStop;
	private static JComboBox<String> cmbxBaud;

	/**
	 * Set by Cancel on the GUI thread and read by the Connect thread, hence volatile. Because it
	 * is static, the constructor resets it to false before each new attempt.
	 */
	private static volatile boolean finish;
	private Thread thread;
	private Connect connect;
	private JCheckBox readConfig;

	public SerialConnect(String[] portNames) {
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		this.setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getClassLoader().getResource("logo.gif")));
		this.setTitle("USB Connect");
		getContentPane().setLayout(new MigLayout("", "[][]", "[][][][]"));
		JLabel lblPort = new JLabel("VCP Port");
		getContentPane().add(lblPort, "cell 0 0,alignx left");
		cmbxPort = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] {}));
		getContentPane().add(cmbxPort, "flowx,cell 1 0,growx");

		JLabel lblParity = new JLabel("Parity");
		getContentPane().add(lblParity, "cell 0 1,alignx left");

		cmbxParity = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] { "N", "O", "E" }));
		getContentPane().add(cmbxParity, "flowx,cell 1 1,growx");
		cmbxParity.setEnabled(false);
		JLabel lblDataBits = new JLabel("Data Bits");
		getContentPane().add(lblDataBits, "cell 1 1,alignx left");

		cmbxData = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] { "7", "8" }));
		getContentPane().add(cmbxData, "cell 1 1,growx");
		cmbxData.setEnabled(false);
		// Index 1 selects 8 data bits; parity and stop bits keep index 0, which is N and 1.
		cmbxData.setSelectedIndex(1);
		JLabel lblStopBits = new JLabel("Stop Bits");
		getContentPane().add(lblStopBits, "cell 1 1,alignx left");

		cmbxStop = new JComboBox<String>(new DefaultComboBoxModel<String>(new String[] { "1", "2" }));
		getContentPane().add(cmbxStop, "cell 1 1,growx");
		cmbxStop.setEnabled(false);
		JLabel lblBaudRate = new JLabel("Baud Rate");
		getContentPane().add(lblBaudRate, "cell 1 0,alignx trailing");

		cmbxBaud = new JComboBox<String>(new DefaultComboBoxModel<String>(
				new String[] { "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200", "230400" }));

		getContentPane().add(cmbxBaud, "cell 1 0,growx");
		cmbxBaud.setEnabled(false);
		// Index 8 is 230400, the last entry.
		cmbxBaud.setSelectedIndex(8);

		readConfig = new JCheckBox("Read Config");
		getContentPane().add(readConfig, "cell 0 2 2 1");
		readConfig.setToolTipText(
				"If checked the config will be read from the<br>\r\ndevice when a connection is made.");
		readConfig.setSelected(GatewayUI.props.getBoolean("serial.readconfig", true));

		JButton btnOk = new JButton("OK");
		getContentPane().add(btnOk, "flowx,cell 1 3,alignx right");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Runs on its own thread so the modal dialog stays responsive and Cancel can set
				// finish. A second OK while that thread runs would open the port again.
				if(thread != null) return;
				thread = new Thread(connect);
				thread.start();
			}
		});
		JButton btnCancel = new JButton("Cancel");
		getContentPane().add(btnCancel, "cell 1 3");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				finish = true;
				// While the connect thread runs, Cancel only raises finish; the thread then sees
				// it, closes the port and disposes the dialog itself.
				if(thread == null)	dispose();
			}
		});
		for (String s : portNames)
			cmbxPort.addItem(s);
		// The saved port is selected only when it is non-empty. For this non-editable combo box, a
		// saved name that is not in the list leaves the first added port selected.
		if (GatewayUI.props.getString("serial.port","").length() > 0)
			cmbxPort.setSelectedItem(GatewayUI.props.getString("serial.port"));
		finish = false;
		connect = new Connect();
		pack();
	}

	/*
	 * Repeatedly sends a version command until the attached device responds
	 * or the connection attempt is cancelled.
	 * 
	 * Runs concurrently with the GUI
	 */
	public class Connect implements Runnable {

		@Override
		public void run() {
			logger.trace("start connect thread");

			// A new SerialInterface replaces GatewayUI.device before the port is opened, so other
			// code sees the new object at once. It is set back to null when opening fails and when
			// the attempt is cancelled.
			GatewayUI.device = new SerialInterface();
			SerialInterface device = GatewayUI.device;
			device.setTimeout(GatewayUI.props.getInt("serial.timeout",1000));
			device.setHealth(GatewayUI.props.getInt("serial.health",0));
			device.setPortName((String) cmbxPort.getSelectedItem());
			// The port and Read Config choice are saved to props before connecting, so they are
			// kept even if opening the port fails.
			GatewayUI.props.setProperty("serial.port", cmbxPort.getSelectedItem());
			GatewayUI.props.setProperty("serial.readconfig", readConfig.isSelected());
			device.setBaudRate(Integer.parseInt((String) cmbxBaud.getSelectedItem()));
			device.setParity(cmbxParity.getSelectedIndex()); // N,O,E -> 0,1,2
			device.setDataBits(Integer.parseInt((String) cmbxData.getSelectedItem()));
			device.setStopBits(Integer.parseInt((String) cmbxStop.getSelectedItem()));
			try {
				logger.trace("start device connect");
				// Any exception from opening is reported as the port being in use, whatever its
				// cause, and the dialog closes.
				device.connect();
			} catch (Exception e) {
				StatusBar.set(1,
						(String) cmbxPort.getSelectedItem() + " is in use by another application - can't connect");
				GatewayUI.device = null;
				dispose();
				return;
			}
			StatusBar.set(0, "Waiting to connect ...");
			try {
				// Sends "version" every 1.5 s until the reply contains "VelneDex" or "invalid
				// command", either of which shows the device is listening. With no answer it loops
				// until cancelled.
				while (!finish) {
					device.write("version\r");
					logger.trace("CMD_VERSION");
					if (device.wait(1500)) {
						String s = device.read();
						logger.trace("loop: " + s);
						if (s.indexOf("VelneDex") != -1 || s.indexOf("invalid command") != -1)
							break;
					}
				}
				// The loop also ends on break, so finish is checked again here; true means Cancel
				// ended the wait, so the port is closed and GatewayUI.device is cleared.
				if (finish) {
					StatusBar.set(1, "Connection attempt cancelled");
					device.disconnect();
					GatewayUI.device = null;
					dispose();
					return;
				}
				device.flush();
				StatusBar.clear();
				GatewayUI.connectStatus.setText("Connected");
				GatewayUI.connectPort.setText((String) cmbxPort.getSelectedItem());
				GatewayUI.mntmDisconnect.setEnabled(true);
				GatewayUI.mntmReset.setEnabled(true);
				GatewayUI.mntmInfo.setEnabled(true);
				GatewayUI.mnConfig.setEnabled(true);
				GatewayUI.mntmDiag.setEnabled(true);
				GatewayUI.mnConnect.setEnabled(false);
				/*
				 * Configuration read from device
				 */
				if (readConfig.isSelected()) {
					// An exception from reading the config or writing the backup lands in the
					// catch below, and the connected state set above stays in place.
					if (ConfigReader.read()) {
						BackupWriter.write();
					}
				}
			} catch (Exception e) {
				logger.trace("Serial Connect Error", e);
				StatusBar.set(1, "Serial Connect Error");
			}
			// Reached on success and after any later exception, so the dialog closes once the
			// attempt is over.
			dispose();
		}
	}
}
