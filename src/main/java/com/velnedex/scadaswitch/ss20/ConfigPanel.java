/*
 * Builds the configuration screen: a tree of section names on the left and a stack of editing
 * cards on the right, and selecting a tree node shows the card added under the same string. Each
 * selection first pulls the panel contents through get() and asks Config to validate them. When
 * validation passes, both address panels are refreshed with set() before the card switches. set()
 * and get() reach the seven editing panels in one call, so callers can move the whole
 * configuration between the panels and Config; the splash panels take no part.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.CardLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import net.miginfocom.swing.MigLayout;

public class ConfigPanel extends JPanel {
	private static final long serialVersionUID = -2443423684629925156L;
	private SerialPanel serial;
	private WriteProtectSplashPanel writeProtectSplash;
	private WriteProtectPanel writeprotectIn1;
	private WriteProtectPanel writeprotectIn2;
	private ComMonitorPanel commonitor;
	private AddressSplashPanel addressSplash;
	private AddressPanel addressIN1;
	private AddressPanel addressIN2;
	private JPanel treePanel;
	private JPanel cardStackPanel;
	private JTree tree;
	private CardLayout card;
	private GeneralPanel general;
	private SplashPanel splash;
	/**
	 * Create the panel.
	 */
	public ConfigPanel() {
		setLayout(new MigLayout());
		
		splash = new SplashPanel();
		
		general         = new GeneralPanel();
		serial          = new SerialPanel();
		
		writeProtectSplash = new WriteProtectSplashPanel();
		// Index 0 and 1 give the two instances that the tree labels COM1 and COM2; the address
		// panels below use the same indexes.
		writeprotectIn1 = new WriteProtectPanel(0);
		writeprotectIn2 = new WriteProtectPanel(1);
		
		commonitor      = new ComMonitorPanel();
		
		addressSplash   = new AddressSplashPanel();
		addressIN1      = new AddressPanel(0);
		addressIN2      = new AddressPanel(1);
		
		treePanel = new JPanel();
		treePanel.setBackground(Color.WHITE);
		treePanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		add(treePanel, "cell 0 0,grow");
		
		cardStackPanel = new JPanel();
		cardStackPanel.setBorder(new LineBorder(new Color(0, 0, 0)));
		add(cardStackPanel, "cell 1 0");
		card = new CardLayout(0, 0);
		cardStackPanel.setLayout(card);
		
		// Card names must match the tree node labels exactly, because the listener shows the card
		// named by node.toString(). The address cards carry a trailing space ("COM1 ") so they
		// stay distinct from the write-protection cards ("COM1").
		cardStackPanel.add(serial, "Serial");

		cardStackPanel.add(addressSplash, "Address Blocking");
		cardStackPanel.add(addressIN1, "COM1 ");
		cardStackPanel.add(addressIN2, "COM2 ");
		
		cardStackPanel.add(writeProtectSplash, "Write Protection");
		cardStackPanel.add(writeprotectIn1, "COM1");
		cardStackPanel.add(writeprotectIn2, "COM2");
		cardStackPanel.add(commonitor, "Com Watchdog");
		// The root node's label is Config, so selecting the root shows the splash panel.
		cardStackPanel.add(splash, "Config");
		cardStackPanel.add(general, "General");
		
		tree = new JTree();
		tree.setModel(new DefaultTreeModel(
			new DefaultMutableTreeNode("Config") {
				private static final long serialVersionUID = 5956881322597251389L;
				{
					add(new DefaultMutableTreeNode("General"));
					add(new DefaultMutableTreeNode("Serial"));
					
					DefaultMutableTreeNode ab = new DefaultMutableTreeNode("Address Blocking");
					ab.add(new DefaultMutableTreeNode("COM1 "));
					ab.add(new DefaultMutableTreeNode("COM2 "));
					add(ab);
					
					DefaultMutableTreeNode wp = new DefaultMutableTreeNode("Write Protection");
					wp.add(new DefaultMutableTreeNode("COM1"));
					wp.add(new DefaultMutableTreeNode("COM2"));
					add(wp);
					
					add(new DefaultMutableTreeNode("Com Watchdog"));
				}
			}
		));
		
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent event){
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) 
						   tree.getLastSelectedPathComponent();
				
				if(node == null)
			        return;
				
				String s = node.toString();
								 
				StatusBar.clear();
				// get() runs before validation so that Config checks what is currently typed into
				// the panels rather than the values stored earlier.
				ConfigPanel.this.get();
				
				if(Config.validate()) {
					addressIN1.set();
					addressIN2.set();
				}
				
				card.show(cardStackPanel, s);
			}
		});
		
		// Removing the folder and leaf icons leaves only the label text in each row.
		DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) tree.getCellRenderer();
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		renderer.setLeafIcon(null);

		tree.setRowHeight(tree.getComponent(0).getPreferredSize().height);   
		
		// getRowCount() is read again on each pass, so rows revealed by expanding a parent are
		// reached later in the same loop and the nested COM nodes get expanded too.
		for (int i = 0; i < tree.getRowCount(); i++) {
		    tree.expandRow(i);
		}
		
		// Selecting the root fires the listener registered above, so get() runs and the Config
		// card is shown while the panel is still being built.
		tree.setSelectionRow(0);
		 
		
		treePanel.add(tree, "cell 0 0,grow");
	}
	
	public void set(){
		general.set();
		serial.set();
		
		addressIN1.set();
		addressIN2.set();
		
		writeprotectIn1.set();
		writeprotectIn2.set();
		
		commonitor.set();
	}
	
	public void get() {
		general.get();
		serial.get();
		
		addressIN1.get();
		addressIN2.get();
		
		writeprotectIn1.get();
		writeprotectIn2.get();

		commonitor.get();
	}
}
