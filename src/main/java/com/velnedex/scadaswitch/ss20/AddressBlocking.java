/*
 * Keeps the address blocking and translation settings for two ports (index 0 and 1) as shared
 * static state: an enable flag, a block-all flag and a list of Address entries per port.
 * setToDefault must run first, because it creates the lists. getArray and getBroadcast flatten a
 * port's list into 256-slot arrays indexed by incoming address, and setArray rebuilds the list
 * from such arrays.
 */
package com.velnedex.scadaswitch.ss20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class AddressBlocking {
    
    public static boolean[] enable = new boolean[2];
    public static boolean[] blockAll = new boolean[2];
    public static ArrayList<Address>[] table;

    public static int[] addressX1 = null;
    public static int[] addressX2 = null;
    public static boolean[] broadcastX1 = null;
    public static boolean[] broadcastX2 = null;

    /**
     * Expects each port's list to start empty, as setToDefault leaves it, so add(i, ...) appends
     * entries for incoming 0 to 255 in order.
     */
    public static void fillWorstCase() {
        // Fill the table with worst case scenario entries
        for(int port=0; port<2; ++port) {
            for(int i=0; i<256; i++) {
                table[port].add(i, new Address());
                table[port].get(i).incoming = i;
                table[port].get(i).action = "Translate";
                table[port].get(i).outgoing = 256;
                table[port].get(i).broadcast = true;
            }
        }
    }

    public static void setToDefault() {
        Arrays.fill(enable, false);
        Arrays.fill(blockAll, false);
        table = new ArrayList[2];
        table[0] = new ArrayList<>();
        table[1] = new ArrayList<>();
    }
    
    public static void sort(int port) { 
        Collections.sort(table[port]);
    }
    
    /**
     * Starts each slot at its own index, or at -1 when block-all is set, then writes each entry's
     * outgoing value into the slot of its incoming address, so a later duplicate wins. Example:
     * with block-all off and one entry 5 to 9, result[5] is 9 and every other slot holds its own
     * index.
     */
    public static int[] getArray(int port) {
        int[] result = new int[256];
        if(blockAll[port])
            for(int i=0; i<256; i++) 
                result[i] = -1; 
        else 
            for(int i=0; i<256; i++) 
                result[i] = i; 

        for(Address adr : table[port])
            result[adr.incoming] = adr.outgoing;
        return result;
    }

    public static boolean[] getBroadcast(int port) {
        boolean[] result = new boolean[256];
        Arrays.fill(result, false);
        for(Address adr : table[port])
            result[adr.incoming] = adr.broadcast;
        return result;
    }

    /**
     * Slots that hold their own index or -1 match getArray's defaults and add no entry. -2 becomes
     * Passed, -3 becomes Blocked, and any other value becomes Translate. Broadcast keeps the
     * Address default of false.
     */
    public static void setArray(int[] outgoing, int port) {
        table[port] = new ArrayList<>();
        for(int i=0; i<256; i++)  {
            if(outgoing[i] != i  && outgoing[i] != -1) {
                Address adr = new Address();
                if (outgoing[i] == -2) { 
                    adr.incoming = i;
                    adr.action = "Passed";
                } else if (outgoing[i] == -3) {
                    adr.incoming = i;
                    adr.action = "Blocked";
                } else {
                    adr.incoming = i;
                    adr.action = "Translate";
                }
                adr.outgoing = outgoing[i];
                table[port].add(adr);
            }
        }
    }

    /**
     * Uses the same decoding as the overload above and also copies each kept slot's broadcast
     * flag.
     */
    public static void setArray(int[] outgoing, boolean[] broadcast, int port) {
        table[port] = new ArrayList<>();
        for(int i=0; i<256; i++)  {
            if(outgoing[i] != i  && outgoing[i] != -1) {
                Address adr = new Address();
                if (outgoing[i] == -2) { 
                    adr.incoming = i;
                    adr.action = "Passed";
                } else if (outgoing[i] == -3) {
                    adr.incoming = i;
                    adr.action = "Blocked";
                } else {
                    adr.incoming = i;
                    adr.action = "Translate";
                }
                adr.broadcast = broadcast[i];
                adr.outgoing = outgoing[i];
                table[port].add(adr);
            } 
        }
    }
}
