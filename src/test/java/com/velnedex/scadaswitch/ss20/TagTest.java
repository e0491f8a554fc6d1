/*
 * Round trips configuration records through Tag. Each record is built with Tag.toBytes or wpRule
 * and reordered by fromDevice into the CRC order the device uses. It is then passed to Tag.parse,
 * which stores its value in the static settings classes that the assertions read. The second test
 * checks that records whose bytes no longer match their CRC are refused.
 */
package com.velnedex.scadaswitch.ss20;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TagTest {

    @Test
    void everyPayloadShapeThatConfigWriterSendsParsesBack() throws Exception {
        // The settings are static and shared between tests, so this starts from known defaults.
        Config.setToDefault();
        assertEquals(Tag.Tag_SiteInfo, Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_SiteInfo, "Pump station 7"))));
        assertEquals("Pump station 7", General.siteInfo);
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_TermEnable, true)));
        assertTrue(General.enableTerm);
        // P2 lands at index 1, and 115200 is stored as index 7 rather than as the raw rate.
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_P2_Baud, 115200L)));
        assertEquals(7, Serial.baudRate[1]);
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_P1_Parity, (byte) 2)));
        assertEquals(2, Serial.parity[0]);
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_P3_Data, 7)));
        assertEquals(0, Serial.dataBits[2]);
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_P3_Timeout, 2500)));
        assertEquals(2500, Serial.timeout);

        // An identity table with two entries changed, one of them negative, so a sign lost in the
        // payload would show.
        int[] table = new int[256];
        for (int i = 0; i < 256; i++)
            table[i] = i;
        table[5] = 12;
        table[7] = -3;
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_AddressX1, table)));
        assertArrayEquals(table, AddressBlocking.addressX1);
        boolean[] broadcast = new boolean[256];
        broadcast[5] = true;
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_AddressX1_Broadcast, broadcast)));
        assertArrayEquals(broadcast, AddressBlocking.broadcastX1);

        WriteProtect.regtype[1][0] = 1;
        WriteProtect.startreg[1][0] = 100;
        WriteProtect.endreg[1][0] = 65535;
        // The rule is built from the values set above before setToDefault clears them, so the
        // assertions can pass only if parse restores them.
        byte[] rule = Tag.wpRule(Tag.Tag_WriteProtect2_Rule, 1, 0);
        WriteProtect.setToDefault();
        Tag.rule[1] = 0;
        Tag.parse(fromDevice(rule));
        assertTrue(WriteProtect.enableexception[1][0]);
        assertEquals(1, WriteProtect.regtype[1][0]);
        assertEquals(100, WriteProtect.startreg[1][0]);
        assertEquals(65535, WriteProtect.endreg[1][0]);

        // 4294967295 is the largest value an unsigned 32-bit field holds.
        Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_ComMonitor1_UTimeout, 4294967295L)));
        assertEquals(4294967295L, ComMonitor.utimeout[0]);

        // the count record ends the read only when it matches the records taken
        ConfigReader.tagCount = 12;
        ConfigReader.endOfFile = false;
        // 11 against 12 records taken: parse returns 0 and endOfFile stays false.
        assertEquals(0, Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_Count, 11))));
        assertFalse(ConfigReader.endOfFile);
        assertEquals(Tag.Tag_Count, Tag.parse(fromDevice(Tag.toBytes(Tag.Tag_Count, 12))));
        assertTrue(ConfigReader.endOfFile);
    }

    @Test
    void onlyARecordWithItsModbusCrcInTheDeviceOrderIsTaken() throws Exception {
        // a Modbus request with its CRC as it goes on the wire, low byte first
        byte[] frame = { 0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD };
        // validate returns 1 for a CRC that matches; changing one data byte makes it 0.
        assertEquals(1, Tag.validate(frame));
        frame[3] = 1;
        assertEquals(0, Tag.validate(frame));

        General.siteInfo = "";
        byte[] record = Tag.toBytes(Tag.Tag_SiteInfo, "Tank");
        // Flips one bit inside the record, so its CRC no longer matches.
        record[2] ^= 1;
        assertEquals(0, Tag.parse(fromDevice(record)));
        // The refused record left the site info untouched.
        assertEquals("", General.siteInfo);
    }

    /** The record as the device sends it: CRC bytes the other way round, one char per byte. */
    static String fromDevice(byte[] record) {
        // Masking keeps each byte as 0 to 255, so bytes above 127 become chars 128 to 255 and are
        // not sign-extended.
        char[] c = new char[record.length];
        for (int i = 0; i < c.length; i++)
            c[i] = (char) (record[i] & 0xFF);
        // Swaps the last two bytes into the device's CRC order; the record must be at least two
        // bytes long.
        c[c.length - 2] = (char) (record[c.length - 1] & 0xFF);
        c[c.length - 1] = (char) (record[c.length - 2] & 0xFF);
        return new String(c);
    }
}
