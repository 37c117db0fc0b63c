/*
 * javax.comm 替身：Java Communications API（无仓库提供其 jar）的串口事件监听接口。
 */
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent evt);
}
