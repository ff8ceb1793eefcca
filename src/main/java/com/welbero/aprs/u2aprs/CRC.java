package com.welbero.aprs.u2aprs;

/**
 * AX.25 frame check sequence: CRC-16-CCITT computed bit-reversed (polynomial 0x8408) from 0xFFFF,
 * complemented, and sent low byte first after the frame.
 */
public class CRC {

	/**
	 * True when buf[len-2] and buf[len-1] hold the FCS of buf[0..len-2). Each char holds one byte.
	 */
	public boolean check_crc_ccitt(char[] buf, int len) {
		int crc = 0xffff;
		for (int i = 0; i < len - 2; i++) {
			crc ^= buf[i] & 0xff;
			for (int b = 0; b < 8; b++) {
				if ((crc & 1) != 0) {
					crc = (crc >> 1) ^ 0x8408;
				} else {
					crc >>= 1;
				}
			}
		}
		crc ^= 0xffff;
		return (buf[len - 2] & 0xff) == (crc & 0xff) && (buf[len - 1] & 0xff) == (crc >> 8);
	}
}
