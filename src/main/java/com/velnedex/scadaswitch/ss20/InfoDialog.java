/*
 * Opens a modal, non-resizable dialog that asks the connected device for its firmware version and
 * shows the reply in a read-only field. The query runs inside the constructor, so building the
 * dialog blocks the calling thread for up to 3000 ms while it waits for an answer. Failures do not
 * throw out of the constructor. Instead the message goes to the status bar and the public error
 * flag is set, and the dialog is packed either way, so a caller can check error before showing it.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Gets the attached device firmware version.
 */
public class InfoDialog extends JDialog {

	private static final long serialVersionUID = -1603862340390976059L;
	private static final Logger logger = LogManager.getLogger(InfoDialog.class);
	/**
	 * Stays false unless some step of the version query throws.
	 */
	public boolean error = false;

	private JTextField txtVersion;

	public InfoDialog() {
		StatusBar.clear();
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		this.setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getClassLoader().getResource("logo.gif")));
		this.setTitle("Info");
		getContentPane().setLayout(new MigLayout());
		JLabel lblVersion = new JLabel("Firmware Version");
		getContentPane().add(lblVersion, "cell 0 0,alignx left");
		lblVersion.setToolTipText(
				"<html>\r\nAttached device firmware product name<br>\r\nand product release number.\r\n</html>\r\n");

		txtVersion = new JTextField(20);
		getContentPane().add(txtVersion, "cell 1 0,growx");
		txtVersion.setEditable(false);
		JButton btnClose = new JButton("Close");
		getContentPane().add(btnClose, "cell 1 2,alignx right");
		btnClose.setToolTipText("<html>\r\nClose the info window.\r\n</html>");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				dispose();
			}
		});
		// Both a missing reply and a badly formed reply end in the outer catch, which puts the
		// exception message on the status bar as an error.
		try {
			GatewayUI.device.flush();
			GatewayUI.device.write("version\r");
			logger.trace("CMD_VERSION");
			if (!GatewayUI.device.wait(3000))
				throw new Exception("Can't get version from device - make sure hardware is set to GUI mode");
			String s = GatewayUI.device.read();
			try {
				// Keeps the text from "VelneDex" up to the "\r\n>" prompt. If either is missing
				// or they are out of order, substring throws, and this is reported as a GUI-mode
				// hint.
				s = s.substring(s.indexOf("VelneDex"), s.indexOf("\r\n>"));
			} catch (Exception e) {
				throw new Exception("Error - Make sure hardware is set to GUI mode");
			}
			logger.trace("Version =" + s);
			txtVersion.setText(s);
		} catch (Exception e) {
			StatusBar.set(1, e.getMessage());
			error = true;
		}
		pack();
	}
}
