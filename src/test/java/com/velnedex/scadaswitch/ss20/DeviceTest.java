/*
 * Tests the Device and Tools menus against a StandIn. A new StandIn is made for each test and
 * closed after the GUI disconnects. Each test drives the shared frame from Gui.start through
 * click, edt and until, then checks both sides: GatewayUI's status bar, menus and Config, and the
 * lines the StandIn printed, such as "set: stored 64 records" or "get: sent". Switching the
 * StandIn to "tap" stops its answers to the GUI, which the tests use to bring about timeouts and
 * failures. The helpers at the end connect through SerialConnect, write and await configs, and
 * build Intel HEX records.
 */
package com.velnedex.scadaswitch.ss20;

import static com.velnedex.scadaswitch.ss20.Gui.button;
import static com.velnedex.scadaswitch.ss20.Gui.click;
import static com.velnedex.scadaswitch.ss20.Gui.edt;
import static com.velnedex.scadaswitch.ss20.Gui.find;
import static com.velnedex.scadaswitch.ss20.Gui.menu;
import static com.velnedex.scadaswitch.ss20.Gui.until;
import static com.velnedex.scadaswitch.ss20.Gui.showSettings;
import static com.velnedex.scadaswitch.ss20.Gui.untilStatus;
import static com.velnedex.scadaswitch.ss20.Gui.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Device and Tools menu items, each against a newly started stand-in. */
class DeviceTest {
    /**
     * Compared in full with the text field of the Info dialog.
     */
    static final String FIRMWARE = "VelneDex SS20 SCADASwitch firmware 2.1.0";
    /** What the GUI shows after reading the stand-in's factory configuration. */
    static String factory;

