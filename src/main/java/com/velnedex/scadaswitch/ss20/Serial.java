/*
 * Holds the serial settings as static arrays shared by the whole program, and setToDefault resets
 * every entry. Most arrays have three entries; verify, BSAP_Enable and keepAlive have two.
 */
package com.velnedex.scadaswitch.ss20;

import java.util.Arrays;

public class Serial {
    public static int[] baudRate = new int[3];
    public static byte[] parity = new byte[3];
    public static byte[] dataBits = new byte[3];
    public static byte[] stopBits = new byte[3];
    public static byte[] rtsKeying = new byte[3];
    public static int[] keyDelay = new int[3];
    public static int[] byteDelay = new int[3];
    public static boolean[] byteRemove = new boolean[3];
    public static boolean[] verify = new boolean[2];
    public static int[] BSAP_Timeout = new int[3];
    public static boolean[] BSAP_Enable = new boolean[2];
    public static boolean[] keepAlive = new boolean[2];
    public static int timeout;

    /**
     * Fills each slot of every array with the same value and sets the single timeout to 1000, so
     * every indexed entry starts out identical.
     */
    public static void setToDefault() {
        Arrays.fill(baudRate, 3);
        Arrays.fill(parity, (byte) 0);
        Arrays.fill(dataBits, (byte) 1);
        Arrays.fill(stopBits, (byte) 0);
        Arrays.fill(rtsKeying, (byte) 0);
        Arrays.fill(keyDelay, 10);
        Arrays.fill(byteDelay, 0);
        Arrays.fill(byteRemove, false);
        Arrays.fill(verify, false);
        Arrays.fill(BSAP_Timeout, 500);
        Arrays.fill(BSAP_Enable, false);
        Arrays.fill(keepAlive, false);
        timeout = 1000;
    }
}
