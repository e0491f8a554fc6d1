package com.velnedex.scadaswitch.ss20;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The picture beside the splash text, loaded from the classpath root like logo.gif. The panel
 * takes the picture's size.
 */
public class BackgroundPanel extends JPanel {
	private static final long serialVersionUID = -3125836012284469187L;
	private static final Logger logger = LogManager.getLogger(BackgroundPanel.class);

	private final Image image;

	public BackgroundPanel() {
		// ImageIcon loads the picture fully, so its size is known here.
		ImageIcon icon = new ImageIcon(getClass().getClassLoader().getResource("splash.png"));
		image = icon.getImage();
		logger.trace("splash picture " + icon.getIconWidth() + "x" + icon.getIconHeight());
		setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(image, 0, 0, this);
	}
}
