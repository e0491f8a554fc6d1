/*
 * Tests the settings model behind the config tree. Selecting another page copies the visible panel
 * into the static settings classes and runs Config.validate, whose error message lands on
 * GatewayUI.statusBar. The tests drive the shared Swing frame that Gui.start opens, put values in
 * through showSettings or straight into General, Serial, AddressBlocking, WriteProtect and
 * ComMonitor, and read them back from the same classes. Those settings are static and shared
 * across tests, so each test first resets them, for example with Config.setToDefault.
 */
package com.velnedex.scadaswitch.ss20;

import static com.velnedex.scadaswitch.ss20.Gui.button;
import static com.velnedex.scadaswitch.ss20.Gui.edt;
import static com.velnedex.scadaswitch.ss20.Gui.find;
import static com.velnedex.scadaswitch.ss20.Gui.showSettings;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigTest {

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    @Test
    void changingPageCopiesThePanelsIntoTheSettingsAndValidates() throws Exception {
        showSettings(Config::setToDefault);
        select("General");
        // The site text typed here reaches General.siteInfo only once another page is selected, as
        // the next assertion checks.
        edt(() -> find(find(GatewayUI.frame, GeneralPanel.class, p -> true), JTextField.class, f -> true).setText("Tank farm"));
        select("Serial");
        assertEquals("Tank farm", General.siteInfo);
        // The baud combo is told apart from the other combos by its 8 items. Choosing 115200
        // stores its index, 7, in Serial.baudRate[0], which is checked after the next page change.
        edt(() -> find(find(GatewayUI.frame, SerialPanel.class, p -> true), JComboBox.class, c -> c.getItemCount() == 8)
                .setSelectedItem("115200"));

        // Node names are matched exactly, so this Address Blocking child keeps its trailing space
        // in "COM1 ", while the Write Protection child is plain "COM1".
        select("Address Blocking", "COM1 ");
        // Each port has its own AddressPanel, and only the one for the selected node is showing,
        // which picks COM1's.
        AddressPanel com1 = find(GatewayUI.frame, AddressPanel.class, AddressPanel::isShowing);
        JTable table = find(com1, JTable.class, t -> true);
        edt(() -> {
            button(com1, "Add").doClick();
            table.setValueAt(7, 0, 0);
            table.setValueAt("Blocked", 0, 1);
        });
        // Choosing Blocked rewrites the outgoing column to -3 at once, before any page change.
        assertEquals(-3, table.getValueAt(0, 2));
        // Leaving the page copies the new row into AddressBlocking.table[0]; index 0 is COM1.
        select("Com Watchdog");
        assertEquals(7, Serial.baudRate[0]);
        assertEquals(1, AddressBlocking.table[0].size());
        assertEquals(7, AddressBlocking.table[0].get(0).incoming);
        assertEquals("Blocked", AddressBlocking.table[0].get(0).action);
        assertEquals(-3, AddressBlocking.table[0].get(0).outgoing);

        select("Address Blocking", "COM1 ");
        edt(() -> {
            // Remove acts on the selected row, so row 0 is selected first.
            table.setRowSelectionInterval(0, 0);
            button(com1, "Remove").doClick();
        });
        select("General");
        assertTrue(AddressBlocking.table[0].isEmpty());

        // a Blocked rule read from a file loses its broadcast flag too
        showSettings(() -> {
            // The rule goes out through Config.get and comes back through Config.set, so the page
            // receives it as if read from a file, with broadcast still set. Visiting the page and
            // leaving it clears the flag.
            rule(0, 7, -3).broadcast = true;
            AddressBlocking.table[0].get(0).action = "Blocked";
            String file = Config.get();
            Config.setToDefault();
            Config.set(file);
        });
        select("Address Blocking", "COM1 ");
        select("General");
        assertFalse(AddressBlocking.table[0].get(0).broadcast);

        // an enabled write-protect rule whose end lies below its start stops at the page change
        showSettings(() -> {
            WriteProtect.wpenable[0] = true;
            WriteProtect.enableexception[0][2] = true;
            WriteProtect.startreg[0][2] = 300;
            WriteProtect.endreg[0][2] = 200;
            // The watchdog value set alongside the bad rule is expected to survive the failed page
            // change unchanged.
            ComMonitor.utimeout[1] = 45;
        });
        select("Write Protection", "COM1");
        assertEquals("Write Protection error: End Register must be >= Start Register", GatewayUI.statusBar.getText());
        assertEquals(45, ComMonitor.utimeout[1]);
    }

    @Test
    void validateRules() {
        // Config.validate is called directly here, without a page change, and still reports its
        // error on the status bar.
        Config.setToDefault();
        assertTrue(Config.validate());
        // Exactly 40 characters passes and a 41st fails.
        General.siteInfo = "0123456789012345678901234567890123456789";
        assertTrue(Config.validate());
        General.siteInfo += "!";
        assertInvalid("Site info must not be more than 40 characters");
        General.siteInfo = "";

        // only enabled rules on an enabled port are checked
        WriteProtect.wpenable[1] = true;
        // An end of 8 below a start of 9 is an error only once exception 4 on that enabled port is
        // switched on too.
        WriteProtect.startreg[1][4] = 9;
        WriteProtect.endreg[1][4] = 8;
        assertTrue(Config.validate());
        WriteProtect.enableexception[1][4] = true;
        assertInvalid("Write Protection error: End Register must be >= Start Register");
        WriteProtect.setToDefault();

        // incoming addresses are unique per port, and each table comes out sorted
        rule(0, 9, 3);
        rule(0, 4, 5);
        // The same incoming 9 on port 1 is allowed, because uniqueness holds per port.
        rule(1, 9, 3);
        assertTrue(Config.validate());
        // Validation sorts the table in place: rule 4, added after rule 9, now comes first.
        assertEquals(4, AddressBlocking.table[0].get(0).incoming);
        rule(0, 9, 6);
        assertInvalid("Address Translation error: Incoming address duplicated");
        AddressBlocking.setToDefault();
        // An incoming address of 257 is refused, and the message gives the range as 0 to 256.
        rule(1, 257, 3);
        assertInvalid("Address Translation error: Addresses must be between 0 and 256");
        AddressBlocking.setToDefault();

        // each watchdog unit has its limit, and the timeout is worked out in milliseconds
        ComMonitor.enable = true;
        // Each limit is the largest count whose milliseconds fit in an int (2147483647 at most).
        // For example, 2147483 s gives 2147483000 ms while 2147484 s would give 2147484000 ms, and
        // 24 days give 2073600000 ms while 25 would give 2160000000 ms.
        long[] limit = { 2147483, 35791, 596, 24 };
        long[] millis = { 1000, 60000, 3600000, 86400000 };
        for (int unit = 0; unit < 4; unit++) {
            // Unit 0 to 3 stand for seconds, minutes, hours and days, in the order of the millis
            // table.
            ComMonitor.unit[0] = unit;
            ComMonitor.utimeout[0] = limit[unit];
            assertTrue(Config.validate());
            // ComMonitor.timeout is filled in by validate from utimeout and unit, so it is read
            // only after the call.
            assertEquals(limit[unit] * millis[unit], ComMonitor.timeout[0]);
            ComMonitor.utimeout[0] = limit[unit] + 1;
            assertFalse(Config.validate());
            assertTrue(GatewayUI.statusBar.getText().startsWith("Com Monitor error: Timeout cannot be greater than"));
        }
    }

    @Test
    void addressTablesTurnIntoTheDeviceArraysAndBack() {
        Config.setToDefault();
        rule(0, 5, 12).broadcast = true;
        rule(0, 7, -3).action = "Blocked";
        rule(0, 9, -2).action = "Passed";
        // getArray maps each of the 256 incoming addresses to an outgoing one. An address with no
        // rule maps to itself, and a Blocked or Passed rule keeps its -3 or -2.
        int[] outgoing = AddressBlocking.getArray(0);
        boolean[] broadcast = AddressBlocking.getBroadcast(0);
        int[] expected = new int[256];
        for (int i = 0; i < 256; i++)
            expected[i] = i;
        expected[5] = 12;
        expected[7] = -3;
        expected[9] = -2;
        assertArrayEquals(expected, outgoing);
        assertTrue(broadcast[5]);
        String table = Config.get();
        // Writing the arrays back rebuilds the same table, so the Config.get text matches exactly.
        AddressBlocking.setArray(outgoing, broadcast, 0);
        assertEquals(table, Config.get());

        // with block-all every other address is -1, which makes no row
        AddressBlocking.blockAll[1] = true;
        rule(1, 3, 4);
        // With blockAll on for port 1, address 0, which has no rule, comes out as -1 rather than
        // 0.
        outgoing = AddressBlocking.getArray(1);
        assertEquals(-1, outgoing[0]);
        assertEquals(4, outgoing[3]);
        table = Config.get();
        // This overload takes no broadcast array. The -1 entries make no rows, so the table
        // round-trips.
        AddressBlocking.setArray(outgoing, 1);
        assertEquals(table, Config.get());
    }

    /**
     * Appends a rule to one port's table (0 is COM1) and returns it, so callers can set action or
     * broadcast in the same statement.
     */
    static Address rule(int port, int incoming, int outgoing) {
        Address rule = new Address();
        rule.incoming = incoming;
        rule.outgoing = outgoing;
        AddressBlocking.table[port].add(rule);
        return rule;
    }

    /**
     * Checks both that validation fails and the exact status-bar text it leaves.
     */
    static void assertInvalid(String message) {
        assertFalse(Config.validate());
        assertEquals(message, GatewayUI.statusBar.getText());
    }

    /** Picks a page in the config tree by its path below "Config". */
    static void select(String... path) throws Exception {
        // Walks down from the root, comparing each child's toString with the next name and
        // collecting the nodes into a TreePath, then selects that path on the event thread. The
        // page-change assertions depend on this selection.
        JTree tree = find(GatewayUI.frame, JTree.class, t -> true);
        List<Object> nodes = new ArrayList<>();
        TreeNode node = (TreeNode) tree.getModel().getRoot();
        nodes.add(node);
        for (String name : path) {
            for (int i = 0; i < node.getChildCount(); i++)
                if (node.getChildAt(i).toString().equals(name)) {
                    node = node.getChildAt(i);
                    break;
                }
            nodes.add(node);
        }
        edt(() -> tree.setSelectionPath(new TreePath(nodes.toArray())));
    }
}
