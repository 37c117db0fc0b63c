/*
 * Wraps javax.comm serial ports for a request/response exchange. checkSerialPortStatus tests each
 * serial port by briefly opening it. openSerialPort opens a named port at 9600 baud, 8 data bits,
 * 1 stop bit and no parity. sendDat keeps a minimum gap between sends on each port, recorded in
 * the shared timePortIO map, discards pending input, and writes under a two-second watchdog that
 * ends the JVM. recvDat then polls until its buffer is full or a deadline passes.
 */
package utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommPortUtil {
	private static final Logger log = LoggerFactory.getLogger(CommPortUtil.class);

	public static void main(String[] args) {
		try {
			System.out.println("有效串口:" + checkSerialPortStatus());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * 检测所有连接的串口
	 * @return Map<串口名称,是否可用>
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Boolean> checkSerialPortStatus() throws Exception {
		// 将串口名及其可用状态添加到map集合中
		Map<String, Boolean> ports = new HashMap<String, Boolean>();
		try {
			Enumeration<CommPortIdentifier> portList = CommPortIdentifier.getPortIdentifiers();
			while (portList.hasMoreElements()) {
				CommPortIdentifier port = portList.nextElement();
				// 判断端口类型是否为串口
				if (CommPortIdentifier.PORT_SERIAL == port.getPortType()) {
					// A port that opens within 2000 ms is closed at once and marked true;
					// PortInUseException marks it false. Any other exception reaches the outer
					// catch, which logs java.library.path, the JVM's native library search path,
					// and rethrows, so the whole scan ends.
					try {
						SerialPort serialPort = (SerialPort) port.open(CommPortUtil.class.getSimpleName(), 2000);
						serialPort.close();
						ports.put(port.getName(), true);
					} catch (PortInUseException e) {
						ports.put(port.getName(), false);
					}
				}
			}
		} catch (Exception e) {
			log.error("串口初始化异常， java.library.path=" + System.getProperty("java.library.path"), e);
			throw e;
		}
		return ports;
	}

	/**
	 * 打开串口
	 * @param portName
	 * @return
	 * @throws Exception
	 */
	public static SerialPort openSerialPort(String portName) throws Exception {
		CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(portName);
		// An unknown name throws NoSuchPortException; open waits up to 2000 ms for another owner
		// to release the port before it throws PortInUseException.
		SerialPort serialPort = (SerialPort) cpi.open(CommPortUtil.class.getSimpleName(), 2000);
		serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

		// Limits blocking reads to 1000 ms where the driver supports receive timeouts.
		serialPort.enableReceiveTimeout(1000);

		if (log.isInfoEnabled()) {
			log.info(String.format("成功打开串口: %s[%s,%s,%s,%s]", serialPort.getName(), serialPort.getBaudRate(),
					serialPort.getDataBits(), serialPort.getStopBits(), serialPort.getParity()));
		}
		return serialPort;
	}

	/**
	 * 记录各串口最近一次发送的时间
	 */
	static Map<String, Long> timePortIO = new HashMap<String, Long>();

	public static void sendDat(final SerialPort serialPort, byte[] sendDat, int minDelayMillis) throws Exception {

		InputStream is = null;
		OutputStream os = null;
		try {

			// 保证同一串口两次发送的最小间隔
			String pn = serialPort.getName();
			long tm = System.currentTimeMillis();
			if (timePortIO.containsKey(pn)) {
				// tm becomes the remaining wait: a last send at 1000, minDelayMillis 300 and now
				// 1100 give a 200 ms sleep. The first send on a port has no entry and does not
				// wait.
				tm = timePortIO.get(pn) + minDelayMillis - tm;
				if (tm > 0) {
					if (log.isDebugEnabled()) {
						log.debug(String.format("发[%1$s]延时[%2$d]毫秒...", pn, tm));
					}
					Thread.sleep(tm);
				}
			}
			// The time is stored before draining and writing, so the gap is measured from the
			// start of each send.
			timePortIO.put(pn, System.currentTimeMillis());

			is = serialPort.getInputStream();
			// Bytes already waiting are read and discarded, so the next recvDat sees only the
			// reply to this send.
			if (is.available() > 0) {
				byte[] buf = new byte[is.available()];
				while (is.available() > 0) {
					is.read(buf);
					if (log.isDebugEnabled()) {
						log.debug("清空接收缓冲区:" + HexCoder.hexStr(buf));
					}
				}
			}
			is.close();

			// With null or empty data, only the delay and the draining happen.
			if (null != sendDat && sendDat.length > 0) {
				if (log.isInfoEnabled()) {
					log.info(String.format("发(%1$d):[%2$s]", sendDat.length, HexCoder.hexStr(sendDat)));
				}
				// 处理超时
				final Thread t = new Thread(new Runnable() {
					// 发送超过指定时间，线程会打印警告，然后退出系统，等待重启。
					public void run() {
						// Unless it is interrupted within 2 s, the watchdog logs and exits with
						// status 0; an interrupt ends it silently.
						try {
							Thread.sleep(2000);
							log.warn("RS232发送超时，结束运行，等待重启！");
							System.exit(0);
						} catch (InterruptedException e) {
						}
					}
				});
				os = serialPort.getOutputStream();
				// The stream is obtained before the watchdog starts, so only write and close are
				// timed; the finally block cancels the watchdog even when write throws.
				t.start();

				try {
					os.write(sendDat);
					os.close();
				} finally {
					// 取消超时处理
					t.interrupt();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * 从串口接收数据
	 * @param serialPort
	 * @param recvDat 接收缓冲区.函数退出时，有效长度在函数的返回值
	 * @param timeout 等待超时时间（毫秒）
	 * @return 实际接收的字节数
	 * @throws Exception
	 */
	public static int recvDat(final SerialPort serialPort, byte[] recvDat, int timeout) throws Exception {
		// A null or empty buffer returns 0 without touching the port.
		if (null != recvDat && recvDat.length > 0) {
			InputStream is = null;
			int exp = recvDat.length;
			int len = 0;
			if (log.isDebugEnabled()) {
				log.debug(String.format("开始收...%1$d", timeout));
			}
			try {
				is = serialPort.getInputStream();
				// 等待接收到消息，或超时
				for (long time = System.currentTimeMillis() + timeout; time > System.currentTimeMillis();) {
					// 读取RS232端口返回的数据
					if (is.available() > 0) {
						// Reads only into the unfilled tail, so the buffer is never overrun; the
						// loop stops once recvDat.length bytes have arrived.
						len += is.read(recvDat, len, exp - len);
						// 已经接收到全部消息
						if (len >= exp) {
							break;
						}
					}
					if (log.isDebugEnabled()) {
						log.debug(String.format("等待...%1$d/%2$d", len, exp));
					}
					// Because the loop polls every 200 ms, the deadline is checked only between
					// sleeps and the wait can overrun timeout by up to one sleep; a timeout of
					// 1000 allows about five polls.
					Thread.sleep(200);
				}
				is.close();
				if (log.isInfoEnabled()) {
					log.info(String.format("收(%1$d/%2$d):[%3$s]", len, exp, HexCoder.hexStr(recvDat)));
				}
				// On timeout the count can be smaller than the buffer, and the log above prints
				// the whole buffer including unfilled bytes, so callers must rely on this value.
				return len;
			} catch (Exception e) {
				throw e;
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return 0;
	}
}
