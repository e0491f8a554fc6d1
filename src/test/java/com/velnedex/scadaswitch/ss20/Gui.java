/*
 * Test helper that launches the gateway GUI once per run and drives it for the tests. start runs
 * the program's main and waits for its frame. until is the polling loop that start, untilStatus
 * and window all wait in. Settings are written straight into the static config classes, and
 * showSettings pushes them into the config pages on the event thread. Menu items, buttons and
 * windows are found by walking the Swing menu and component trees by text or class.
 */
package com.velnedex.scadaswitch.ss20;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** Starts the program once per test run, as its main method does, and drives its windows. */
final class Gui {

    /**
     * Synchronized, so a second caller waits until the first has seen the window, then finds the
     * frame set and returns without running main again.
     */
    static synchronized void start() throws Exception {
        if (GatewayUI.frame == null) {
            GatewayUI.main(new String[0]);
            until("the main window", () -> GatewayUI.frame != null && GatewayUI.frame.isShowing());
        }
    }

    /** Settings that differ from the defaults on every page. */
    static void editSettings() {
        // Resets every page first, so any field not set below keeps its default and the result is
        // the same whatever an earlier test left behind.
        Config.setToDefault();
        General.siteInfo = "Pump station 7";
        General.enableTerm = true;
        Serial.baudRate[0] = 7;
        Serial.parity[1] = 2;
        Serial.keyDelay[2] = 50;
        Serial.timeout = 2500;
        Address translate = new Address();
        translate.incoming = 5;
        translate.outgoing = 12;
        translate.broadcast = true;
        AddressBlocking.enable[0] = true;
        // Translates address 5 to 12 with broadcast on, the same pair that TagTest's address table
        // round trip uses.
        AddressBlocking.table[0].add(translate);
        WriteProtect.wpenable[1] = true;
        WriteProtect.enableexception[1][0] = true;
        WriteProtect.regtype[1][0] = 1;
        WriteProtect.startreg[1][0] = 100;
        WriteProtect.endreg[1][0] = 199;
        ComMonitor.enable = true;
        ComMonitor.utimeout[0] = 90;
        ComMonitor.unit[0] = 0;
    }

    /** Settings set on the event thread and shown in the config pages, as after a read. */
    static void showSettings(Runnable settings) throws Exception {
        edt(() -> {
            settings.run();
            // Runs in the same event-thread task as the settings change, so the pages are filled
            // from the new values.
            GatewayUI.panelConfig.set();
        });
    }

    static void untilStatus(String text) throws InterruptedException {
        until("\"" + text + "\" on the status bar", () -> text.equals(GatewayUI.statusBar.getText()));
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // A 20 s deadline, polled every 20 ms; a condition that already holds returns at once
        // without sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks without waiting, as a modal dialog that the click opens holds the event thread. */
    static void click(AbstractButton b) {
        // invokeLater returns at once, so the test thread can go on to wait for the dialog.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** A main window menu item by its path, such as "Help", "About". */
    static JMenuItem menu(String... path) {
        return menu(GatewayUI.frame.getJMenuBar(), path);
    }

    static JMenuItem menu(JMenuBar bar, String... path) {
        MenuElement at = bar;
        for (String name : path) {
            // A JMenu's entries sit in its popup menu, while the bar's sub elements are its
            // top-level menus.
            MenuElement[] items = at instanceof JMenu ? ((JMenu) at).getPopupMenu().getSubElements() : at.getSubElements();
            // Cleared on each step, so a name that matches nothing leaves null and the assertion
            // fails; if two entries share a name, the last one wins.
            at = null;
            for (MenuElement item : items)
                if (((JMenuItem) item).getText().equals(name))
                    at = item;
            assertNotNull(at, "menu item " + name);
        }
        return (JMenuItem) at;
    }

    /**
     * Depth first: a child's whole subtree is searched before its next sibling, and the first
     * match in that order is returned, or null when nothing matches.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c)))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    static JButton button(Container root, String text) {
        return find(root, JButton.class, b -> text.equals(b.getText()));
    }

    /** Waits for a window of that class to show. */
    static <T extends Window> T window(Class<T> type) throws InterruptedException {
        AtomicReference<T> found = new AtomicReference<>();
        // Every poll rescans all windows and keeps the last showing match; the result stays set
        // once one has been found.
        until(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing())
                    found.set(type.cast(w));
            return found.get() != null;
        });
        return found.get();
    }
}
