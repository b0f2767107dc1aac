package jk.sp;

import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class CommPortUtil {
	/**
	 * Opens the named port at 9600 baud, 8N1.
	 */
	public static SerialPort openSerialPort(String name) throws Exception {
		// The 2000 is how many milliseconds open may wait for the port. The class name is recorded
		// as the port's owner.
		SerialPort serialPort = CommPortIdentifier.getPortIdentifier(name).open(CommPortUtil.class.getName(), 2000);
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		return serialPort;
	}

	/**
	 * Drops bytes already waiting, writes send, then reads into recv until it is full or
	 * timeoutMillis have passed; returns how many bytes came.
	 */
	public static int sendAndRecv(SerialPort serialPort, byte[] send, byte[] recv, int timeoutMillis) throws Exception {
		InputStream is = serialPort.getInputStream();
		OutputStream os = serialPort.getOutputStream();
		// Drops bytes left over from an earlier exchange, so a late reply isn't read as the answer
		// to this request.
		is.skip(is.available());
		os.write(send);
		os.flush();
		int len = 0;
		long end = System.currentTimeMillis() + timeoutMillis;
		while (len < recv.length && System.currentTimeMillis() < end) {
			// Never asks for more than is available, so read doesn't block past the deadline, and
			// never more than recv has room for.
			int n = Math.min(is.available(), recv.length - len);
			if (n > 0)
				len += is.read(recv, len, n);
			else
				Thread.sleep(10);
		}
		// Less than recv.length means the deadline passed; zero if nothing came.
		return len;
	}
}
