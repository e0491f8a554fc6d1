package com.velnedex.scadaswitch.ss20;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigWriter {
	private static final Logger logger = LogManager.getLogger(ConfigWriter.class);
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
		logger.trace("sending Tag " + Hex.encodeHexString(tag));
		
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
			
			n += SendTag(Tag.toBytes(Tag.Tag_SiteInfo, General.siteInfo + "\0"));
			n += SendTag(Tag.toBytes(Tag.Tag_Disable485, General.disableRs485));		
			n += SendTag(Tag.toBytes(Tag.Tag_TermEnable, General.enableTerm));
			n += SendTag(Tag.toBytes(Tag.Tag_EnableBus, General.enableBus));		
		
			n += SendTag(Tag.toBytes(Tag.Tag_P1_Baud, brConvert[Serial.baudRate[0]]));		
			n += SendTag(Tag.toBytes(Tag.Tag_P1_Parity, Serial.parity[0]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P1_Data, Serial.dataBits[0]+7));		
			n += SendTag(Tag.toBytes(Tag.Tag_P1_Stop, Serial.stopBits[0]+1));		
			n += SendTag(Tag.toBytes(Tag.Tag_P1_ByteDelay, Serial.byteDelay[0]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P1_RTSEn, Serial.rtsKeying[0]+1));	
			n += SendTag(Tag.toBytes(Tag.Tag_P1_Key, Serial.keyDelay[0]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P1_ByteRem, Serial.byteRemove[0]));		
		
			n += SendTag(Tag.toBytes(Tag.Tag_P2_Baud, brConvert[Serial.baudRate[1]]));		
			n += SendTag(Tag.toBytes(Tag.Tag_P2_Parity, Serial.parity[1]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P2_Data, Serial.dataBits[1]+7));		
			n += SendTag(Tag.toBytes(Tag.Tag_P2_Stop, Serial.stopBits[1]+1));		
			n += SendTag(Tag.toBytes(Tag.Tag_P2_ByteDelay, Serial.byteDelay[1]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P2_RTSEn, Serial.rtsKeying[1]+1));	
			n += SendTag(Tag.toBytes(Tag.Tag_P2_Key, Serial.keyDelay[1]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P2_ByteRem, Serial.byteRemove[1]));		
		
			n += SendTag(Tag.toBytes(Tag.Tag_P3_Baud, brConvert[Serial.baudRate[2]]));		
			n += SendTag(Tag.toBytes(Tag.Tag_P3_Parity, Serial.parity[2]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P3_Data, Serial.dataBits[2]+7));		
			n += SendTag(Tag.toBytes(Tag.Tag_P3_Stop, Serial.stopBits[2]+1));		
			n += SendTag(Tag.toBytes(Tag.Tag_P3_ByteDelay, Serial.byteDelay[2]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P3_RTSEn, Serial.rtsKeying[2]+1));	
			n += SendTag(Tag.toBytes(Tag.Tag_P3_Key, Serial.keyDelay[2]));			
			n += SendTag(Tag.toBytes(Tag.Tag_P3_ByteRem, Serial.byteRemove[2]));		
		
			n += SendTag(Tag.toBytes(Tag.Tag_P1_Verify, Serial.verify[0]));		
			n += SendTag(Tag.toBytes(Tag.Tag_P2_Verify, Serial.verify[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_P3_Timeout, Serial.timeout));
		
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX1_Enable, AddressBlocking.enable[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX1_BlockAll, AddressBlocking.blockAll[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX1, AddressBlocking.getArray(0)));
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX1_Broadcast, AddressBlocking.getBroadcast(0)));
		
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX2_Enable, AddressBlocking.enable[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX2_BlockAll, AddressBlocking.blockAll[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX2, AddressBlocking.getArray(1)));
			n += SendTag(Tag.toBytes(Tag.Tag_AddressX2_Broadcast, AddressBlocking.getBroadcast(1)));
				
			n += SendTag(Tag.toBytes(Tag.Tag_WriteProtect1_Enable, WriteProtect.wpenable[0]));
		
			for(int i=0;i<6;i++) {
				if(WriteProtect.enableexception[0][i]) { 
					n += SendTag(Tag.wpRule(Tag.Tag_WriteProtect1_Rule, 0, i));
				}
			}

			n += SendTag(Tag.toBytes(Tag.Tag_WriteProtect2_Enable, WriteProtect.wpenable[1]));
		
			for(int i=0;i<6;i++) {
				if(WriteProtect.enableexception[1][i]) { 
					n += SendTag(Tag.wpRule(Tag.Tag_WriteProtect2_Rule, 1, i));
				}
			}
		
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor_Enable, ComMonitor.enable));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor_AndOr, ComMonitor.andor));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor_Toggle, ComMonitor.toggle));
			
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor1_Direction, ComMonitor.direction[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor1_MsgType, ComMonitor.msgtype[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor1_Address, ComMonitor.monaddress[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor1_UTimeout, ComMonitor.utimeout[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor1_Unit, ComMonitor.unit[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor1_Timeout, ComMonitor.timeout[0]));
			
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor2_Direction, ComMonitor.direction[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor2_MsgType, ComMonitor.msgtype[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor2_Address, ComMonitor.monaddress[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor2_UTimeout, ComMonitor.utimeout[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor2_Unit, ComMonitor.unit[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_ComMonitor2_Timeout, ComMonitor.timeout[1]));
		
			n += SendTag(Tag.toBytes(Tag.Tag_P1_BSAP_Timeout, Serial.BSAP_Timeout[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_P2_BSAP_Timeout, Serial.BSAP_Timeout[1]));
			n += SendTag(Tag.toBytes(Tag.Tag_P3_BSAP_Timeout, Serial.BSAP_Timeout[2]));

			n += SendTag(Tag.toBytes(Tag.Tag_P1_BSAP_Enable, Serial.BSAP_Enable[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_P2_BSAP_Enable, Serial.BSAP_Enable[1]));
			
			n += SendTag(Tag.toBytes(Tag.Tag_P1_KeepAlive, Serial.keepAlive[0]));
			n += SendTag(Tag.toBytes(Tag.Tag_P2_KeepAlive, Serial.keepAlive[1]));

			// send end tag
			SendTag(Tag.toBytes(Tag.Tag_Count, n));
			if(!failed) StatusBar.clear();
			
			GatewayUI.device.setTimeout(GatewayUI.props.getInt("serial.timeout", 1000));
			return !failed;
		}
		else
			return false;
	}
}
