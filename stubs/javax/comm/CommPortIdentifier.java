// Stands in for Sun's javax.comm (Java Communications API), which no registry serves:
// the port is opened through com.fazecast:jSerialComm.
package javax.comm;

public class CommPortIdentifier {
	private final String name;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/**
	 * Never throws NoSuchPortException, unlike javax.comm.
	 */
	public static CommPortIdentifier getPortIdentifier(String name) {
		return new CommPortIdentifier(name);
	}

	public SerialPort open(String appName, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
		if (!port.openPort())
			throw new PortInUseException(name + " (" + appName + ")");
		return new SerialPort(name, port);
	}
}
