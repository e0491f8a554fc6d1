/*
 * Builds a Swing panel for the general device settings and moves them between its widgets and the
 * static fields of General. set() copies the General values into the site-info text field and the
 * three check boxes, and get() copies the widget state back. A caller therefore runs set() before
 * the panel is shown and get() before the General values are used. The layout puts the site-info
 * group in cell 0 0 and the power-save group beside it in cell 1 0.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class GeneralPanel extends JPanel {
	private static final long serialVersionUID = 3283282139272892233L;

	private javax.swing.JTextField siteInfo;
	private javax.swing.JCheckBox disableRs485;
	private javax.swing.JCheckBox enableBus;
	private JCheckBox enableTerm;

	public GeneralPanel() {
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {

			}
		});
		setLayout(new MigLayout());
		{
			JPanel siteInfoPanel = new JPanel();
			siteInfoPanel.setToolTipText(
					"<html>\r\nUsed to describe where the device is installed.<br>\r\nA minimum of 0 characters and a maximum of 40.\r\n</html>");
			siteInfoPanel.setBorder(new TitledBorder(null, "Site Info", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			add(siteInfoPanel, "cell 0 0,grow");
			siteInfoPanel.setLayout(new MigLayout());
			// 20 is a column count that sets the field's preferred width; it does not cap how many
			// characters can be typed.
			siteInfo = new JTextField(20);
			siteInfoPanel.add(siteInfo, "cell 0 0,growx");
		}
		{
			JPanel powerSavePanel = new JPanel();
			add(powerSavePanel, "cell 1 0,grow");
			powerSavePanel.setBorder(
					new TitledBorder(null, "Power Save Options", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			powerSavePanel.setLayout(new MigLayout());
			{
				disableRs485 = new JCheckBox("Disable RS-485");
				// The three check boxes sit in column 1, rows 0 to 2, of the power-save group, one
				// below the other.
				powerSavePanel.add(disableRs485, "cell 1 0");
				disableRs485.setToolTipText("<html>If checked the RS-485 interface will be powered off.</html>");
			}
			{
				enableTerm = new JCheckBox("Enable Termination");
				powerSavePanel.add(enableTerm, "cell 1 1");
				enableTerm.setToolTipText("<html>Enables 120 Ohm Termination on RS-485 port</html>");
			}
			{
				enableBus = new JCheckBox("Enable Bus Output");
				powerSavePanel.add(enableBus, "cell 1 2");
				enableBus.setToolTipText(
						"<html>Routes output port to Bus connector for interfacing to 485HUB device.</html>");
			}
		}
	}

	public void set() {
		siteInfo.setText(General.siteInfo);
		disableRs485.setSelected(General.disableRs485);
		enableTerm.setSelected(General.enableTerm);
		enableBus.setSelected(General.enableBus);
	}

	public void get() {
		General.siteInfo = siteInfo.getText();
		General.disableRs485 = disableRs485.isSelected();
		General.enableTerm = enableTerm.isSelected();
		General.enableBus = enableBus.isSelected();
	}

}
