/*
 * Holds one address-table entry: incoming address, action string, outgoing address and broadcast
 * flag. getRow and the Object[] constructor convert to and from a table row in that column order.
 * Entries sort by incoming address.
 */
package com.velnedex.scadaswitch.ss20;

public class Address implements Comparable<Address> {
    
    public int incoming;
    public String action;
    public int outgoing;
    public boolean broadcast;
    
    public Address() {
        this.incoming = 0;
        this.action = "Translate";
        this.outgoing = 0;
        this.broadcast = false;
    }
    
    public Address(Object[] row) {
        this.incoming = (int) row[0];
        this.action = (String) row[1];
        this.outgoing = (int) row[2];
        this.broadcast = (boolean) row[3];
    }
    
    public Object[] getRow() {
        return new Object[] { this.incoming, this.action, this.outgoing, this.broadcast };
    }
    
    @Override
    public int compareTo(Address cmpincoming) {
      return this.incoming - cmpincoming.incoming;
    }
}
