// Stands in for Sun's javax.comm (Java Communications API): thrown when a port can't be opened.
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
