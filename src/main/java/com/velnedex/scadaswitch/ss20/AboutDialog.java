/*
 * Builds a fixed-size modal About dialog that shows caption and value label pairs in a two-column
 * grid, with the version and build date strings supplied by the caller. The constructor only
 * builds and sizes the dialog; showing it is left to the caller.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.BorderLayout;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AboutDialog extends JDialog {
    
    private static final long serialVersionUID = 4911400930133639798L;

    /**
     * Create the dialog.
     */
    public AboutDialog(String version, String buildDate) {
        
        // DEFAULT_MODALITY_TYPE is application modal, so other windows of the application take no
        // input while the dialog is shown.
        setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
        setTitle("About");
        // The icon is looked up at the root of the classpath through this class's loader.
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("logo.gif")));
        setResizable(false);
        getContentPane().setLayout(new BorderLayout());
        {
            JPanel contentPanel = new JPanel();
            getContentPane().add(contentPanel, BorderLayout.CENTER);
            // Each MigLayout constraint "cell x y" names column x and row y, so captions go in
            // column 0 and values in column 1.
            contentPanel.setLayout(new MigLayout());
            {
                JLabel lblProductName = new JLabel("Product Name:");
                contentPanel.add(lblProductName, "cell 0 0");
            }
            {
                JLabel lblProductType = new JLabel("VelneDex SS20 GUI");
                contentPanel.add(lblProductType, "cell 1 0");
            }
            {
                JLabel lblProductVersion = new JLabel("Product Version:");
                contentPanel.add(lblProductVersion, "cell 0 1");
            }
            {
                JLabel versionText = new JLabel(version);
                contentPanel.add(versionText, "cell 1 1");
            }
            {
                JLabel lblBuildDate = new JLabel("Build Date:");
                contentPanel.add(lblBuildDate, "cell 0 2");
            }
            {
                JLabel buildDateText = new JLabel(buildDate);
                contentPanel.add(buildDateText, "cell 1 2");
            }
            {
                JLabel lblCopyright = new JLabel("Copyright:");
                contentPanel.add(lblCopyright, "cell 0 3");
            }
            {
                JLabel copyrightText = new JLabel("(c) Sample Corp.");
                contentPanel.add(copyrightText, "cell 1 3");
            }
            {
                JLabel lblAll = new JLabel("All rights reserved.");
                contentPanel.add(lblAll, "cell 1 4");
            }

        }

        // pack sizes the window to the labels' preferred sizes, and because resizing is disabled
        // this stays the final size.
        this.pack();
    }

}
