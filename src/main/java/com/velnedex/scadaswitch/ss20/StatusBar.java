/*
 * Logs a message at info or warn level. Once GatewayUI.statusBar exists, it also shows the message
 * there, on green for informational or red for warnings; clear empties the bar.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.Color;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StatusBar {
	final static private Logger logger = LogManager.getLogger(StatusBar.class);

	// msgType 0 is informational, anything else is a warning
	public static void set(int msgType, String msg) {
		if (msgType == 0)
			logger.info(msg);
		else
			logger.warn(msg);
		
		
		if (GatewayUI.statusBar == null)
			return;

		GatewayUI.statusBar.setText(msg);

		if (msgType == 0)
			GatewayUI.statusBar.setBackground(new Color(0xCCFFCC));
		else
			GatewayUI.statusBar.setBackground(new Color(0xFFCCCC));

	}
	
	public static void clear() {
		if (GatewayUI.statusBar == null)
			return;

		GatewayUI.statusBar.setText(null);
		// A null background makes the bar fall back to its parent's colour.
		GatewayUI.statusBar.setBackground(null);
		
	}
	
	
}
