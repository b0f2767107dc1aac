// Stands in for Sun's javax.comm (Java Communications API).
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent evt);
}
