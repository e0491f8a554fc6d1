/*
 * Modal confirmation dialog shown before the attached device's configuration is reset to defaults,
 * with text suggesting the current config be saved first. OK or Cancel records the choice and
 * disposes the dialog, and the caller then reads the result through isOk.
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

public class ConfigInitAlert extends JDialog {
	private static final long serialVersionUID = -1603862340390976059L;
	/**
	 * Stays false unless OK is pressed, so closing the window by its frame control counts as a
	 * cancel.
	 */
	private boolean ok;
	public ConfigInitAlert() {
		// Being modal, showing the dialog blocks the caller until a button disposes it, after
		// which isOk can be read.
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("logo.gif")));
		setTitle("Config Init");
		getContentPane().setLayout(new MigLayout());
		
		JTextArea txtrClickingTheOk = new JTextArea();
		getContentPane().add(txtrClickingTheOk,"cell 0 1,grow");
		txtrClickingTheOk.setWrapStyleWord(true);
		txtrClickingTheOk.setBorder(new EmptyBorder(0,0,0,0));
		// The read-only area takes the inactive field colour so it reads as a message rather than
		// an input.
		txtrClickingTheOk.setBackground(UIManager.getColor("TextField.inactiveBackground"));
		txtrClickingTheOk.setEditable(false);
		txtrClickingTheOk.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		txtrClickingTheOk.setText("Clicking the OK button will reset the configuration parameters stored\r\nin the attached device to defaults.  The current configuration  parameters\r\nwill be lost.\r\n\r\nBefore you do this you might want to click CANCEL then read the config \r\nwith Config > Read and store to a file with File > Save As.  After that you \r\ncan return to this dialog with Config > Init and safely initialize the device's \r\nconfig.");
		
		JButton btnOk = new JButton("OK");
		// Both buttons share cell 0 2, so they sit on one row under the message, with OK aligned
		// right.
		getContentPane().add(btnOk,"cell 0 2,alignx right");
		btnOk.setToolTipText("<html>\r\nClicking OK will initialize the attached devices<br>\r\nconfiguration parameters.\r\n</html>");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = true;
				ConfigInitAlert.this.dispose();
			}
		});
		
		JButton btnCancel = new JButton("Cancel");
		getContentPane().add(btnCancel,"cell 0 2");
		btnCancel.setToolTipText("<html>\r\nClicking CANCEL will stop the initialization<br>\r\nfrom occurring.\r\n</html>");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = false;
				ConfigInitAlert.this.dispose();
			}
		});
		
		// pack sizes the dialog to its text and buttons; with resizing off, that size is kept.
		pack();

	}
	public boolean isOk() {
		return ok;
	}
	

}
