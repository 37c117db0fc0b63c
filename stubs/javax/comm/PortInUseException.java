/*
 * javax.comm 替身：Java Communications API（无仓库提供其 jar）的异常，串口已被本JVM打开或无法打开。
 */
package javax.comm;

public class PortInUseException extends Exception {
	public PortInUseException(String msg) {
		super(msg);
	}
}
