/*
 * Tests the main window apart from the device. It covers the menus and config tree at start, File
 * > New, Open, Save and Save As against files under target, the Help items, and the splash link.
 * Browser opens go to a script that only records what it is asked to open, and File > Exit and the
 * window close run in a separate JVM. File choosers and dialogs are found by polling the open
 * windows. The remembered file path lives in GatewayUI.props under "directory".
 */
package com.velnedex.scadaswitch.ss20;

import static com.velnedex.scadaswitch.ss20.Gui.click;
import static com.velnedex.scadaswitch.ss20.Gui.edt;
import static com.velnedex.scadaswitch.ss20.Gui.find;
import static com.velnedex.scadaswitch.ss20.Gui.menu;
import static com.velnedex.scadaswitch.ss20.Gui.until;
import static com.velnedex.scadaswitch.ss20.Gui.showSettings;
import static com.velnedex.scadaswitch.ss20.Gui.untilStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GatewayUITest {

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    @Test
    void startOpensTheMainWindowNotConnected() throws Exception {
        // Menu titles are compared in order, not just as a set.
        JMenuBar bar = GatewayUI.frame.getJMenuBar();
        String[] menus = new String[bar.getMenuCount()];
        for (int i = 0; i < menus.length; i++)
            menus[i] = bar.getMenu(i).getText();
        assertEquals(Arrays.asList("File", "Device", "Tools", "Help"), Arrays.asList(menus));
        // These Help items are only looked up, not clicked.
        menu("Help", "Contents");
        menu("Help", "Support");
        menu("Help", "About");

        TreeNode root = (TreeNode) find(GatewayUI.frame, JTree.class, t -> true).getModel().getRoot();
        String[] pages = new String[root.getChildCount()];
        for (int i = 0; i < pages.length; i++)
            pages[i] = root.getChildAt(i).toString();
        assertEquals("Config", root.toString());
        assertEquals(Arrays.asList("General", "Serial", "Address Blocking", "Write Protection", "Com Watchdog"), Arrays.asList(pages));

        assertEquals("Not connected", GatewayUI.connectStatus.getText());
        assertFalse(GatewayUI.mnConfig.isEnabled());
        // GatewayUI.buildDate has to match build.date in ss20.version.
        assertEquals(buildDate(), GatewayUI.buildDate);
    }

    @Test
    void newGoesBackToDefaultsAndForgetsTheFile() throws Exception {
        showSettings(Gui::editSettings);
        // A remembered file path makes it visible that New forgets it.
        GatewayUI.props.setProperty("directory", new File("target/remembered.xml").getAbsolutePath());
        click(menu("File", "New"));
        until("New", () -> GatewayUI.props.getString("directory").isEmpty());
        String afterNew = Config.get();
        // Comparing with a fresh default shows that New restored every setting.
        Config.setToDefault();
        assertEquals(Config.get(), afterNew);
    }

    @Test
    void saveAsWritesTheConfigAndOpenReadsItBack() throws Exception {
        File file = new File("target/saved-config.xml");
        // Deleting the file first lets file.length() > 0 mean the save happened.
        file.delete();
        showSettings(Gui::editSettings);
        click(menu("File", "Save As"));
        approve(file);
        until("the saved file", () -> file.length() > 0);
        String saved = Config.get();
        // The file holds exactly the Config.get text, and its absolute path becomes the remembered
        // one.
        assertEquals(saved, new String(Files.readAllBytes(file.toPath())));
        assertEquals(file.getAbsolutePath(), GatewayUI.props.getString("directory"));

        showSettings(Config::setToDefault);
        click(menu("File", "Open"));
        approve(file);
        until("the opened config", () -> Config.get().equals(saved));
        // a cancelled Open keeps the config
        click(menu("File", "Open"));
        // null cancels the chooser, and the config must stay as it was.
        approve(null);
        assertEquals(saved, Config.get());

        // a config that does not validate is not saved, and one read from a file shows its error
        showSettings(() -> {
            General.siteInfo = "A site name that is longer than forty characters";
        });
        click(menu("File", "Save"));
        untilStatus("Config would not validate and cannot be written to file");
        // The error turns the status bar background to 0xFFCCCC, and the file on disk is left as
        // it was.
        assertEquals(new Color(0xFFCCCC), GatewayUI.statusBar.getBackground());
        assertEquals(saved, new String(Files.readAllBytes(file.toPath())));

        // The file is changed outside the GUI, so Open meets a config that fails validation.
        Files.write(file.toPath(), saved.replace("Pump station 7", "A site name that is longer than forty characters").getBytes());
        click(menu("File", "Open"));
        approve(file);
        untilStatus("Site info must not be more than 40 characters");

        // characters that XML reserves, and text outside ASCII, come back as they were saved
        String site = "R&D <north> caf\u00e9";
        showSettings(() -> General.siteInfo = site);
        click(menu("File", "Save As"));
        approve(file);
        until("the saved site info", () -> read(file.toPath()).contains("caf\u00e9"));
        showSettings(Config::setToDefault);
        click(menu("File", "Open"));
        approve(file);
        until("the opened site info", () -> General.siteInfo.equals(site));
    }

    @Test
    void supportAndAboutOpen() throws Exception {
        click(menu("Help", "Support"));
        // The Support window is found among the open windows and closed on the event thread.
        edt(Gui.window(Support.class)::dispose);

        click(menu("Help", "About"));
        AboutDialog about = Gui.window(AboutDialog.class);
        String buildDate = buildDate();
        // The About dialog shows 1.1.2 in one label and the build date in another.
        assertNotNull(find(about, JLabel.class, l -> l.getText().equals("1.1.2")));
        assertNotNull(find(about, JLabel.class, l -> l.getText().equals(buildDate)));
        edt(about::dispose);
    }

    @Test
    void helpContentsOpensTheGuideInTheBrowser() throws Exception {
        Path opened = recordingBrowser();
        click(menu("Help", "Contents"));
        // Help > Contents hands the guide's absolute path to the browser.
        until("the browser", () -> read(opened).contains(new File("help/start.html").getAbsolutePath()));
    }

    @Test
    void splashLinkOpensTheBrowserAndClickingTheStatusBarClearsIt() throws Exception {
        Path opened = recordingBrowser();
        JTextPane splash = find(GatewayUI.frame, JTextPane.class, p -> p.getText().contains("Home Page"));
        edt(() -> {
            try {
                String text = splash.getDocument().getText(0, splash.getDocument().getLength());
                // The click point comes from the document: modelToView turns the offset of "Home
                // Page" into a rectangle, and the click lands 2 pixels in from its left edge,
                // halfway down.
                Rectangle link = splash.modelToView(text.indexOf("Home Page"));
                splash.dispatchEvent(new MouseEvent(splash, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        InputEvent.BUTTON1_DOWN_MASK, link.x + 2, link.y + link.height / 2, 1, false, MouseEvent.BUTTON1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        until("the browser", () -> read(opened).contains("https://www.vendor.example/products/mux/"));

        // A message set directly is cleared by a plain click on the status bar.
        StatusBar.set(1, "Something went wrong");
        edt(() -> GatewayUI.statusBar.dispatchEvent(new MouseEvent(GatewayUI.statusBar, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
        assertEquals("", GatewayUI.statusBar.getText());
    }

    /**
     * File > Exit and the window's close button both end the program, run in a process of its own;
     * its log holds the startup line.
     */
    @Test
    void exitAndWindowCloseEndTheProgram() throws Exception {
        for (String way : new String[] { "exit", "close" }) {
            String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            File log = new File("target/exit-" + way + ".log");
            // The child runs on this JVM's classpath and writes its combined output to a log under
            // target.
            Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    ExitProbe.class.getName(), way).redirectErrorStream(true).redirectOutput(log).start();
            // The wait is at most 60 s, so a program that hangs fails here.
            assertEquals(true, program.waitFor(60, TimeUnit.SECONDS), way);
            assertEquals(0, program.exitValue(), way);
            assertTrue(read(log.toPath()).contains("VelneDex SS20 GUI 1.1.2 -- Build Date " + buildDate()));
        }
    }

    static class ExitProbe {
        public static void main(String[] args) throws Exception {
            Gui.start();
            if (args[0].equals("exit"))
                click(menu("File", "Exit"));
            else
                edt(() -> GatewayUI.frame.dispatchEvent(new WindowEvent(GatewayUI.frame, WindowEvent.WINDOW_CLOSING)));
            // If the program never exits by itself, the probe exits with 3 after 20 s, which fails
            // the exit-value check.
            Thread.sleep(20000);
            System.exit(3);
        }
    }

    /** Picks the file in the file chooser that the menu item opened; null cancels the chooser. */
    static void approve(File file) throws Exception {
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        until("the file chooser", () -> {
            // Each showing window is searched until one holds a JFileChooser, and the first one
            // found is kept.
            for (Window w : Window.getWindows())
                if (w.isShowing() && chooser.get() == null)
                    chooser.set(find(w, JFileChooser.class, c -> true));
            return chooser.get() != null;
        });
        edt(() -> {
            if (file == null) {
                chooser.get().cancelSelection();
                return;
            }
            // The absolute file is set before approving, so the GUI receives a full path.
            chooser.get().setSelectedFile(file.getAbsoluteFile());
            chooser.get().approveSelection();
        });
    }

    static String buildDate() throws Exception {
        Properties version = new Properties();
        // ss20.version is read from the working directory as a properties file.
        try (FileReader in = new FileReader("ss20.version")) {
            version.load(in);
        }
        return version.getProperty("build.date");
    }

    /**
     * A browser that only notes what it is asked to open, made the default one in the XDG folders
     * that the pom gives the tests.
     */
    static Path recordingBrowser() throws Exception {
        Path data = Paths.get(System.getenv("XDG_DATA_HOME"));
        Path config = Paths.get(System.getenv("XDG_CONFIG_HOME"));
        // The record file and the script sit beside the XDG data folder, not inside it.
        Path opened = data.resolveSibling("opened.txt");
        Path browser = data.resolveSibling("browser.sh");
        Files.createDirectories(data.resolve("applications"));
        Files.createDirectories(config);
        // The script appends its first argument, the URL or path it was given, to the record file.
        Files.write(browser, ("#!/bin/sh\necho \"$1\" >> " + opened + "\n").getBytes());
        browser.toFile().setExecutable(true);
        Files.write(data.resolve("applications/recording-browser.desktop"), ("[Desktop Entry]\nType=Application\n"
                + "Name=Recording browser\nExec=" + browser + " %u\nMimeType=text/html;x-scheme-handler/https;\n").getBytes());
        // mimeapps.list makes the desktop entry the default for HTML files and https links.
        Files.write(config.resolve("mimeapps.list"), ("[Default Applications]\ntext/html=recording-browser.desktop\n"
                + "x-scheme-handler/https=recording-browser.desktop\n").getBytes());
        // The old record file is deleted, so only this test's opens are seen.
        Files.deleteIfExists(opened);
        return opened;
    }

    /**
     * Any read failure gives an empty string, so a file not yet written just fails the polling
     * check.
     */
    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file));
        } catch (Exception e) {
            return "";
        }
    }
}
