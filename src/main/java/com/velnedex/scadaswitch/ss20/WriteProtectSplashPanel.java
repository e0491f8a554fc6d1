/*
 * Shows a read-only HTML help page about Modbus write protection inside a bordered panel that
 * fills its MigLayout cell. The text pane's background is matched to the host panel through a
 * stylesheet rule. Activated hyperlinks are opened in the system browser through Desktop, and any
 * exception on that path is caught and reported through StatusBar rather than thrown.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URI;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;

import net.miginfocom.swing.MigLayout;

public class WriteProtectSplashPanel extends JPanel {
	private static final long serialVersionUID = 8076559592545415526L;

	/**
	 * Create the panel.
	 */
	public WriteProtectSplashPanel() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent arg0) {
			}
		});
		// One growing column and one growing row let the text panel fill the whole splash area.
		setLayout(new MigLayout("", "[grow]", "[grow]"));

		JPanel txtPanel = new JPanel();
		add(txtPanel, "cell 0 0,grow");
		txtPanel.setBorder(new TitledBorder(null, "", TitledBorder.LEADING,
				TitledBorder.TOP, null, null));
		txtPanel.setLayout(new BorderLayout());

		JTextPane txtPane = new JTextPane();
		txtPanel.add(txtPane);
		txtPane.setBorder(null);
		// A non-editable JTextPane showing HTML is also what lets clicks on links fire hyperlink
		// events.
		txtPane.setEditable(false);
		txtPane.setContentType("text/html");
		txtPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent event) {
				HyperlinkEvent.EventType type = event.getEventType();

				try {
					// The URI is built before the event type is checked. A link with a null or
					// malformed URL therefore fails on hover events too and posts the status
					// message, while only ACTIVATED opens the browser.
					URI uri = event.getURL().toURI();
					if (type == HyperlinkEvent.EventType.ACTIVATED) {
						Desktop desktop = Desktop.getDesktop();
						desktop.browse(uri);
					}
				} catch (Exception e) {
					StatusBar.set(1, "Can't start the default browser");
				}
			}
		});
		// add rule in the stylesheet to set the background to whatever the
		// host's standard background is
		final String bodyRule = "body { background-color: "
				+ String.format("%X", 0x00FFFFFF & txtPanel.getBackground().getRGB())
				+ ";}";
		((HTMLDocument) txtPane.getDocument()).getStyleSheet().addRule(
				bodyRule);
		// The body rule's colour comes from getRGB masked with 0x00FFFFFF, which drops the alpha
		// byte; a background of 0xFFEEEEEE gives the digits EEEEEE.
		txtPane.setText("<html><h2>Modbus Write Protection</h2><br>"
				+ "The SS20's Write Protection functions are used to block modbus write commands from passing<br>"
				+ "through the SS20. Write protection can be enabled for each input port individually.<br>"
				+ "This function is useful if two different parties need to read information from a device(s) but<br>"
				+ "only one should have access to write to the device.<br><br>"
				+ "Sometimes you may want to limit the write access to only certain registers (eg. for writing an<br>"
				+ "index value for polling historical records) Up to 6 register ranges can be allowed through as an<br>"
				+ "exception to the \'block write commands\' function.</html>\r\n");

	}

}
