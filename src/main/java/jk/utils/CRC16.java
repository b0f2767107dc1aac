package jk.utils;

public class CRC16 {
	/**
	 * Writes the Modbus CRC-16 of all bytes but the last two into those two, low byte first.
	 */
	public static void pad_modbus_crc16(byte[] buf) {
		int crc = 0xFFFF;
		// buf needs at least two bytes. The last two are overwritten and are not part of the sum.
		for (int i = 0; i < buf.length - 2; i++) {
			crc ^= buf[i] & 0xFF;
			for (int b = 0; b < 8; b++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
		}
		buf[buf.length - 2] = (byte) crc;
		buf[buf.length - 1] = (byte) (crc >>> 8);
	}
}
