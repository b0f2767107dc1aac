package jk.utils;

import javax.comm.SerialPort;

public class SerialPortUtil {
	/**
	 * Closes the port; null and errors are ignored.
	 */
	public static void closeQuietly(SerialPort serialPort) {
		// Exceptions are swallowed, so a loop over several ports still closes the rest when one
		// fails.
		try {
			if (serialPort != null)
				serialPort.close();
		} catch (Exception e) {
		}
	}
}
