/*
 * Builds a start screen in which an image panel and a read-only HTML pane share one MigLayout
 * cell. The pane's body colour follows its container. Clicking its link opens the system browser,
 * and any failure is shown as a StatusBar warning.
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

public class SplashPanel extends JPanel {

	private static final long serialVersionUID = 6782457029705576723L;

	public SplashPanel() {
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
			}
		});
		
		// The single column and row both grow, so cell 0 0 fills the whole panel.
		setLayout(new MigLayout("", "[grow]", "[grow]"));
		
		JPanel imgPanel = new BackgroundPanel();
		add(imgPanel, "cell 0 0,alignx left,growy");
		imgPanel.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		
		JPanel txtPanel = new JPanel();
		// Shares cell 0 0 with the image panel, which grows only vertically, while this panel
		// grows both ways.
		add(txtPanel, "cell 0 0,alignx left,grow");
		txtPanel.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));

		txtPanel.setLayout(new BorderLayout());
		
		JTextPane txtPane = new JTextPane();
		txtPanel.add(txtPane);
		
		txtPane.addHyperlinkListener(new HyperlinkListener() {
			
			@Override
			public void hyperlinkUpdate(HyperlinkEvent event) {
				HyperlinkEvent.EventType type = event.getEventType();
				
				try {
					// Runs for every event type, but only a click (ACTIVATED) opens the browser;
					// failures from the conversion or from Desktop land in the catch.
					URI uri = event.getURL().toURI();
					if(type == HyperlinkEvent.EventType.ACTIVATED) {
						Desktop desktop = Desktop.getDesktop();
						desktop.browse(uri);
					}
				} catch (Exception e) { 
					StatusBar.set(1, "Can't start the default browser"); 
				}
			}
		});
		
		txtPane.setBorder(null);
		txtPane.setContentType("text/html");
		// Drops the alpha byte and prints the rest as hex, so 0xFFEEEEEE gives EEEEEE; the cast
		// below holds only after setContentType above.
		String bodyRule = "body { background-color: " + String.format("%X", 0xFFFFFF & txtPanel.getBackground().getRGB()) + ";}";
		((HTMLDocument)txtPane.getDocument()).getStyleSheet().addRule(bodyRule);
		
		
		txtPane.setText("<html><h1>VelneDex SS20 SCADASwitch</h1>VelneDex SS20 is a communications multiplexer designed for SCADA<br>and automation applications requiring communications to a single serial<br>port on an RTU device to be polled from two independent hosts.<br><br>VelneDex SS20 enables serially connected devices such as PLC's,<br>RTU's, Flow Computers, Data Loggers and Radio Modem Networks<br>to be shared by SCADA Hosts, DCS, Master PLC's, HMI's, Maintenance<br>software, and Local Operator Interfaces without contention on<br>the serial bus.<br><br>For more information see:<br> &nbsp;&nbsp;    &#x95; Help > Contents<br>&nbsp;&nbsp;    &#x95; <a href=\"https://www.vendor.example/products/mux/\">VelneDex SS20 Home Page</a>.\r\n</html>\r\n");
		// The pane fires hyperlink events only while it is not editable.
		txtPane.setEditable(false);
	}


}
