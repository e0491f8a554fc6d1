package com.velnedex.scadaswitch.ss20;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CRC-16/MODBUS over the config records: start value 0xFFFF, reflected polynomial 0xA001.
 */
public class CRC16 {
	private static final Logger logger = LogManager.getLogger(CRC16.class);

	private int crc = 0xFFFF;

	public void reset() {
		crc = 0xFFFF;
	}

	public void update(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			crc ^= b[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 1) != 0)
					crc = (crc >>> 1) ^ 0xA001;
				else
					crc >>>= 1;
			}
		}
	}

	/**
	 * High byte first. The device sends a record's CRC low byte first, the Modbus order, which is
	 * why Tag.validate reads the two bytes reversed.
	 */
	public byte[] getCrcBytes() {
		return new byte[] { (byte) (crc >> 8), (byte) crc };
	}
}
