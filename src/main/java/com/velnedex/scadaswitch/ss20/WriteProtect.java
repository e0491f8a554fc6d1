/*
 * Holds write-protect state for two ports: an enable flag and six rule slots each, with an in-use
 * flag, register type, start and end register per slot. setToDefault clears the flags and types
 * and sets every register to 1.
 */
package com.velnedex.scadaswitch.ss20;

import java.util.Arrays;

public class WriteProtect {

    public static boolean[] wpenable = new boolean[2];
    public static boolean[][] enableexception = new boolean[2][6];
    public static int[][] regtype = new int[2][6];
    public static int[][] startreg = new int[2][6];
    public static int[][] endreg = new int[2][6];

    public static void setToDefault() {
        for (int i = 0; i < 2; i++) {
            wpenable[i] = false;
            Arrays.fill(enableexception[i], false);
            Arrays.fill(regtype[i], 0);
            Arrays.fill(startreg[i], 1);
            Arrays.fill(endreg[i], 1);
        }
    }
}
