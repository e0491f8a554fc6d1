package com.velnedex.scadaswitch.ss20;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigWriter {
	private static final Logger logger = LogManager.getLogger(ConfigWriter.class);
	private static String tmp;
	static long crc;
	/** Set once a tag goes unacknowledged, which ends the write. */
	private static boolean failed;
	private static long[] brConvert = {1200L, 2400L, 4800L, 9600L, 19200L, 38400L, 57600L, 115200L};
		
	/**
	 * Transmit tag byte array to device and wait for its acknowledge. After a tag went
	 * unacknowledged, nothing more is sent.
	 * @param tag byte array containing complete tag
	 * @return 1 when the tag was acknowledged, else 0
	 */
	public static int SendTag(byte[] tag) {
		if(failed) return 0;
		tmp = Hex.encodeHexString(tag);
		logger.trace("sending Tag " + tmp);
		
		GatewayUI.device.outBuf(tag,tag.length);
		
		if(!GatewayUI.device.wait("\u0006",5000)) {
			StatusBar.set(1,"Timed out waiting for Tag Acknowledge");
			failed = true;
			return 0;
		}

		return 1;
	}
	
	
	/**
	 * assembles all tags from panels and writes them to device
	 */
	public static boolean write() {
		int n = 0;
	
		StatusBar.clear();
		GatewayUI.panelConfig.get();	
		
		if(!Config.validate()) {
			StatusBar.set(1,"Config would not validate and was not written to device");
			return false;
		}
		
		// dump user alert, get user input, then proceed or not
		ConfigWriteAlert configWrite = new ConfigWriteAlert();
		configWrite.setLocation(50 + GatewayUI.frame.getLocation().x, 50 + GatewayUI.frame.getLocation().y);
		configWrite.setVisible(true);
		
		if((configWrite != null) && configWrite.isOk()) {
			StatusBar.set(0,"Writing config to device ...");
		
			// Flush serial queue
			GatewayUI.device.flush();
			GatewayUI.device.setTimeout(50);
		
			GatewayUI.device.write("set\r");
		
			// wait for device response
			
			if(!GatewayUI.device.wait("transmit",5000)) {
				StatusBar.set(1,"Timed out waiting for device transmit request - make sure Hardware is set to GUI mode");
				GatewayUI.device.setTimeout(GatewayUI.props.getInt("serial.timeout", 1000));
				return false;
			}
			failed = false;
			
			n += SendTag(Tag.toBytes(1,  General.siteInfo + "\0"));
			n += SendTag(Tag.toBytes(2,  General.disableRs485));		
			n += SendTag(Tag.toBytes(3,  General.enableTerm));
			n += SendTag(Tag.toBytes(4,  General.enableBus));		
		
			n += SendTag(Tag.toBytes(5,  brConvert[Serial.baudRate[0]]));		
			n += SendTag(Tag.toBytes(6,  Serial.parity[0]));			
			n += SendTag(Tag.toBytes(7,  Serial.dataBits[0]+7));		
			n += SendTag(Tag.toBytes(8,  Serial.stopBits[0]+1));		
			n += SendTag(Tag.toBytes(9,  Serial.byteDelay[0]));			
			n += SendTag(Tag.toBytes(10, Serial.rtsKeying[0]+1));	
			n += SendTag(Tag.toBytes(11, Serial.keyDelay[0]));			
			n += SendTag(Tag.toBytes(12, Serial.byteRemove[0]));		
		
			n += SendTag(Tag.toBytes(13, brConvert[Serial.baudRate[1]]));		
			n += SendTag(Tag.toBytes(14, Serial.parity[1]));			
			n += SendTag(Tag.toBytes(15, Serial.dataBits[1]+7));		
			n += SendTag(Tag.toBytes(16, Serial.stopBits[1]+1));		
			n += SendTag(Tag.toBytes(17, Serial.byteDelay[1]));			
			n += SendTag(Tag.toBytes(18, Serial.rtsKeying[1]+1));	
			n += SendTag(Tag.toBytes(19, Serial.keyDelay[1]));			
			n += SendTag(Tag.toBytes(20, Serial.byteRemove[1]));		
		
			n += SendTag(Tag.toBytes(21, brConvert[Serial.baudRate[2]]));		
			n += SendTag(Tag.toBytes(22, Serial.parity[2]));			
			n += SendTag(Tag.toBytes(23, Serial.dataBits[2]+7));		
			n += SendTag(Tag.toBytes(24, Serial.stopBits[2]+1));		
			n += SendTag(Tag.toBytes(25, Serial.byteDelay[2]));			
			n += SendTag(Tag.toBytes(26, Serial.rtsKeying[2]+1));	
			n += SendTag(Tag.toBytes(27, Serial.keyDelay[2]));			
			n += SendTag(Tag.toBytes(28, Serial.byteRemove[2]));		
		
			n += SendTag(Tag.toBytes(29, Serial.verify[0]));		
			n += SendTag(Tag.toBytes(30, Serial.verify[1]));
			n += SendTag(Tag.toBytes(31, Serial.timeout));
		
			n += SendTag(Tag.toBytes(32, AddressBlocking.enable[0]));
			n += SendTag(Tag.toBytes(33, AddressBlocking.blockAll[0]));
			n += SendTag(Tag.toBytes(34, AddressBlocking.getArray(0)));
			n += SendTag(Tag.toBytes(35, AddressBlocking.getBroadcast(0)));
		
			n += SendTag(Tag.toBytes(36, AddressBlocking.enable[1]));
			n += SendTag(Tag.toBytes(37, AddressBlocking.blockAll[1]));
			n += SendTag(Tag.toBytes(38, AddressBlocking.getArray(1)));
			n += SendTag(Tag.toBytes(39, AddressBlocking.getBroadcast(1)));
				
			n += SendTag(Tag.toBytes(40, WriteProtect.wpenable[0]));
		
			for(int i=0;i<6;i++) {
				if(WriteProtect.enableexception[0][i]) { 
					n += SendTag(Tag.wpRule(41, 0, i));
				}
			}

			n += SendTag(Tag.toBytes(42, WriteProtect.wpenable[1]));
		
			for(int i=0;i<6;i++) {
				if(WriteProtect.enableexception[1][i]) { 
					n += SendTag(Tag.wpRule(43, 1, i));
				}
			}
		
			n += SendTag(Tag.toBytes(44, ComMonitor.enable));
			n += SendTag(Tag.toBytes(45, ComMonitor.andor));
			n += SendTag(Tag.toBytes(46, ComMonitor.toggle));
			
			n += SendTag(Tag.toBytes(47, ComMonitor.direction[0]));
			n += SendTag(Tag.toBytes(48, ComMonitor.msgtype[0]));
			n += SendTag(Tag.toBytes(49, ComMonitor.monaddress[0]));
			n += SendTag(Tag.toBytes(50, ComMonitor.utimeout[0]));
			n += SendTag(Tag.toBytes(51, ComMonitor.unit[0]));
			n += SendTag(Tag.toBytes(52, ComMonitor.timeout[0]));
			
			n += SendTag(Tag.toBytes(53, ComMonitor.direction[1]));
			n += SendTag(Tag.toBytes(54, ComMonitor.msgtype[1]));
			n += SendTag(Tag.toBytes(55, ComMonitor.monaddress[1]));
			n += SendTag(Tag.toBytes(56, ComMonitor.utimeout[1]));
			n += SendTag(Tag.toBytes(57, ComMonitor.unit[1]));
			n += SendTag(Tag.toBytes(58, ComMonitor.timeout[1]));
		
			n += SendTag(Tag.toBytes(59, Serial.BSAP_Timeout[0]));
			n += SendTag(Tag.toBytes(60, Serial.BSAP_Timeout[1]));
			n += SendTag(Tag.toBytes(61, Serial.BSAP_Timeout[2]));

			n += SendTag(Tag.toBytes(62, Serial.BSAP_Enable[0]));
			n += SendTag(Tag.toBytes(63, Serial.BSAP_Enable[1]));
			
			n += SendTag(Tag.toBytes(64, Serial.keepAlive[0]));
			n += SendTag(Tag.toBytes(65, Serial.keepAlive[1]));

			// send end tag
			SendTag(Tag.toBytes(255, n));
			if(!failed) StatusBar.clear();
			
			GatewayUI.device.setTimeout(GatewayUI.props.getInt("serial.timeout", 1000));
			return !failed;
		}
		else
			return false;
	}
}
