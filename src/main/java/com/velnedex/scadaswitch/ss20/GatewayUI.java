/*
 * Runs the desktop front end for an attached serial device. main loads a build-date file and an
 * auto-saving properties file, then builds this frame on the event thread. The frame's menus move
 * configuration between files, the shared Config state and ConfigPanel, and hand device work to
 * SerialInterface and to worker threads. Widgets and the device handle are static, so the static
 * disconnect() can reset them without an instance. The properties key "directory" holds the
 * absolute path of the last file opened or saved, and Save writes straight back to it.
 */
package com.velnedex.scadaswitch.ss20;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import jssc.SerialPortList;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GatewayUI extends JFrame {

  private static final long serialVersionUID = 7381682448068900660L;
 
	/**
	 * Version triple written to the startup log and passed to the About dialog through
	 * getFullVersion().
	 */
	public static final ApplicationVersion appVersion = new ApplicationVersion(1, 1, 2);

	/**
	 * Set once in main from ss20.version, or to a fixed fallback string if that read fails.
	 */
	protected static String buildDate;

	private static final Logger logger = LogManager.getLogger(GatewayUI.class);

  /**
   * Built in main with auto-save on, so each props.setProperty call is written to ss20.properties
   * without an explicit save.
   */
  public static FileBasedConfigurationBuilder<PropertiesConfiguration> optionsBuilder;
	public static Configurations configs;
	public static Configuration version; //build date
	public static Configuration props; //configurable options

  private JMenuBar menuBar;

	private JMenu mnFile;
	private JMenu mnHelp;
  private JMenuItem mntmContent;
	private JMenuItem mntmSupport;
	private JMenuItem mntmAbout;
	private JMenuItem mntmNew;
	private JMenuItem mntmOpen;
	private JMenuItem mntmSave;
	private JMenuItem mntmSaveAs;
	private JSeparator separator_1;
	private JMenuItem mntmExit;
	public static JMenu mnDevice;
	
  public static ConfigPanel panelConfig;

  public static JTextField statusBar;
  public static JTextField connectStatus;
  public static JTextField connectPort;

	public static Config config;

  public static GatewayUI frame;
  public static JMenuItem mntmDisconnect;
  public static JMenuItem mntmReset;
	public static JMenu mnConnect;
	public static JMenuItem mntmSerial;
	public static JMenu mnConfig;
	public static JMenuItem mntmRead;
	public static JMenuItem mntmWrite;
	public static JMenuItem mntmInit;
	public static JMenuItem mntmDiag;
  public static JMenuItem mntmInfo;

  public static char[] password = null;
  
	private JSeparator separator_2;

	/**
	 * Null while no device is connected; disconnect() tests it to decide whether there is anything
	 * to tear down, and Reset and Init call it directly.
	 */
	public static SerialInterface device; 
	/**
	 * Protocol monitor opened by Data TAP; disconnect() closes it and clears the reference.
	 */
	public static DiagWindow monitor;
	private static InfoDialog infoDialog;
	public static JMenu mnTools;
  private JMenuItem mntmDownload;
  private final JPanel contentPanel = new JPanel();
  
	
	/**
	 * Launch the application.
	 */
  
	public static void main(String[] args) {
	  configs = new Configurations();
	  
    //read build date
    try {
      // Reads the build date from ss20.version in the working directory; any failure is logged and
      // replaced with a fallback, so startup continues.
      version = configs.properties(new File("ss20.version")); //build date
      buildDate = version.getString("build.date");
      logger.info("VelneDex SS20 GUI " + appVersion.getFullVersion() + " -- Build Date " +  buildDate);   //app version number and build date 
    } catch(Exception e) {
      logger.error("Failed to read build.date from .version.\r\n", e);
      buildDate = "2000-01-01 00:00";
    }
    
    //read user defined properties
    try {
      File f = new File("ss20.properties");
      // createNewFile returns false and leaves an existing file untouched, so a first run gets an
      // empty properties file and later runs keep their settings.
      f.createNewFile(); //if it doesn't exist create it empty
      optionsBuilder = configs.propertiesBuilder(f);
      optionsBuilder.setAutoSave(true); //set properties to automatically store changes
      props = optionsBuilder.getConfiguration(); //get configurable options
      logger.trace("Properties Path -- " + optionsBuilder.getFileHandler().getBasePath() + optionsBuilder.getFileHandler().getFileName());
    } catch(Exception e) {
      logger.error("Can't read properties file", e);
      // The rest of the GUI reads and writes props, so if the properties cannot be loaded the
      // application exits instead of opening.
      System.exit(0);
    }
    
    logger.trace(System.getProperty("user.home"));
	  
    try {
      // A look-and-feel failure is only logged; Swing keeps its default and the window is still
      // built.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	  } catch (Throwable e) {
      logger.fatal("Can't create look and feel", e);
	  }
    
    //create main window
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					frame = new GatewayUI();
					frame.setVisible(true);
				} catch (Exception e) {
            logger.fatal("Can't create GUI", e);
				}
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public GatewayUI() {
		this.addWindowListener(new WindowAdapter() {
	    @Override
	    public void windowClosing(WindowEvent event) {
	    	// Closing the window goes through exit(), so an open device connection is closed
	    	// before the JVM stops.
	    	exit();
	    }
	  });

		// Keeps tooltips up until the pointer leaves, since many of them are multi-line HTML.
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);

		this.setIconImage(Toolkit.getDefaultToolkit().getImage(
				this.getClass().getClassLoader().getResource("logo.gif")));
		
		this.setTitle("VelneDex SS20 GUI");
		
		Config.setToDefault();
		
		menuBar = new JMenuBar();
    this.setJMenuBar(menuBar);
    
    ///////////////////
    // BEGIN FILE MENU
    ///////////////////
    
    mnFile = new JMenu("File");
    mnFile.setToolTipText("<html>\r\nManage the transfer of configuration parameters<br>\r\n to and from files.\r\n</html>");
		menuBar.add(mnFile);
		
		mntmNew = new JMenuItem("New");
		mntmNew.setToolTipText("<html>\r\nClear all configuration parameters.\r\n</html>");
		mntmNew.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
	      StatusBar.clear();
				// Resets Config, pushes it into the panel and blanks the remembered path, so the
				// next Save falls through to Save As.
				Config.setToDefault();
				panelConfig.set();
				props.setProperty("directory", "");
			}
		});
		mnFile.add(mntmNew);
		
		mntmOpen = new JMenuItem("Open");
		mntmOpen.setToolTipText("<html>\r\nOpen a file containing configuration parameters.\r\n</html>");
		mntmOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				StatusBar.clear();
				// Snapshot of the current config text, put back if the chosen file cannot be read
				// or loaded.
				String config = Config.get();
				
				// The remembered path seeds both the chooser's starting location and the
				// preselected file.
				JFileChooser fc = new JFileChooser(props.getString("directory", ""));
				fc.setDialogTitle("Open Config File");
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setSelectedFile(new File(props.getString("directory", "")));
				fc.setAcceptAllFileFilterUsed(false);
				// Open offers only .xml and .dat files, while Save As offers only .xml.
				fc.addChoosableFileFilter(new FileNameExtensionFilter("*.xml;*.dat", "xml", "dat"));
				
				int rs = fc.showOpenDialog(frame);
				if (rs == JFileChooser.APPROVE_OPTION) {
					File file = fc.getSelectedFile();
					// The path is stored before the read, so it is remembered even if reading then
					// fails.
					props.setProperty("directory", file.getAbsolutePath());
					// Only a chosen file replaces the config, so a cancelled Open leaves it as it was.
					Config.setToDefault();
					
					try (FileInputStream fin = new FileInputStream(file)) {
						// The whole file is read into one buffer sized by its length cast to int,
						// and new String decodes it with the platform default charset.
						int n = (int) file.length();
						byte[] fileContent = new byte[n];
						fin.read(fileContent);
						Config.set(new String(fileContent));
						// Config.set loads the text, the panel is refreshed from Config, and then
						// Config.validate runs on the loaded values.
						panelConfig.set();
						Config.validate();
					} catch (Exception e) {
						StatusBar.set(1, "Exception while reading the file -- " + e.getMessage());
						logger.trace(e);
						// On any exception, the snapshot taken before the dialog goes back into
						// Config.
						Config.set(config);
					}
				}
			}
		});
		mnFile.add(mntmOpen);
		
		mntmSave = new JMenuItem("Save");
		// Hovering Save or Save As shows in the status bar where the next Save would write;
		// leaving the item clears it.
		mntmSave.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (props.getString("directory", "").length() > 0) {
				  StatusBar.set(0, "Previous config save was to " + props.getString("directory", ""));
				} else {
				  StatusBar.set(0, "Config has not been saved yet");
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
				StatusBar.clear();
			}
		});
		
		mntmSave.setToolTipText("<html>\r\nSave configuration parameters to the file previously<br>\r\nopened or written to.\r\n</html>");
		mntmSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Pulls edits from the panel into Config first, so validation and the written file
				// match what is on screen.
				panelConfig.get();
				if (Config.validate()) {
					// Nothing is written unless the config validates.
					save();
				} else{
				  StatusBar.set(1, "Config would not validate and cannot be written to file");
				}
			}
		});
		mnFile.add(mntmSave);
		
		mntmSaveAs = new JMenuItem("Save As");
		mntmSaveAs.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				if (props.getString("directory", "").length() > 0) {
          StatusBar.set(0, "Previous config save was to " + props.getString("directory", ""));
				} else {
          StatusBar.set(0, "Config has not been saved yet");
				}
			}
			@Override
			public void mouseExited(MouseEvent e) {
			  StatusBar.clear();
			}
		});
		
		mntmSaveAs.setToolTipText("<html>\r\nSave configuration parameters to a file.\r\n</html>");
		mntmSaveAs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
	      panelConfig.get();
				if(Config.validate()) {
					saveAs();
				} else {
	        StatusBar.set(1, "Config would not validate and cannot be written to file"); 
				}
			}
		});
		mnFile.add(mntmSaveAs);
		
		separator_1 = new JSeparator();
		mnFile.add(separator_1);
		
		mntmExit = new JMenuItem("Exit");
		mntmExit.setToolTipText("<html>\r\nExit from the application.  The device connection<br>\r\nwill be closed.\r\n</html>");
		mntmExit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				GatewayUI.this.exit();
			}
		});
		mnFile.add(mntmExit);

    ///////////////////
    // BEGIN DEVICE MENU
    ///////////////////

		mnDevice = new JMenu("Device");
		mnDevice.setToolTipText("<html>\r\nConnect to and interact with an attached device.\r\n</html>");
		menuBar.add(mnDevice);
		    
		mnConnect = new JMenu("Connect");
		mnConnect.setToolTipText("<html>\r\nConnect to an attached device.\r\n</html>");
		mnDevice.add(mnConnect);
		
    mntmSerial = new JMenuItem("USB");
    mntmSerial.setToolTipText("<html>\r\nConnect to an attached device using a USB port.\r\n</html>");
    mntmSerial.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // With no serial ports the connect dialog is not opened at all.
        String[] portNames = SerialPortList.getPortNames();
        if (portNames.length == 0) {
          StatusBar.set(1, "There are no available ports on this computer");
          return;
        }

        SerialConnect dialog = new SerialConnect(portNames);
        // Dialogs are placed 50 pixels right of and 50 pixels below the main frame's top-left
        // corner.
        dialog.setLocation((50 + frame.getLocation().x), (50 + frame.getLocation().y));
        dialog.setVisible(true);
      }
    });
    mnConnect.add(mntmSerial);
	   
    mntmDisconnect = new JMenuItem("Disconnect");
    mntmDisconnect.setToolTipText("<html>\r\nDisconnect the attached device.\r\n</html>");
    mntmDisconnect.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        disconnect();
        StatusBar.clear();
      }
    });
    mnDevice.add(mntmDisconnect);
    
    separator_2 = new JSeparator();
    mnDevice.add(separator_2);

    mntmReset = new JMenuItem("Reset");
    mntmReset.setToolTipText("<html>\r\nReset the attached device.\r\n</html>");
    mntmReset.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Pending input is flushed so the wait matches the reply to this command, not earlier
        // output; the wait result is ignored and the link is dropped whether or not the echo
        // arrives.
        device.flush();
        device.write("reset\r");
        device.wait(">reset", 1000);
        disconnect();
      }
    });
    mnDevice.add(mntmReset);
    
    mnConfig = new JMenu("Config");
    mnConfig.setToolTipText("<html>\r\nConfigure an attached device.\r\n</html>");
    mnDevice.add(mnConfig);
    
    mntmRead = new JMenuItem("Read");
    mntmRead.setToolTipText("<html>\r\nRead configuration parameters from the attached device.\r\n</html>");
    // Reading runs on its own ReadConfig thread so serial traffic does not block the event thread.
    mntmRead.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        (new ReadConfig()).start();
      }
    });
    mnConfig.add(mntmRead);

    mntmWrite = new JMenuItem("Write");
    mntmWrite.setToolTipText("<html>\r\nWrite configuration parameters to the attached device.\r\n</html>");
    // Writing likewise runs on a separate WriteConfig thread.
    mntmWrite.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        (new WriteConfig()).start();
      }
    });
    mnConfig.add(mntmWrite);

    mntmInit = new JMenuItem("Init");
    mntmInit.setToolTipText("<html>\r\nSet configuration parameters in the attached device<br>\r\nto default values.\r\n</html>");
    mntmInit.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
      	StatusBar.clear();
      	// isOk() is checked once setVisible returns, and only a confirmed dialog leads to the
      	// default command.
      	ConfigInitAlert configInit = new ConfigInitAlert();
        configInit.setLocation((50 + frame.getLocation().x), (50 + frame.getLocation().y));
        configInit.setVisible(true);
        
        if(configInit != null && configInit.isOk()) {
          device.flush();
          // Sends the default command, waits for the Y/N prompt, then answers Y; if the prompt
          // times out the handler stops with nothing confirmed.
          device.write("default\r");
          
          if(!device.wait("(Y/N): ", 5000)) {
  				  StatusBar.set(1, "Timed out waiting for device response");
            return;
          }
         
          device.flush();
          device.write("Y\r");
          // After the status message and the pause, ReadConfig reloads the now-default values from
          // the device.
          StatusBar.set(0, "Config has been initialized - Auto Reboot in progress");
          
          try {
            Thread.sleep(1000);  //allow a second for firmware reset
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          
          (new ReadConfig()).start();
        }
      }
    });
    mnConfig.add(mntmInit);
    
    mntmInfo = new JMenuItem("Info");
    mntmInfo.setToolTipText("<html>\r\nDisplay current product firmware version\r\n</html>");
    mntmInfo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        infoDialog = new InfoDialog();
        // The dialog is shown only when its error flag is false after construction.
        if(!infoDialog.error) {
          infoDialog.setLocation((50 + frame.getLocation().x), (50 + frame.getLocation().y));
          infoDialog.setVisible(true);          
        }
      }
    });
    mnDevice.add(mntmInfo);
   
    mntmDiag = new JMenuItem("Data TAP");
    mntmDiag.setToolTipText("<html>\r\nStart the integrated protocol monitor window.\r\n</html>");
    mntmDiag.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        monitor = new DiagWindow();
        monitor.setLocation((50 + frame.getLocation().x), (50 + frame.getLocation().y));
        monitor.setVisible(true);
        // While the monitor is open, this item and the Device and Tools menus are disabled, so no
        // other device command can be started from the menus.
        mntmDiag.setEnabled(false);
        mnDevice.setEnabled(false);
        mnTools.setEnabled(false);
      }
    });
    mnDevice.add(mntmDiag);
    
    //////////////////
    // BEGIN TOOLS MENU
    //////////////////
    
    mnTools = new JMenu("Tools");
    mnTools.setToolTipText("<html>\r\nBootstrap firmware into the attached device.\r\n</html>");
    menuBar.add(mnTools);

    mntmDownload = new JMenuItem("Firmware Load");
    mntmDownload.setToolTipText("<html>\r\nBootstrap load firmware into the attached device.<br>\r\n</html>");
    mntmDownload.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        FirmwareDownload download = new FirmwareDownload();
        download.setLocation((50 + frame.getLocation().x), (50 + frame.getLocation().y));
        download.setVisible(true);
      }
    });
    mnTools.add(mntmDownload);
    
    ///////////////////
    // BEGIN HELP MENU
    ///////////////////

    mnHelp = new JMenu("Help");
    mnHelp.setToolTipText("<html>\r\nOnline user guide and how to get further assistance.\r\n</html>");
    menuBar.add(mnHelp);
    
    mntmContent = new JMenuItem("Contents");
    mntmContent.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				 logger.trace("help");
				 Desktop desktop=Desktop.getDesktop();
			   try {
           // Opens help/start.html, relative to the working directory, in the system browser;
           // failures are only printed.
           desktop.browse(new File("help/start.html").toURI());
         } catch (Exception e) {
          e.printStackTrace();
         }
			}
		});
    
    mntmContent.setToolTipText("<html>\r\nOnline user guide.\r\n</html>");
    mnHelp.add(mntmContent);
    
    mntmSupport = new JMenuItem("Support");
    mntmSupport.setToolTipText("<html>\r\nContact information to get further assistance.\r\n</html>");
    mntmSupport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				 Support dialog = new Support();
          dialog.setLocation((50 + frame.getLocation().x), (50 + frame.getLocation().y));
          dialog.setVisible(true);
			}
		});
    mnHelp.add(mntmSupport);

    mntmAbout = new JMenuItem("About");
    mntmAbout.setToolTipText("<html>\r\nGUI  version number and release date.\r\n</html>");
		mntmAbout.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				try {
					AboutDialog dialog = new AboutDialog(appVersion.getFullVersion(), buildDate);
					dialog.setLocation((50 + frame.getLocation().x), (50 + frame.getLocation().y));
					dialog.setVisible(true);
				} catch(Exception e) {
	        StatusBar.set(1, e.getMessage());
	        logger.trace(e);
				}
			}
		});
		mnHelp.add(mntmAbout);
		
    //////////////////////
    // CREATE THE CONTROLS
    //////////////////////

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(contentPanel, BorderLayout.CENTER);
		// The config panel fills row 0; the status bar and both connection fields share the row 1
		// cell, and only the status bar grows.
		contentPanel.setLayout(new MigLayout());
    
    panelConfig = new ConfigPanel();
    contentPanel.add(panelConfig, "cell 0 0,growx");
    
    statusBar = new JTextField();
    contentPanel.add(statusBar, "cell 0 1,growx");
    statusBar.addMouseListener(new MouseAdapter() {
  		@Override
  		public void mouseClicked(MouseEvent event) {
  		  // Clicking the status bar clears it.
  		  StatusBar.clear();
  		}
  	});
    statusBar.setEditable(false);
    statusBar.setToolTipText("<html>\r\n<b>Status Bar</b><br>  \r\nUsed for errors, warnings, or informative messages.<br>\r\nCleared by clicking the status bar, clicking an entry<br>\r\nin the navigation pane, or by clicking File > New.\r\n</html>");
 
    connectStatus = new JTextField(10);
    contentPanel.add(connectStatus, "cell 0 1");
    connectStatus.setEditable(false);
    connectStatus.setToolTipText("<html>\r\n<b>Connection Status</b><br>\r\nStatus of the connection between the GUI and the attached<br> \r\ndevice.  Either  'connected' or 'not connected'.\r\n</html>");
     
    connectPort = new JTextField(10);
    contentPanel.add(connectPort, "cell 0 1");
    connectPort.setEditable(false);
    connectPort.setToolTipText("<html>\r\n<b>Connection Port Identifier</b><br>\r\nPC's VCP Port number used to connect to the attached device.\r\n</html>");

    // Starts with defaults shown in the panel and with every device-only item disabled, the same
    // state disconnect() restores.
    Config.setToDefault();
    panelConfig.set();
		connectStatus.setText("Not connected");
		connectPort.setText(null);
    mntmDisconnect.setEnabled(false);
    mntmReset.setEnabled(false);
    mntmInfo.setEnabled(false);
    mnConfig.setEnabled(false);
    mntmDiag.setEnabled(false);
  
    pack();
  }

  private void saveAs() {
		// Suggests config.xml when no path has been remembered, otherwise the last file used.
		JFileChooser fc = new JFileChooser(props.getString("directory", ""));
		fc.setDialogTitle("Save Config File");
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (props.getString("directory", "").length() == 0) {
			fc.setSelectedFile(new File("config.xml"));
		} else {
			fc.setSelectedFile(new File(props.getString("directory", "")));
		}
		fc.setAcceptAllFileFilterUsed(false);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("*.xml", "xml"));
		
		int rs = fc.showSaveDialog(frame);
		if (rs == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();
			// The chosen file becomes the remembered path, which later Save calls write to
			// directly.
			props.setProperty("directory", file.getAbsolutePath());
			
			// FileWriter creates or truncates the file and uses the platform default charset;
			// try-with-resources closes the writer.
			try (BufferedWriter fout = new BufferedWriter(new FileWriter(file))) {
				fout.write(Config.get());
        StatusBar.set(0, "Saved to " + file.getAbsolutePath());
			} catch (Exception e) {
        StatusBar.set(1, "Exception while writing the file -- " + e.getMessage());
        logger.trace(e);
			}
		}
  }
  
  private void save() {
    // Without a remembered path there is no target, so the user picks one through saveAs.
    if (props.getString("directory", "").length() == 0) {
      saveAs();
      return;
    }
    
    File file = new File(props.getString("directory", ""));
      
    try (BufferedWriter fout = new BufferedWriter(new FileWriter(file))) {
      fout.write(Config.get());
      StatusBar.set(0, "Saved to " + file.getAbsolutePath());
    } catch (Exception e) {
      StatusBar.set(1, "Exception while writing the file -- " + e.getMessage());
      logger.trace(e);
    }
  }
  
  public static void disconnect() {
  	// Does nothing when no device is connected, so repeated calls, or calls without a connection,
  	// change nothing.
  	if(device != null) {
    	// The monitor and info dialog are closed before the device link, and each reference is
    	// cleared.
    	if(monitor != null) monitor.exit();
    	monitor = null;

      if(infoDialog != null) infoDialog.setVisible(false);
    	infoDialog = null;

    	// Puts the status fields and menu enablement back to the not-connected state set in the
    	// constructor, with Connect enabled again.
    	device.disconnect();
      device = null;
  		connectStatus.setText("Not connected");
  		connectPort.setText(null);
      mntmDisconnect.setEnabled(false);
      mntmReset.setEnabled(false);
      mntmInfo.setEnabled(false);
      mnConfig.setEnabled(false);
      mntmDiag.setEnabled(false);
      mnConnect.setEnabled(true);
  	}
  }
  
  private void exit() {
    disconnect();
    System.exit(0);
  }

   /**
    * Reads the device configuration off the event thread and writes a backup only when
    * ConfigReader.read reports success.
    */
   public class ReadConfig extends Thread
   {
      public void run()
      {
         if(ConfigReader.read()) {
           BackupWriter.write();
         }
      }
   }

   /**
    * Writes the configuration to the device off the event thread and writes a backup only when
    * ConfigWriter.write reports success.
    */
   public class WriteConfig extends Thread
   {
      public void run()
      {
         if(ConfigWriter.write()) {
           BackupWriter.write();
         }
      }
   }
  
}
