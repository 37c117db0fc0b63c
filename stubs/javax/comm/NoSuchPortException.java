/*
 * javax.comm 替身：Java Communications API（无仓库提供其 jar）的异常，串口文件不存在。
 */
package javax.comm;

public class NoSuchPortException extends Exception {
	public NoSuchPortException(String msg) {
		super(msg);
	}
}
