package com.velnedex.scadaswitch.ss20;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigReader {
	private static final Logger logger = LogManager.getLogger(ConfigReader.class);
	public static int tagCount = 0;
	public static int numTags = -1;
	public static boolean endOfFile = false;
	
	/**
	 * read in config tags from gateway and fill in panels
	 */
	public static boolean read() {
		StatusBar.set(0,"Reading config from device ..."); 
		
		GatewayUI.device.flush();  // clear junk out of the queue from previous activities
		
		// Send Get Command
		GatewayUI.device.write("get\r");
			
		// wait for reply

		if(!GatewayUI.device.wait("recieve",5000)) {
			StatusBar.set(1,"Timed out waiting for device receive request - make sure Hardware is set to GUI mode");
			return false;
		}
		
		GatewayUI.device.flush();
		GatewayUI.device.setTimeout(50);
		
		tagCount = 0;
		endOfFile = false;
		Tag.rule[0] = 0;
		Tag.rule[1] = 0;
		
		// send ACK
		GatewayUI.device.write("\u0006");
		
		// keep the old config to use if we get parse exceptions
		String config = Config.get();
		Config.setToDefault();
		boolean read = true;
			
		try {
		while(!endOfFile){
			GatewayUI.device.wait(5000);			
			int TagID = Tag.parse(GatewayUI.device.read());
			if(TagID == 0) throw new Exception("Tag ID " + TagID);
			
			GatewayUI.device.write("\u0006");
			tagCount++;
		}

		if(AddressBlocking.addressX1 != null) {
			if(AddressBlocking.broadcastX1 == null) AddressBlocking.setArray(AddressBlocking.addressX1,0);
			else AddressBlocking.setArray(AddressBlocking.addressX1, AddressBlocking.broadcastX1,0);
		}

		if(AddressBlocking.addressX2 != null) {
			if(AddressBlocking.broadcastX2 == null) AddressBlocking.setArray(AddressBlocking.addressX2,1);
			else AddressBlocking.setArray(AddressBlocking.addressX2, AddressBlocking.broadcastX2,1);
		}
		
		StatusBar.clear();
		GatewayUI.panelConfig.set();
		Config.validate();	
		} catch (Exception e) {
			StatusBar.set(1,"Exception while reading from SS20 -- " + e.getMessage());
			logger.trace("Parse exception",e);
			Config.set(config);
			read = false;
		}
		GatewayUI.device.setTimeout(GatewayUI.props.getInt("serial.timeout", 1000));
		return read;
	}
}
