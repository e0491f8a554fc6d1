/*
 * A non-resizable dialog that lists support contact details as label and value pairs in a
 * two-column MigLayout grid, sized to its contents by pack at the end of the constructor.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class Support extends JDialog {
	private static final long serialVersionUID = -4755179821100484557L;

	private final JPanel contentPanel = new JPanel();

	public Support() {

		setTitle("Support");
		// The icon is read from logo.gif at the classpath root through this class's loader.
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("logo.gif")));
		setResizable(false);

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new MigLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

		// WEST keeps the grid at its preferred width on the left instead of stretching it to fill
		// the dialog.
		getContentPane().add(contentPanel, BorderLayout.WEST);
		{
			JLabel lblCompany = new JLabel("Company:");
			contentPanel.add(lblCompany, "cell 0 0");
		}
		{
			JLabel lblCompanyName = new JLabel("Acme Corp.");
			contentPanel.add(lblCompanyName, "cell 1 0");
		}
		{
			JLabel lblEmail = new JLabel("Email:");
			contentPanel.add(lblEmail, "cell 0 1");
		}
		{
			JLabel lblSupportEmail = new JLabel("support@vendor.example");
			contentPanel.add(lblSupportEmail, "cell 1 1");
		}
		{
			JLabel lblTelephone = new JLabel("Telephone:");
			contentPanel.add(lblTelephone, "cell 0 2");
		}
		{
			JLabel lblTelephoneNumber = new JLabel("1-555-555-0100");
			contentPanel.add(lblTelephoneNumber, "cell 1 2");
		}
		{
			// Rows 3 and 4 leave column 0 empty, so these lines read as a continuation of the
			// telephone entry.
			JLabel lblAmTo = new JLabel("8:00 AM to 5:00 PM");
			contentPanel.add(lblAmTo, "cell 1 3");
		}
		{
			JLabel lblUtcmountain = new JLabel("UTC-7 (Mountain)");
			contentPanel.add(lblUtcmountain, "cell 1 4");
		}
		{
			JLabel lblWebsite = new JLabel("Website:");
			contentPanel.add(lblWebsite, "cell 0 5");
		}
		{
			JLabel lblWebsiteAddress = new JLabel("www.vendor.example");
			contentPanel.add(lblWebsiteAddress, "cell 1 5");
		}

		// pack must come after all labels are added, since it sizes the dialog from their
		// preferred sizes.
		this.pack();
	}

}
