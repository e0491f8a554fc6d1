/*
 * Holds general site settings as static fields; setToDefault empties the site text and clears all
 * three flags.
 */
package com.velnedex.scadaswitch.ss20;

public class General
{
  public static String siteInfo;

  public static boolean disableRs485;
  public static boolean enableTerm;
  public static boolean enableBus;
   
  public static void setToDefault()
  {
    siteInfo ="";            
    disableRs485 = false;    
    enableTerm = false;       
    enableBus = false;        
  }
}
