/*
 * Answers a device over a serial port. listen() opens the named port at 9600 baud, 8 data bits, 1
 * stop bit and no parity, then registers this object for data-available events. Each serialEvent
 * reads up to six bytes into a shared buffer, logs them in hex and replies according to the high
 * nibble of the second byte. The hexEnc helpers format byte ranges as lowercase hex for the logs.
 */
package hqmy;

import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 串口应答：根据接收数据的功能码回应OK或预设数据
 */
public class JksMcuV2_11 implements SerialPortEventListener {
	public static final Logger log = LoggerFactory.getLogger(JksMcuV2_11.class);

	String com;
	byte[] rdat;
	public JksMcuV2_11(String com, byte[] rdat) {
		this.com = com;
		this.rdat = rdat;
	}

	/**
	 * This buffer is reused by every event; any bytes past the count read in an event keep their
	 * earlier contents.
	 */
	byte[] rBuf = new byte[6]; // 接收缓存
	byte[] okBuf = { 0x11, 0x4f, 0x4b }; // OK响应
	long rTime;

	/**
	 * 读取串口数据并按功能码回应。
	 * 
	 * @param evt
	 *            串口事件
	 */
	@Override
	public void serialEvent(SerialPortEvent evt) {
		// 读取数据并回应
		SerialPort serialPort = (SerialPort) evt.getSource();
		String name = serialPort.getName();

		if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
			InputStream is = null;
			OutputStream os = null;
			// 读取数据时可能出现异常，在 finally 中关闭流释放资源。
			try {
				is = serialPort.getInputStream();
				// IOUtils.read keeps reading until the buffer is full or the stream ends, so len
				// is below 6 only at end of stream.
				int len = IOUtils.read(is, rBuf);// 接收一帧数据（分段到达时读满），打印数据
				log.info(name + "<{}:{}", len, hexEnc(rBuf, 0, len));
				
				os = serialPort.getOutputStream();
				// For example, a second byte of 0x1A masks to 0x10, so rdat is sent, while 0xF3
				// gives 0xF0 and gets OK; a nibble such as 0x30 writes nothing but still flushes.
				int hb = rBuf[1] & 0xF0;
				if (hb == 0xF0) { // 响应OK
					os.write(okBuf);
				} else if (hb == 0x10) { // 回应数据
					os.write(rdat);
				} else if (hb == 0x20) { // 响应OK
					os.write(okBuf);
				}
				os.flush();
			} catch (Exception e) {
				log.error("数据处理异常：", e);
			} finally {
				IOUtils.closeQuietly(is);
				IOUtils.closeQuietly(os);
			}
		} else {
			log.warn(name + ":UnknowEventType:" + evt.getEventType());
		}
	}

	public static String hexEnc(byte[] buf, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two characters, so {0x11, 0x4f} gives "114f"; offset + len must not
		// exceed buf.length.
		for (int i = offset; i < offset + len; i++) {
			sb.append(String.format("%02x", buf[i]));
		}
		return sb.toString();
	}

	public static String hexEnc(byte[] buf, int offset) {
		return hexEnc(buf, offset, buf.length - offset);
	}

	public static String hexEnc(byte[] buf) {
		return hexEnc(buf, 0, buf.length);
	}


	public void listen() throws Exception {
		SerialPort serialPort = null;
		try {
			CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(com);
			// Waits up to 1000 ms for the port, registering the class name plus port as the owner.
			serialPort = (SerialPort) cpi.open(
					JksMcuV2_11.class.getName() + "@" + com, 1000);

			// 串口的通信参数(baud rate, data bits, stop bits, parity)
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.enableReceiveTimeout(60000);
			// This leaves the port with no receive timeout.
			serialPort.disableReceiveTimeout();
			
			if (log.isInfoEnabled()) {
				log.info(String.format("成功打开串口: %s[%s,%s,%s,%s]",
						serialPort.getName(), serialPort.getBaudRate(),
						serialPort.getDataBits(), serialPort.getStopBits(),
						serialPort.getParity()));
			}

			// 注册数据到达事件监听
			serialPort.notifyOnDataAvailable(true);
			serialPort.addEventListener(this);
			log.info("开始监听{}的数据...", com);
		} catch (Exception e) {
			// The port is closed before the wrapped exception is thrown.
			if (serialPort != null) {
				try {
					serialPort.close();
				} catch (Exception e1) {
				}
			}
			throw new Exception("监听串口失败：" + com, e);
		}

	}


	public static void main(String[] args) throws Exception {
		// Listens on COM1 and answers data requests with a 28-byte reply.
		new JksMcuV2_11("COM1", new byte[28]).listen();
	}

}
