/*
 * Holds static monitoring settings as two-slot arrays, one slot per port, plus shared flags.
 * setToDefault resets them, leaving timeout unchanged, and sets the address and unit to 1 rather
 * than 0.
 */
package com.velnedex.scadaswitch.ss20;

public class ComMonitor {
    
    public static boolean enable; 
    public static int direction[] = new int[2];
    public static int msgtype[] = new int[2];
    public static int monaddress[] = new int[2];
    public static long utimeout[] = new long[2];
    public static int unit[] = new int[2];
    public static long timeout[] = new long[2];
    public static int andor;
    public static int toggle;

    public static void setToDefault()
    { 
        enable = false; 
        for (int i = 0; i < 2; i++) 
        {
            direction[i] = 0;
            msgtype[i] = 0;
            monaddress[i] = 1;
            utimeout[i] = 10;
            unit[i] = 1;
        }
        andor = 2;
        toggle = 0;
    }
}
