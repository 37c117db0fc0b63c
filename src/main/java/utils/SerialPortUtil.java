/*
 * Helpers for javax.comm serial ports. open1 opens a named port at fixed 9600 baud, 8N1, with
 * caller-given buffer sizes and receive timeout, waiting up to 1000 ms for ownership. closeQuietly
 * ignores null and swallows close errors.
 */
package utils;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public class SerialPortUtil {
	
	public static void closeQuietly(SerialPort sp) {
		if (sp == null)
			return;
		
		try {
			sp.close();
		} catch (Exception ignore) {
		}
	}

	public static SerialPort open1(String owner, String comN, int iBufSize, int oBufSize,
			int recvTimeout) throws Exception {
		CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(comN);
		SerialPort serialPort = (SerialPort) cpi.open(owner, 1000);
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
				SerialPort.PARITY_NONE);
		serialPort.setInputBufferSize(iBufSize);
		serialPort.setOutputBufferSize(oBufSize);
		serialPort.enableReceiveTimeout(recvTimeout);

		return serialPort;
	}
}