    /**
     * Made fresh before each test, so each test checks only its own printed output.
     */
    StandIn device;

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
        Config.setToDefault();
        // The factory text is the defaults with both watchdog timeouts at 600000 ms; reading the
        // StandIn's factory configuration must give exactly this.
        ComMonitor.timeout[0] = ComMonitor.timeout[1] = 600000;
        factory = Config.get();
    }

    @BeforeEach
    void startStandIn() throws Exception {
        device = new StandIn();
    }

    @AfterEach
    void stopStandIn() throws Exception {
        // The GUI lets go of the link first, and only then is the StandIn closed.
        edt(GatewayUI::disconnect);
        device.close();
    }

    @Test
    void connectHandshakesAndReadsTheConfig() throws Exception {
        showSettings(() -> {
            Config.setToDefault();
            // The stale site name shows that connecting with readConfig on replaces the settings.
            General.siteInfo = "stale";
        });
        // a second OK while the first attempt runs changes nothing
        SerialConnect dialog = connectDialog(true);
        edt(() -> {
            button(dialog, "OK").doClick();
            button(dialog, "OK").doClick();
        });
        untilConnected();
        // The status panel names the connected port, and the Config menu becomes usable.
        assertEquals(StandIn.LINK, GatewayUI.connectPort.getText());
        assertTrue(GatewayUI.mnConfig.isEnabled());
        // A connect with readConfig true starts a read by itself, so no Read click is needed.
        awaitRead();
        assertEquals(factory, Config.get());
    }

    @Test
    void cancelStopsAConnectThatGetsNoAnswer() throws Exception {
        // In tap mode the StandIn does not answer the handshake, so the attempt keeps waiting
        // until Cancel.
        device.setSwitch("tap");
        SerialConnect dialog = connectDialog(false);
        click(button(dialog, "OK"));
        untilStatus("Waiting to connect ...");
        click(button(dialog, "Cancel"));
        untilStatus("Connection attempt cancelled");
        // Cancel also sets GatewayUI.device back to null.
        until("the device dropped", () -> GatewayUI.device == null);
        assertEquals("Not connected", GatewayUI.connectStatus.getText());
    }

    @Test
    void readFillsThePagesAndWritesABackup() throws Exception {
        connect(false);
        // The StandIn now holds the edited settings, which Read has to bring back over the
        // defaults set next.
        String written = write();
        showSettings(Config::setToDefault);
        click(GatewayUI.mntmRead);
        awaitRead();
        assertEquals(written, Config.get());
        // The General panel shows the read value, so Read refreshes the pages as well as the
        // settings.
        assertEquals("Pump station 7", find(find(GatewayUI.frame, GeneralPanel.class, p -> true), JTextField.class, f -> true).getText());
        until("the backup", () -> {
            // Backups are named config_ plus 14 digits and .xml. File's natural order compares
            // path names, so max picks the highest number.
            File[] backups = new File("backup").listFiles((dir, name) -> name.matches("config_\\d{14}\\.xml"));
            File newest = Arrays.stream(backups).max(Comparator.naturalOrder()).get();
            // The newest backup has to hold exactly the text that was read.
            return GatewayUITest.read(newest.toPath()).equals(written);
        });
    }

    @Test
    void writeSendsEveryRecordAndTheDeviceKeepsThem() throws Exception {
        connect(false);
        showSettings(() -> {
            Config.setToDefault();
            General.siteInfo = "A site name that is longer than forty characters";
        });
        click(GatewayUI.mntmWrite);
        // A failed validation stops the write before any record is sent, so the StandIn never
        // prints set:.
        untilStatus("Config would not validate and was not written to device");
        assertFalse(device.printed("set:"));

        // with the switch set to TAP during the write, a record goes unacknowledged: nothing more
        // is sent, and the failure stays on the status bar
        startWrite();
        until("the set", () -> device.printed("set: receiving records"));
        // The switch happens once records are flowing, so the acknowledge for a later record never
        // arrives.
        device.setSwitch("tap");
        untilStatus("Timed out waiting for Tag Acknowledge");
        until("the device's timeout", () -> device.printed("set: timed out"));
        // The error is still shown after the StandIn's own timeout, so nothing has cleared it.
        assertEquals("Timed out waiting for Tag Acknowledge", GatewayUI.statusBar.getText());
        device.setSwitch("gui");

        String written = write();
        Config.setToDefault();
        // ConfigReader.read is called directly, without the menu, and returns true on a successful
        // read.
        assertTrue(ConfigReader.read());
        assertEquals(written, Config.get());
    }

    @Test
    void initGivesTheDeviceItsFactoryConfiguration() throws Exception {
        connect(false);
        // Writing edited settings first makes the factory reset visible.
        write();
        click(GatewayUI.mntmInit);
        ConfigInitAlert alert = window(ConfigInitAlert.class);
        edt(() -> button(alert, "OK").doClick());
        // After Init the GUI reads the configuration again, which is now the factory one.
        awaitRead();
        assertTrue(device.printed("default: factory configuration restored"));
        assertEquals(factory, Config.get());
    }

    @Test
    void infoShowsTheFirmwareAndAHintWhenTheDeviceIsSilent() throws Exception {
        connect(false);
        click(GatewayUI.mntmInfo);
        InfoDialog info = window(InfoDialog.class);
        // The dialog's text field holds the version string that the StandIn reports.
        assertEquals(FIRMWARE, find(info, JTextField.class, f -> true).getText());
        edt(() -> button(info, "Close").doClick());

        // With the StandIn silent, Info shows a hint to set GUI mode instead of the dialog.
        device.setSwitch("tap");
        click(GatewayUI.mntmInfo);
        untilStatus("Can't get version from device - make sure hardware is set to GUI mode");
    }

    @Test
    void resetRestartsTheDeviceAndDisconnects() throws Exception {
        connect(false);
        click(GatewayUI.mntmReset);
        assertNotConnected();
        // Reset both restarts the StandIn and leaves the GUI disconnected.
        assertTrue(device.printed("reset"));
    }

    @Test
    void disconnectClosesThePort() throws Exception {
        connect(false);
        click(GatewayUI.mntmDisconnect);
        assertNotConnected();
    }

    @Test
    void dataTapShowsTappedTrafficAndCloseGivesTheMenusBack() throws Exception {
        connect(false);
        click(GatewayUI.mntmDiag);
        DiagWindow tap = window(DiagWindow.class);
        // While the tap window is open, the Device and Tools menus are disabled.
        until("the menus off", () -> !GatewayUI.mnDevice.isEnabled() && !GatewayUI.mnTools.isEnabled());
        device.setSwitch("tap");
        // A line typed on the StandIn has to appear in the tap window's text area exactly as
        // typed.
        device.type("01 03 00 00 00 0A C5 CD");
        JTextArea text = find(tap, JTextArea.class, a -> true);
        until("the tapped line", () -> text.getText().contains("01 03 00 00 00 0A C5 CD"));

        click(menu(tap.getJMenuBar(), "File", "Close"));
        // Closing through the tap window's own File menu enables the menus again, including the
        // tap item.
        until("the menus", () -> !tap.isShowing() && GatewayUI.mnDevice.isEnabled() && GatewayUI.mnTools.isEnabled()
                && GatewayUI.mntmDiag.isEnabled());
    }

    @Test
    void firmwareLoadSendsTheHexFileRecordByRecord() throws Exception {
        Path hex = Paths.get("target/ss20_test.hex");
        StringBuilder lines = new StringBuilder();
        // Three data records of 16 bytes at addresses 0, 16 and 32, plus the end record, give the
        // 4 records and 48 data bytes that the StandIn reports.
        for (int address = 0; address < 48; address += 16)
            lines.append(hexRecord(address, 0x00, 16)).append("\r\n");
        lines.append(hexRecord(0, 0x01, 0)); // a last line without its line end
        Files.write(hex, lines.toString().getBytes());

        click(menu("Tools", "Firmware Load"));
        FirmwareDownload load = window(FirmwareDownload.class);
        JTextField file = find(load, JTextField.class, f -> true);
        // Clearing the field checks the empty-name message, which appears without any wait.
        edt(() -> file.setText(""));
        edt(() -> button(load, "OK").doClick());
        assertEquals("Firmware filename must be provided", GatewayUI.statusBar.getText());

        // a file that is not there stops the load before the device hears of it
        load(load, "target/no_such.hex");
        untilStatus("File Not Found");
        // No upgrade output means the StandIn was never contacted.
        assertFalse(device.printed("upgrade"));

        load(load, hex.toString());
        untilStatus("Firmware loading is complete. You must reconnect.");
        // "0 refused" means every record was acknowledged.
        until("the stand-in's count", () -> device.printed("upgrade: loaded 4 records, 48 data bytes, 0 refused"));

        // a record that the device does not acknowledge ends the load as failed
        Files.write(hex, lines.toString().replaceFirst("..\r\n", "00\r\n").getBytes());
        click(menu("Tools", "Firmware Load"));
        load(window(FirmwareDownload.class), hex.toString());
        untilStatus("DownloadFailed");
    }

    /** OK in the Firmware Load dialog with that file and the stand-in's port, and OK to its alert. */
    @SuppressWarnings("unchecked")
    static void load(FirmwareDownload load, String hex) throws Exception {
        edt(() -> {
            find(load, JTextField.class, f -> true).setText(hex);
            // The StandIn's link is added to the port list before it is selected.
            JComboBox<String> port = find(load, JComboBox.class, c -> true);
            port.addItem(StandIn.LINK);
            port.setSelectedItem(StandIn.LINK);
        });
        click(button(load, "OK"));
        FirmwareAlert alert = window(FirmwareAlert.class);
        edt(() -> button(alert, "OK").doClick());
    }

    /** An Intel HEX record of count data bytes with its checksum. */
    static String hexRecord(int address, int type, int count) {
        // The header holds the count, the 16-bit address and the type in hex. Each data byte is
        // the low byte of its own address, so the record at 16 carries 10 through 1F.
        StringBuilder s = new StringBuilder(String.format(":%02X%04X%02X", count, address, type));
        // The address counts as its two bytes separately.
        int sum = count + (address >> 8) + (address & 0xFF) + type;
        for (int i = 0; i < count; i++) {
            s.append(String.format("%02X", (address + i) & 0xFF));
            sum += (address + i) & 0xFF;
        }
        // -sum & 0xFF is the two's complement of the low byte of the sum. For the end record,
        // hexRecord(0, 0x01, 0), the sum is 1, the checksum is FF, and the record is :00000001FF.
        return s.append(String.format("%02X", -sum & 0xFF)).toString();
    }

    /** Device > Connect > USB with the stand-in's port, through the connect dialog's OK. */
    void connect(boolean readConfig) throws Exception {
        // readConfig decides whether the GUI reads the configuration right after connecting.
        click(button(connectDialog(readConfig), "OK"));
        untilConnected();
    }

    static void untilConnected() throws InterruptedException {
        // Connect is disabled last of the menu items that a connection sets
        until("Connected", () -> "Connected".equals(GatewayUI.connectStatus.getText()) && !GatewayUI.mnConnect.isEnabled());
    }

    static SerialConnect connectDialog(boolean readConfig) throws Exception {
        // The property is set before the dialog is built; connect and connectDialog pass
        // readConfig only through it.
        GatewayUI.props.setProperty("serial.readconfig", readConfig);
        AtomicReference<SerialConnect> dialog = new AtomicReference<>();
        // The dialog is built on the event thread and offered only the StandIn's link. The
        // AtomicReference carries it out of the lambda.
        edt(() -> dialog.set(new SerialConnect(new String[] { StandIn.LINK })));
        return dialog.get();
    }

    /** Device > Config > Write of settings edited on every page, until the device has stored them. */
    String write() throws Exception {
        startWrite();
        // 64 records make up a full write, and the status bar empties once the GUI has finished.
        until("the write", () -> device.printed("set: stored 64 records") && GatewayUI.statusBar.getText().isEmpty());
        return Config.get();
    }

    /** Device > Config > Write of settings edited on every page, its alert answered OK. */
    static void startWrite() throws Exception {
        // Gui.editSettings changes the pages, so the written config differs from the defaults.
        showSettings(Gui::editSettings);
        click(GatewayUI.mntmWrite);
        ConfigWriteAlert alert = window(ConfigWriteAlert.class);
        edt(() -> button(alert, "OK").doClick());
    }

    /** Until the stand-in has sent its configuration and the GUI has taken it. */
    void awaitRead() throws Exception {
        // The StandIn finishing its send is not enough; the GUI's status bar also has to clear.
        until("the read", () -> device.printed("get: sent"));
        until("the pages", () -> GatewayUI.statusBar.getText().isEmpty());
    }

    void assertNotConnected() throws Exception {
        until("Not connected", () -> "Not connected".equals(GatewayUI.connectStatus.getText()));
        // Every item a connection enables is checked, so a menu only partly reset fails the test.
        assertNull(GatewayUI.device);
        assertTrue(GatewayUI.mnConnect.isEnabled());
        assertFalse(GatewayUI.mntmDisconnect.isEnabled() || GatewayUI.mntmReset.isEnabled() || GatewayUI.mntmInfo.isEnabled()
                || GatewayUI.mnConfig.isEnabled() || GatewayUI.mntmDiag.isEnabled());
    }
}
