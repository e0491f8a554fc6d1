package com.velnedex.scadaswitch.ss20;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class FirmwareDownload extends JDialog {
	private static final long serialVersionUID = -1603862340390976059L;

	private static final Logger logger = LogManager.getLogger(FirmwareDownload.class);

	private static JButton btnOk;
	private static JButton btnCancel;
	private static JLabel lblFolder;

	private Thread thread;
	private Download download;

	private Process p;
	private volatile boolean finish;
	private JTextField txtFile;
	private File file;
	private JComboBox<String> cbPort;

	public FirmwareDownload() {

		setModalityType(DEFAULT_MODALITY_TYPE);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("logo.gif")));
		setTitle("Load Firmware");
		getContentPane().setLayout(new MigLayout());

		JLabel lblFile = new JLabel("File");
		getContentPane().add(lblFile, "cell 0 0");

		lblFile.setToolTipText("<html>\r\nA hex file containing the SS20 firmware.\r\n</html>");

		txtFile = new JTextField(20);
		getContentPane().add(txtFile, "flowx,cell 1 0,growx");
		// default file name
		txtFile.setText("");

		try {
			File folder = new File("firmware");
			File[] listOfFiles = folder.listFiles();

			for (File f : listOfFiles) {
				if (f.isFile() && f.getName().toLowerCase().contains("ss20") && f.getName().toLowerCase().endsWith(".hex")) {

					if (txtFile.getText().compareToIgnoreCase(f.getPath()) < 0) {
						txtFile.setText(f.getPath());
					}
				}
			}
		} catch (Exception e) {
			logger.trace(e);
		}

		lblFolder = new JLabel("");
		getContentPane().add(lblFolder, "cell 1 0");
		lblFolder.setIcon(new ImageIcon(getClass().getClassLoader().getResource("folder.png")));

		lblFolder.setToolTipText("<html>\r\nClick to browse to a firmware file.\r\n</html>");

		lblFolder.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (lblFolder.isEnabled()) {
					JFileChooser fc = new JFileChooser(".");
					fc.setDialogTitle("Firmware Hex File");
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
					fc.setSelectedFile(new File(txtFile.getText()));
					fc.addChoosableFileFilter(new FileNameExtensionFilter("*.hex", "hex"));
					int rs = fc.showOpenDialog(null);
					if (rs == JFileChooser.APPROVE_OPTION) {
						file = fc.getSelectedFile();
						txtFile.setText(file.getAbsolutePath());
					}
				}
			}
		});

		JLabel lblPort = new JLabel("Com Port");
		getContentPane().add(lblPort, "cell 0 1");

		cbPort = new JComboBox<String>();
		getContentPane().add(cbPort, "cell 1 1");
		cbPort.setEnabled(true);
		cbPort.setVisible(true);

		String[] portNames = SerialPortList.getPortNames();

		for (String s : portNames)
			cbPort.addItem(s);

		btnOk = new JButton("OK");
		getContentPane().add(btnOk, "cell 1 2,alignx right");
		btnOk.setToolTipText("<html>\r\nClick 'ok' to start loading the firmware.<br>\r\n<br>\r\nThe status bar will show the status of<br>\r\nthe loading process.<br>\r\n<br>\r\nYou need to ensure the programming <br>\r\ncable has been connected from your PC<br>\r\nto the attached device's COM0 port prior<br>\r\nto clicking 'ok'.\r\n\r\n</html>");

		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (txtFile.getText().length() == 0) {
					GatewayUI.statusBar.setText("Firmware filename must be provided");
					return;
				}
				StatusBar.clear();
				FirmwareAlert firmwareAlert = new FirmwareAlert();
				firmwareAlert.setLocation((50 + GatewayUI.frame.getLocation().x), 50 + GatewayUI.frame.getLocation().y);
				firmwareAlert.setVisible(true);
				if (firmwareAlert != null) {
					if (firmwareAlert.isOk()) {
						GatewayUI.statusBar.setText("Starting firmware download . . .");
						thread = new Thread(download);
						thread.start();
					} else
						return;
				}
			}
		});


		btnCancel = new JButton("Cancel");
		getContentPane().add(btnCancel, "cell 1 2");
		btnCancel.setToolTipText("<html>\r\nClick 'cancel' to stop the firmware load.<br>\r\n<br>\r\n If 'cancel' is clicked before the 'ok' button <br>\r\nis clicked then you may not  need to reset <br>\r\nthe device. <br>\r\n<br>\r\n If 'cancel' is clicked after the 'ok' button is<br> \r\nclicked and the  load starts you will need<br>\r\n to reset the device.\r\n</html>");

		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				finish = true;
				// if we cancel after we have started the external program we
				// have to destroy the process else we get hung up.
				if (download != null && p != null) {
					p.destroy();
				}

				if (thread == null || !thread.isAlive()) {
					dispose();
				}
			}
		});

		download = new Download();
		pack();

	}

	public class ReadInputStream implements Runnable
	{
		public void run() {
			try {
				InputStream stream = p.getInputStream();
				BufferedReader input = new BufferedReader(new InputStreamReader(stream));
				while (!finish) {
					String line = input.readLine();
					if (line == null) {
						break;
					}
				}
				input.close();
				p.destroy();
			} catch (Exception e) {
				GatewayUI.statusBar.setText(e.getMessage());
			}
		}
	}

	public class Download implements Runnable
	{
		public void run() {
			byte bytes[] = { 0 };
			boolean usePrompt = true;

			finish = false;

			try {

				if (txtFile.getText().length() <= 0)
					throw new Exception("Firmware file must be set in text field - load was cancelled");

				try {
					file = new File(txtFile.getText());
					bytes = getBytesFromFile(file);
					logger.trace(bytes.length);
				} catch (Exception e) {
					logger.trace(e);
					// nothing is sent to the device without the file
					throw e;
				}

				setElementsDisable();

				if (GatewayUI.device != null) {
					logger.trace("device ", GatewayUI.device);
					GatewayUI.device.disconnect();
					GatewayUI.device.release();
					GatewayUI.device = null;
					Thread.sleep(1000);
				}

				GatewayUI.device = new SerialInterface();
				SerialInterface device = GatewayUI.device;
				device.setPortName((String) cbPort.getSelectedItem());
				device.connect();
				device.setBaudRate(230400);
				device.setParity(SerialPort.PARITY_NONE);
				device.setDataBits(SerialPort.DATABITS_8);
				device.setStopBits(SerialPort.STOPBITS_1);
				device.setFlowControl(SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT);

				GatewayUI.connectStatus.setText("Connected");

				// Ensure that the device is in a prompt state.
				device.flush();

				device.write("\r");

				if (!device.wait(">", 1000))
					usePrompt = false;

				if (usePrompt) {
					// Issue the upgrade command.
					device.write("upgrade\r");
					logger.trace("Upgrade");

					// Wait for the upgrade query.
					if (!device.wait("(Y/N): ", 5000)) {
						GatewayUI.statusBar.setText("Timed out waiting for device transmit request.");
						device.release();
						dispose();
						setElementsEnable();
						return;
					}
					// Now say "Yes"
					device.write("Y\r");
					logger.trace("Y");
					GatewayUI.statusBar.setText("Erasing firmware ...");
				} else {
					// if the device is not in a prompt state connect
					// straight to the bootloader
					GatewayUI.statusBar.setText("Connecting to Device");

				}

				// Wait for the transmit request.
				if (!device.wait("\u0005", 10000)) {
					GatewayUI.statusBar.setText("Timed out waiting for device ENQ transmit request.");
					device.release();
					dispose();
					setElementsEnable();
					return;
				}
				logger.trace("enq");

				// Enter and activate the escape sequence.
				String esc = Character.toString((char) 27);
				device.flush();
				device.write(esc + esc + esc);

				logger.trace("esc sequence Entered");

				// Wait for the escape sequence acknowledge.
				if (!device.wait("...", 5000)) {
					GatewayUI.statusBar.setText("Timed out waiting for device transmit request.");
					device.release();
					dispose();
					setElementsEnable();
					return;
				}
				// Now start the download.
				logger.trace("Starting Program Load");

				// For each line of the file:
				// Send the line of text.
				// Wait for the acknowledge.

				int bytesSent = 0;
				String tempStr = "";
				byte inChar = 0x00;
				float percentComplete = 0;

				device.setTimeout(1);

				while (bytesSent < bytes.length) {
					// read bytes until you find a LF
					inChar = bytes[bytesSent++];
					while (inChar != 0x0A) {
						tempStr += (char) inChar;
						// the end of the file also ends its last line
						inChar = bytesSent < bytes.length ? bytes[bytesSent++] : 0x0A;
					}

					device.write(tempStr);

					// Wait for the acknowledge.
					if (!device.wait("\u0006", 500))
						throw new Exception("No acknowledge for " + tempStr);
					if (finish)
						throw new Exception("Firmware load cancelled");
					tempStr = "";

					percentComplete = ((float) bytesSent / (float) bytes.length) * 100;
					if (percentComplete > 100)
						percentComplete = 100;
					GatewayUI.statusBar.setText("Loading firmware... " + (int) percentComplete + "% complete");

				}

				// Finished
				finish = true;
				logger.trace("Finished");

				GatewayUI.statusBar.setText("Firmware loading is complete. You must reconnect.");
				// Close the device.
				device.disconnect();
				GatewayUI.connectStatus.setText("Not Connected");
				GatewayUI.connectPort.setText(null);
				GatewayUI.mntmDisconnect.setEnabled(false);
				GatewayUI.mntmSerial.setEnabled(true);
				GatewayUI.mntmReset.setEnabled(false);
				GatewayUI.mntmInfo.setEnabled(false);
				GatewayUI.mnConfig.setEnabled(false);
				GatewayUI.mnConnect.setEnabled(true);

			} catch (FileNotFoundException fnfe) {
				logger.trace("File Not Found ", fnfe);
				GatewayUI.statusBar.setText("File Not Found");

				/*
				 * Clean up port.
				 */
				if (GatewayUI.device != null) {
					GatewayUI.device.disconnect();
					GatewayUI.device.release();
				}

				/*
				 * Enable buttons.
				 */
				setElementsEnable();
				GatewayUI.connectStatus.setText("Not Connected");
				return;

			} catch (SerialPortException spe) {
				logger.trace("Serial Port Exception ", spe);
				GatewayUI.statusBar.setText("Serial Port Error");

				/*
				 * Clean up port.
				 */
				if (GatewayUI.device != null) {
					GatewayUI.device.disconnect();
					GatewayUI.device.release();
				}

				/*
				 * Enable buttons.
				 */
				setElementsEnable();
				GatewayUI.connectStatus.setText("Not Connected");
				return;

			} catch (Exception err) {
				logger.trace("DownloadFailed ", err);
				GatewayUI.statusBar.setText("DownloadFailed");
				/*
				 * Clean up port.
				 */
				if (GatewayUI.device != null) {
					GatewayUI.device.disconnect();
					GatewayUI.device.release();
					GatewayUI.connectStatus.setText("Not Connected");
				}
				/*
				 * Enable buttons.
				 */
				setElementsEnable();
				return;

			}

			GatewayUI.device.disconnect();
			GatewayUI.device.release();
			dispose();
			setElementsEnable();
			GatewayUI.connectStatus.setText("Not Connected");

		}
	}

	private void setElementsDisable() {
		lblFolder.setEnabled(false);
		btnOk.setEnabled(false);
		txtFile.setEnabled(false);
		cbPort.setEnabled(false);
	}

	private void setElementsEnable() {
		cbPort.setEnabled(true);
		lblFolder.setEnabled(true);
		btnOk.setEnabled(true);
		btnCancel.setEnabled(true);
		txtFile.setEnabled(true);
	}

	public static byte[] getBytesFromFile(File file) throws IOException {

		InputStream is = new FileInputStream(file);

		long length = file.length();

		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}

		if (offset < bytes.length) {
			is.close();
			throw new IOException("Could not completely read file " + file.getName());
		}

		is.close();
		return bytes;
	}

}
