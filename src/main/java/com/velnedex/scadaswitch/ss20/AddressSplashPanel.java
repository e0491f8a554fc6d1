/*
 * Shows a read-only HTML help page for the address blocking and translation settings in a panel
 * that fills all the space. Activated links open in the system's default browser. The page
 * background is matched to the surrounding panel through a style rule that is added before the
 * text is set.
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

public class AddressSplashPanel extends JPanel {

    private static final long serialVersionUID = 5903531654919582098L;


    /**
     * Create the panel.
     */
    public AddressSplashPanel() {

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
            }
        });

        // One column and one row, both growing, so the text panel takes the whole area.
        setLayout(new MigLayout("", "[grow]", "[grow]"));


        // ----------------------------------------------------
        // Documentation Panel

        JPanel txtPanel = new JPanel();
        add(txtPanel, "cell 0 0,grow");
        txtPanel.setBorder(new TitledBorder(null, "", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        txtPanel.setLayout(new BorderLayout());

        JTextPane txtPane = new JTextPane();
        txtPanel.add(txtPane);
        txtPane.setBorder(null);
        txtPane.setEditable(false);
        txtPane.setContentType("text/html");
        
        txtPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent event) {
                
                HyperlinkEvent.EventType type = event.getEventType();
                final URI uri;
                try {
                    uri = event.getURL().toURI();
                    // The URI is built before the event type is checked. Only ACTIVATED events
                    // reach the browser call; entered and exited events return once the URI
                    // exists.
                    if (type != HyperlinkEvent.EventType.ACTIVATED)
                        return;
        
                    Desktop desktop = Desktop.getDesktop();
                    desktop.browse(uri);

                } catch (Exception e) {
                    StatusBar.set(1, "Can't start the default browser");
                }
        }
        });

        // style rule with body's background color to panel's backgroud color
        String bodyRule = "body { background-color: " 
                + String.format("%X", 0xFFFFFF & txtPanel.getBackground().getRGB())+ ";}";
        ((HTMLDocument) txtPane.getDocument()).getStyleSheet().addRule(bodyRule);
        // setText reads into the same document whose style sheet got the rule, so the rule applies
        // to this text. The page covers blocking, block-all, translation and the Broadcast
        // checkbox, with line breaks given as explicit br tags.
        txtPane.setText(
            "<html>" + 
            "<h2>Address Blocking / Translation</h2>" + 
            "<br>" +
            "If the SS20 is installed at the slave end of a polled network such as a broadcast radio network " + 
            "<br>it is important to set the SS20 to block any addresses that appear on the network that are not" + 
            "<br>attached downstream of the SS20's output port. Enabling the `Block all other addresses`" + 
            "<br>checkbox can be used to block all the Modbus or ROC addresses except for ones specifically" + 
            "<br>passed in the table." + 
            "<br><br>Address Translation is used to convert an incoming message for a specific Modbus address to" + 
            "<br>a different Modbus address, the SS20 will convert the incoming message to the new address" + 
            "<br>and automatically convert the address of the returned response back to the original" + 
            "<br>address. Address Translationis valid only for Modbus protocol messages whereas blocking" + 
            "<br>and passing are applicable for any protocol where the address is the first byte of the message" + 
            "<br>such as Fisher ROC protocol." + 
            "<br><br>The Broadcast checkbox tells the SS20 to block response messages from requests sent for the" + 
            "<br>incoming address specified. It can be used to send write commands to multiple RTU's" + 
            "<br>simultaneously for time sync or shutdown type functions." + 
            "</html>");
        // END
        //----------------------------------------------------

    }

}
