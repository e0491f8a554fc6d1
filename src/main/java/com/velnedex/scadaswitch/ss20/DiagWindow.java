/*
 * Builds a window that shows diagnostic text from the attached device in a read-only text area,
 * with menus to clear, load, save and append that text, to turn monitoring on and off, and to
 * toggle line wrap. The constructor hands the text area to GatewayUI.device and sets
 * SerialInterface.monOn, and the View items and exit() change that flag together with the enabled
 * state of GatewayUI's menus. The property "diag.directory" holds the absolute path of the last
 * file opened or saved, not a directory. open, saveAs and save all read it, and save falls back to
 * saveAs while it is empty. Closing the window and the Close item both go through exit(), which
 * ends monitoring and disposes the frame.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultCaret;

import net.miginfocom.swing.MigLayout;

public class DiagWindow extends JFrame {
	
	private static final long serialVersionUID = -5751583561489873733L;
	private JPanel contentPane;
	/**
	 * Set to the most recently built instance and used as the parent of the file dialogs.
	 */
	private static DiagWindow frame;
	private JMenuBar menuBar;
	private JMenu mnFile;
	private JMenu mnView;
	private JMenuItem mntmSave;
	private JMenuItem mntmSaveAs;
	private JSeparator separator;
	private JMenuItem mntmClose;
	private JRadioButtonMenuItem mntmOn;
	private JRadioButtonMenuItem mntmOff;
	private JMenuItem mntmNew;
	private JScrollPane scrollPane;
	private JCheckBoxMenuItem mntmWrap;
	private JTextArea textArea;
	private JMenuItem mntmOpen;
	private JMenuItem mntmAppend;
	private final ButtonGroup buttonGroup_1 = new ButtonGroup();
	private JSeparator separator_3;

	public DiagWindow() {
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				exit();
			}
		});
		StatusBar.clear();
		frame = this;
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("logo.gif")));
		setTitle("Data TAP");
		
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		mnFile = new JMenu("File");
		mnFile.setToolTipText("<html>\r\nManage the transfer of diagnostic output<br>\r\n to and from files.\r\n</html>");
		menuBar.add(mnFile);
		
		mntmNew = new JMenuItem("New");
		mntmNew.setToolTipText("<html>\r\nClear all diagnostic output.\r\n</html>");
		mntmNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				textArea.setText(null);
			}
		});
		mnFile.add(mntmNew);
		
		mntmOpen = new JMenuItem("Open");
		mntmOpen.setToolTipText("<html>\r\nOpen a file containing previously saved diagnostic output.\r\n</html>");
		mntmOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				open();
			}
		});
		mnFile.add(mntmOpen);
		
		mntmAppend = new JMenuItem("Append");
		mntmAppend.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// On hover, shows the path that Save and Append would write to, taken from
				// "diag.directory", or notes that nothing has been saved yet.
				if ( GatewayUI.props.getString("diag.directory","").length() > 0 ) 
					StatusBar.set(0,"Previous diag output save was to " + GatewayUI.props.getString("diag.directory"));
				else StatusBar.set(0,"Diag output has not been saved yet");
			}
			@Override
			public void mouseExited(MouseEvent e) {
				StatusBar.clear();
			}
		});
		mntmAppend.setToolTipText("<html>\r\nAppend diagnostic output to the file currently opened<br>\r\nusing 'open' or saved to using 'save as'.\r\n</html>");
		mntmAppend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				save(true);
			}
		});
		mnFile.add(mntmAppend);
		
		mntmSave = new JMenuItem("Save");
		mntmSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Same hover hint as Append, since Save writes to the same stored path.
				if ( GatewayUI.props.getString("diag.directory","").length() > 0 ) 
					StatusBar.set(0,"Previous diag output save was to " + GatewayUI.props.getString("diag.directory"));
				else StatusBar.set(0,"Diag output has not been saved yet");
			}
			@Override
			public void mouseExited(MouseEvent e) {
				StatusBar.clear();
			}
		});
		mntmSave.setToolTipText("<html>\r\nSave diagnostic output to the file currently opened<br>\r\nusing 'open' or saved to using 'save as'.\r\n</html>");
		mntmSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				save(false);
			}
		});
		mnFile.add(mntmSave);
		
		mntmSaveAs = new JMenuItem("Save As");
		mntmSaveAs.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Same hover hint; Save As opens its chooser on this stored path.
				if ( GatewayUI.props.getString("diag.directory","").length() > 0 ) 
					StatusBar.set(0,"Previous diag output save was to " + GatewayUI.props.getString("diag.directory"));
				else StatusBar.set(0,"Diag output has not been saved yet");
			}
			@Override
			public void mouseExited(MouseEvent e) {
				StatusBar.clear();
			}
		});
		mntmSaveAs.setToolTipText("<html>\r\nSave diagnostic output to a file.\r\n</html>");
		mntmSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				saveAs();
			}
		});
		mnFile.add(mntmSaveAs);
		
		separator = new JSeparator();
		mnFile.add(separator);
		
		mntmClose = new JMenuItem("Close");
		mntmClose.setToolTipText("<html>\r\nClose the diagnostic output window.  All diagnostic output<br>\r\nfrom the attached device will cease.\r\n</html>");
		mntmClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				exit();
			}
		});
		mnFile.add(mntmClose);
		
		mnView = new JMenu("View");
		mnView.setToolTipText("<html>\r\nView diagnostic output from the attached device.\r\n</html>");
		menuBar.add(mnView);
		
		mntmOn = new JRadioButtonMenuItem("On");
		mntmOn.setToolTipText("<html>\r\nEnable diagnostic output.\r\n</html>");
		mntmOn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// While monitoring is on, the Device and Tools menus are disabled.
				SerialInterface.monOn = true;
				GatewayUI.mnDevice.setEnabled(false);
				GatewayUI.mnTools.setEnabled(false);
			}
		});
		// Starts selected to match monOn being set true at the end of the constructor.
		mntmOn.setSelected(true);
		mnView.add(mntmOn);
		buttonGroup_1.add(mntmOn);
		
		mntmOff = new JRadioButtonMenuItem("Off");
		mntmOff.setToolTipText("<html>\r\nDisable diagnostic output.\r\n</html>");
		mntmOff.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Turning monitoring off re-enables those menus and flushes the device, the same
				// steps exit() takes.
				SerialInterface.monOn = false;
				GatewayUI.mnDevice.setEnabled(true);
				GatewayUI.mnTools.setEnabled(true);
				GatewayUI.device.flush();
			}
		});
		mntmOff.setSelected(false);
		mnView.add(mntmOff);
		buttonGroup_1.add(mntmOff);
		
		mntmWrap = new JCheckBoxMenuItem("Wrap");
		mntmWrap.setToolTipText("<html>\r\nWord wrap each line of diagnostic output.\r\n</html>");
		mntmWrap.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if ( mntmWrap.isSelected() == true )
					textArea.setLineWrap(true);
				else textArea.setLineWrap(false);
			}
		});
		
		separator_3 = new JSeparator();
		mnView.add(separator_3);
		mnView.add(mntmWrap);

		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		// A single grid cell with a preferred size of 764 by 348 pixels that grows with the
		// window, so the scroll pane fills the frame.
		contentPane.setLayout(new MigLayout("", "[764px,grow]", "[348px,grow]"));
		
		scrollPane = new JScrollPane();
		scrollPane.setAutoscrolls(true);
		contentPane.add(scrollPane, "cell 0 0,grow");
		
		textArea = new JTextArea();
		DefaultCaret caret = (DefaultCaret)textArea.getCaret();
		// ALWAYS_UPDATE moves the caret to the end on every document change, even when text is
		// appended off the event thread, so the view keeps scrolling to the newest output.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		textArea.setAutoscrolls(false);
		textArea.setFont(new Font("Courier New", Font.PLAIN, 14));
		textArea.setEditable(false);
		scrollPane.setViewportView(textArea);
		// From here the device holds this text area as its diagnostic target.
		GatewayUI.device.setDiag(textArea);
		textArea.append("-Switch Hardware to TAP mode to start monitoring-");
		// Monitoring starts as soon as the window is built, matching the On item's initial
		// selection.
		SerialInterface.monOn = true;
		
		pack();
	}
	
	private void open() {
		JFileChooser fc;
		File file;
		int result;
		// The chooser opens at the stored path, and that same path is preselected as the file.
		fc = new JFileChooser(GatewayUI.props.getString("diag.directory",""));
		fc.setDialogTitle("Open Diagnostic File");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setSelectedFile(new File(GatewayUI.props.getString("diag.directory","")));
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("*.txt","txt"));
		result = fc.showOpenDialog(frame);
		if ( result == JFileChooser.APPROVE_OPTION ) {
			file = fc.getSelectedFile();
			// The path is stored before reading, so it becomes the Save and Append target even if
			// the read fails.
			GatewayUI.props.setProperty("diag.directory",file.getAbsolutePath());
			try (FileInputStream fin = new FileInputStream(file)) {
				// Reads the whole file in one call into a buffer sized by the file length, then
				// replaces all text in the area; the bytes are decoded with the platform default
				// charset.
				int size = (int) file.length();
				byte[] fileContent = new byte[size];
				fin.read(fileContent);
				textArea.setText(new String(fileContent));
			} catch ( Exception e ) {
				// Read errors are reported in status bar slot 1 and leave the text area unchanged.
				StatusBar.set(1,"Exception while reading the file -- " + e.getMessage());
			}
		}
	}
	
	private void saveAs() {
		JFileChooser fc;
		File file;
		int result;
		fc = new JFileChooser(GatewayUI.props.getString("diag.directory",""));
		fc.setDialogTitle("Save Diagnostic File");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		// With no stored path the chooser suggests "diag.txt"; otherwise it preselects the last
		// used file.
		if ( GatewayUI.props.getString("diag.directory","").length() == 0 )
			fc.setSelectedFile(new File("diag.txt"));
		else fc.setSelectedFile(new File(GatewayUI.props.getString("diag.directory","")));
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("*.txt","txt"));
		result = fc.showSaveDialog(frame);
		if ( result == JFileChooser.APPROVE_OPTION ) {
			file = fc.getSelectedFile();
			// Stored before writing, so later Save and Append calls target this file even if this
			// write fails.
			GatewayUI.props.setProperty("diag.directory",file.getAbsolutePath());
			try (FileOutputStream fout = new FileOutputStream(file)) {
				// Overwrites the file with the full text area content, encoded with the platform
				// default charset.
				fout.write(textArea.getText().getBytes());
			} catch ( Exception e ) {
				StatusBar.set(1,"Exception while writing the file -- " + e.getMessage());
			}
		}
	}
	
	/**
	 * When append is true the text is added to the end of the stored file; when false the file is
	 * truncated first. The whole text area is written each time, so pressing Append twice without
	 * clearing writes the same text twice.
	 */
	private void save(boolean append) {
		if ( GatewayUI.props.getString("diag.directory","").length() == 0 ) {
			// With no stored path there is no target yet, so the user picks one through saveAs,
			// which always overwrites, whatever the append flag.
			saveAs();
			return;
		}
		File file = new File(GatewayUI.props.getString("diag.directory",""));
		try (FileOutputStream fout = new FileOutputStream(file,append)) {
			fout.write(textArea.getText().getBytes());
		} catch ( Exception e ) {
			StatusBar.set(1,"Exception while writing the file -- " + e.getMessage());
		}
	}
	
	public void exit() {
		// Deselects On so the View menu matches the monitoring flag that is cleared next.
		mntmOn.setSelected(false);
		SerialInterface.monOn = false;
		// Re-enables GatewayUI's diag menu item and its Device and Tools menus, then flushes the
		// device before the frame is released.
		GatewayUI.mntmDiag.setEnabled(true);
		GatewayUI.mnDevice.setEnabled(true);
		GatewayUI.mnTools.setEnabled(true);
		GatewayUI.device.flush();
		this.dispose();
	}
}
