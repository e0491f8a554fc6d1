/*
 * Modal confirmation dialog shown before the configuration is written to the device. The caller
 * makes it visible, which blocks until OK or Cancel disposes it, and then reads isOk() to decide
 * whether to go ahead.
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

public class ConfigWriteAlert extends JDialog {
	private static final long serialVersionUID = -1603862340390976059L;
	/**
	 * Starts false, so closing the dialog through its window frame counts as a cancel.
	 */
	private boolean ok;
	
	public ConfigWriteAlert() {
		// Modality makes setVisible(true) block the caller until dispose() runs in one of the
		// button handlers.
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		setResizable(false);
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("logo.gif")));
		setTitle("Config Write");
		getContentPane().setLayout(new MigLayout());
		
		JTextArea txtrClickingTheOk = new JTextArea();
		getContentPane().add(txtrClickingTheOk, "cell 0 1,grow");
		txtrClickingTheOk.setWrapStyleWord(true);
		txtrClickingTheOk.setBorder(new EmptyBorder(0, 0, 0, 0));
		txtrClickingTheOk.setBackground(UIManager.getColor("TextField.inactiveBackground"));
		txtrClickingTheOk.setEditable(false);
		txtrClickingTheOk.setFont(new Font("Segoe UI", Font.PLAIN, 12));
		txtrClickingTheOk.setText("Clicking the OK button will set the configuration parameters stored\r\nin the attached terminal.  The terminal's current configuration  parameters\r\nwill be overwritten.\r\n\r\nEnsure the Hardware's USB mode switch is set to GUI before clicking OK.\r\n");
		
		JButton btnOk = new JButton("OK");
		getContentPane().add(btnOk, "flowx,cell 0 2,alignx right");
		btnOk.setToolTipText("<html>\r\nClicking OK will write the attached devices<br>\r\nconfiguration parameters.\r\n</html>");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag is set before dispose(), so it is already in place when the blocked
				// setVisible call returns.
				ok = true;
				ConfigWriteAlert.this.dispose();
			}
		});
		
		JButton btnCancel = new JButton("Cancel");
		getContentPane().add(btnCancel, "cell 0 2");
		btnCancel.setToolTipText("<html>\r\nClicking CANCEL will stop the write<br>\r\nfrom occurring.\r\n</html>");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = false;
				ConfigWriteAlert.this.dispose();
			}
		});
		
		// pack() sizes the dialog to the text area and buttons, and setResizable(false) above
		// keeps it at that size.
		pack();
	}
	
	public boolean isOk() {
		return this.ok;
	}
}
