/*
 * javax.comm 替身：Java Communications API（无仓库提供其 jar）的串口事件。
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	public static final int DATA_AVAILABLE = 1;

	private final int eventType;

	/**
	 * Unlike javax.comm, takes no old and new values.
	 */
	public SerialPortEvent(SerialPort src, int eventType) {
		super(src);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
