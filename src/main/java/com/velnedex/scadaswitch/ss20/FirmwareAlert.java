/*
 * Shows a modal warning that a firmware load erases the device's stored configuration, and records
 * whether the user confirmed. OK sets the flag true and Cancel sets it false, and both dispose the
 * dialog. Because the dialog is modal, setVisible(true) blocks until one of them is pressed, and
 * the caller then reads isOk(). Closing it from the title bar leaves the flag at its initial
 * false.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class FirmwareAlert extends JDialog {

	private static final long serialVersionUID = -430780680649985612L;
	private boolean ok;

	public FirmwareAlert() {
		// DEFAULT_MODALITY_TYPE is application-modal, which is what makes showing the dialog block
		// the caller.
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("logo.gif")));
		setTitle("Firmware Load");
		// MigLayout without constraints: the text sits in cell 0 1 and both buttons share cell 0
		// 2, so they end up side by side on one row.
		getContentPane().setLayout(new MigLayout());
		
		JTextArea txtrClickingTheOk = new JTextArea();
		getContentPane().add(txtrClickingTheOk, "cell 0 1,grow");
		txtrClickingTheOk.setWrapStyleWord(true);
		txtrClickingTheOk.setBorder(new EmptyBorder(0, 0, 0, 0));
		// The background is the inactive text field color, so the read-only text area looks like a
		// static message instead of an input field.
		txtrClickingTheOk.setBackground(UIManager.getColor("TextField.inactiveBackground"));
		txtrClickingTheOk.setEditable(false);
		txtrClickingTheOk.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		txtrClickingTheOk.setText("Clicking the OK button will erase all the configuration parameters stored\r\n" + 
				"in the attached device.  The current configuration parameters will be lost.\r\n\r\n" + 
				"Before proceding it is recommended to click CANCEL then read the config \r\n" + 
				"with Device > Config > Read and store to a file with File > Save As.  After \r\n" + 
				"saving you can return to this dialog with Tools > Firmware Load and safely \r\n" + 
				"upgrade the device's firmware.");
		
		JButton btnOk = new JButton("OK");
		getContentPane().add(btnOk, "cell 0 2,alignx right");
		btnOk.setToolTipText("<html>\r\nClicking OK will erase all current memory and re-load device firmware.\r\n</html>");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ok = true;
				dispose();
			}
		});
		
		JButton btnCancel = new JButton("Cancel");
		getContentPane().add(btnCancel, "cell 0 2");
		btnCancel.setToolTipText("<html>\r\nClicking CANCEL will stop the Firmware load<br>\r\nfrom occurring.\r\n</html>");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ok = false;
				dispose();
			}
		});
		
		pack();
	}

	/**
	 * Meaningful only after the dialog has been shown and closed; before that it returns false.
	 */
	public boolean isOk() {
		return ok;
	}
}
