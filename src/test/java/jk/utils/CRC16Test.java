/*
 * Checks pad_modbus_crc16 against a standard Modbus read request and against the handshake frame
 * the program test expects, writing the low CRC byte first.
 */
package jk.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CRC16Test {
	@Test
	public void padsModbusCrcLowByteFirst() {
		byte[] read = {0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, 0, 0};
		CRC16.pad_modbus_crc16(read);
		assertArrayEquals(new byte[] {0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD}, read);
		byte[] handshake = {0x13, (byte) 0xF0, 0, 0};
		CRC16.pad_modbus_crc16(handshake);
		assertArrayEquals(new byte[] {0x13, (byte) 0xF0, 0x0C, (byte) 0xC4}, handshake);
	}
}
