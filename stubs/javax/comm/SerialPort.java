// Stands in for Sun's javax.comm (Java Communications API): hands the work on to an open
// com.fazecast.jSerialComm port. Its streams do nothing on close, so the port stays open.
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final String name;
	private final com.fazecast.jSerialComm.SerialPort port;
	private volatile boolean notifyOnDataAvailable;

	SerialPort(String name, com.fazecast.jSerialComm.SerialPort port) {
		this.name = name;
		this.port = port;
	}

	public String getName() {
		return name;
	}

	public InputStream getInputStream() {
		return port.getInputStream();
	}

	public OutputStream getOutputStream() {
		return port.getOutputStream();
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
		// The result is ignored, so rejected settings pass silently, where javax.comm throws
		// UnsupportedCommOperationException.
		port.setComPortParameters(baudRate, dataBits, stopBits, parity);
	}

	/** A read then waits until at least one byte has come. */
	public void disableReceiveTimeout() {
		port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnDataAvailable = enable;
	}

	public void addEventListener(final SerialPortEventListener listener) {
		port.addDataListener(new SerialPortDataListener() {
			@Override
			public int getListeningEvents() {
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
			}

			@Override
			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				if (notifyOnDataAvailable)
					listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
			}
		});
	}

	public void close() {
		port.closePort();
	}
}
