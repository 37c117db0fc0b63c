/*
 * Opens and probes javax.comm serial ports and moves raw bytes over them, logging each frame as
 * hex. checkSerialPortStatus probes every serial port by opening and closing it. openSerialPort
 * opens one port at 9600 baud, 8 data bits, 1 stop bit and no parity. sendAndRecv writes a request
 * and waits for one read, while sendDat and recvDat split the write and the polling read. Two
 * static fields are shared by all callers: firstPortInUseTime times how long openSerialPort keeps
 * finding a port busy, and timePortIO holds the last sendDat time per port name so that writes to
 * one port are spaced apart.
 */
package jk.sp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommPortUtil {
	public static final Logger log = LoggerFactory.getLogger(CommPortUtil.class);
	
	public static void main(String[] args) {
		try {
			System.out.println("有效串口:" + checkSerialPortStatus());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Maps each port name to true when the port could be opened (it is released again at once) or
	 * to false when another owner holds it; non-serial ports are left out. Any other failure, such
	 * as the native library not being found, is logged with java.library.path and rethrown, so no
	 * partial map is returned.
	 */
	public static Map<String, Boolean> checkSerialPortStatus() throws Exception {
		Map<String, Boolean> ports = new HashMap<>();
		try {
		    @SuppressWarnings("rawtypes")
			Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		    CommPortIdentifier port = null ;
		    SerialPort serialPort = null;
		    while (portList.hasMoreElements()) {
		    	port = (CommPortIdentifier) portList.nextElement();
		        if (CommPortIdentifier.PORT_SERIAL != port.getPortType() ) continue;
		        try {
		        	// 2000 is the number of milliseconds open blocks while waiting for the current
		        	// owner to release the port.
		        	serialPort = (SerialPort)port.open(CommPortUtil.class.getSimpleName(), 2000);
		        	// If the probe kept the port, later opens of it would fail with
		        	// PortInUseException.
		        	serialPort.close();//必须关闭
		        	ports.put(port.getName(), true);
		        } catch (PortInUseException e) {
		        	ports.put(port.getName(), false);
		        }
		    }
		} catch(Exception e) {
			log.error("串口初始化异常， java.library.path=" + System.getProperty("java.library.path"), e);
			throw e;
		}
		return ports;
	}
	/**
	 * Uses a 1000 ms receive timeout.
	 */
	public static SerialPort openSerialPort(String portName) throws Exception {
		return openSerialPort(portName, 1000);
	}
	
	/**
	 * 0 means no busy streak is being timed; otherwise it holds the currentTimeMillis of the first
	 * PortInUseException in the current streak.
	 */
	static long firstPortInUseTime = 0L;
	
	/**
	 * Returns the configured port, or null when opening fails for any reason other than a missing
	 * port. NoSuchPortException ends the JVM with status 1. The first PortInUseException starts
	 * the busy timer; a later failure at least 180000 ms after that runs a restart command and
	 * clears the timer. Example: failures at t=0 and t=120000 only log once, and a failure at
	 * t=180000 issues the restart.
	 */
	public static SerialPort openSerialPort(String portName, int rcvTimeout) throws Exception {
		try {
			CommPortIdentifier cpi = CommPortIdentifier.getPortIdentifier(portName);
			SerialPort serialPort = (SerialPort)cpi.open("CommPortUtil", 2000);
			serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			serialPort.enableReceiveTimeout(rcvTimeout);
			if(log.isInfoEnabled()) {
				log.info(String.format("成功打开串口: %s[%s,%s,%s,%s]", 
					serialPort.getName(), serialPort.getBaudRate(), serialPort.getDataBits(), serialPort.getStopBits(), serialPort.getParity()));
			}
			// A successful open ends any busy streak, so a later PortInUseException starts the
			// 180000 ms wait over.
			if(firstPortInUseTime > 0) {
				firstPortInUseTime = 0L;
			}
			return serialPort;
		} catch(Exception e) {
			if(e instanceof NoSuchPortException) {
				log.error("无此串口，请核对串口号:-Dcom=" + portName);
				System.exit(1);
			} else if(e instanceof PortInUseException) {
				if(firstPortInUseTime == 0) {
					log.error("串口被其他程序占用，请核对串口号:-Dcom=" + portName);
					firstPortInUseTime = System.currentTimeMillis();
				} else {
					if(System.currentTimeMillis() - firstPortInUseTime >= 180000) {
						// The shutdown arguments request a restart after a 60 second delay; exec
						// returns without waiting for the command to finish.
						Runtime.getRuntime().exec("shutdown -r -t 60");
						firstPortInUseTime = 0L;
						log.error("串口长时间被其他程序占用，1分钟后重启电脑...");
					}
				}
			}
		}
		return null;
	}
	/**
	 * Maps a port name to the currentTimeMillis of the latest sendDat on that port; only sendDat
	 * reads or writes it.
	 */
	static Map<String, Long> timePortIO = new HashMap<>();
	
	/**
	 * Drains stale input and writes sBuf. When rBuf is non-empty, it then does a single read into
	 * rBuf with recvTimeout ms as the receive timeout and returns the count read; with no rBuf it
	 * returns 0. A read that gets nothing throws IOException. The receive timeout is restored
	 * after draining but is left at recvTimeout after a receive.
	 */
	public static int sendAndRecv(final SerialPort serialPort, byte[] sBuf, byte[] rBuf, int recvTimeout) throws Exception {
		int rto = serialPort.getReceiveTimeout();
		InputStream is = null;
		OutputStream os = null;
		int len = 0;
		// A 5 ms timeout keeps the drain reads from blocking for the caller's timeout once the
		// stale bytes are gone.
		serialPort.enableReceiveTimeout(5);
		is = serialPort.getInputStream();
		if(is.available() > 0) {
			byte[] buf = new byte[128];
			do {
				len = is.read(buf);
				if(len <= 0) break;
				// Only the first len bytes were filled, so the hex is cut to len*2 characters;
				// e.g. len 3 keeps 6 characters.
				log.warn("清空垃圾数据:" + Hex.encodeHexString(buf).substring(0, len * 2));
				// A read shorter than 128 bytes means nothing more is waiting; a full read may
				// leave more, so the loop continues.
				if(len < buf.length) break;
			} while (true);
		}
		is.close();
		serialPort.enableReceiveTimeout(rto);
		String reqHex = Hex.encodeHexString(sBuf);
		String resHex = "";
		int reqLen = sBuf.length;
		int resLen = 0;
		if(sBuf != null && sBuf.length > 0) {
			os = serialPort.getOutputStream();
			os.write(sBuf);
			os.close();
		}
		
		if(rBuf != null && rBuf.length > 0) {
			serialPort.enableReceiveTimeout(recvTimeout);
			is = serialPort.getInputStream();
			// There is only one read, so bytes arriving after the first chunk are not collected
			// and the reply may be shorter than rBuf.length.
			resLen = is.read(rBuf);
			is.close();
			// read returns -1 at end of stream; max turns that into an empty hex string instead of
			// a negative substring end.
			resHex = Hex.encodeHexString(rBuf).substring(0, Math.max(resLen, 0) * 2);
			log.info(String.format("%s:%s=%s", serialPort.getName(), reqHex, resHex));
			if(resLen <= 0) {
				throw new IOException(String.format("发送[%1$s],接收超时:[%2$dms]", 
						reqHex, serialPort.getReceiveTimeout()));
			}
		} else {
			log.info(String.format("%s:%s", serialPort.getName(), reqHex));
		}
		return resLen;
	}
	
	/**
	 * Write only: with no receive buffer nothing is read and the result is 0.
	 */
	public static int send(final SerialPort serialPort, byte[] sBuf) throws Exception {
		return sendAndRecv(serialPort, sBuf, null, 0);
	}
	
	/**
	 * Waits until worstDelayInMillins have passed since the previous sendDat on the same port,
	 * records the new time, discards any waiting input, then writes sendDat. Example: last send at
	 * 1000, worst delay 500 and now 1200, so it sleeps 300 ms.
	 */
	public static void sendDat(final SerialPort serialPort, byte[] sendDat, int worstDelayInMillins) throws Exception {
		InputStream is = null;
		OutputStream os = null;
		try {
			String pn = serialPort.getName();
			long tm = System.currentTimeMillis();
			if(timePortIO.containsKey(pn)) {
				long delayInMillins = timePortIO.get(pn) + worstDelayInMillins - tm;
				if(delayInMillins > 0) {
					if(log.isDebugEnabled()) {
						log.debug(String.format("发[%1$s]延时[%2$d]毫秒...", pn, delayInMillins));
					}
					Thread.sleep(delayInMillins);
				}
			}
			// The time is stored after the sleep, so the next call measures its gap from this
			// write rather than from when this call began.
			timePortIO.put(pn, System.currentTimeMillis());
			is = serialPort.getInputStream();
			if(is.available() > 0) {
				// The buffer is sized by the bytes waiting at the start; the loop keeps reading
				// while more arrive.
				byte[] buf = new byte[is.available()];
				do {
					if(is.available() <= 0) break;
					is.read(buf);
					if(log.isDebugEnabled()) {
						log.debug("清空接收缓冲区:" + Hex.encodeHexString(buf));
					}
				} while (true);
			}
			is.close();
			if(sendDat != null && sendDat.length > 0) {
				if(log.isInfoEnabled()) {
					log.info(String.format("发(%1$d):[%2$s]", sendDat.length, Hex.encodeHexString(sendDat)));
				}
				os = serialPort.getOutputStream();
				os.write(sendDat);
				os.close();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(os);
		}
	}
	
	/**
	 * Polls every 200 ms until recvDat is full or timeout ms pass, adding each partial read at the
	 * current offset. Returns the number of bytes stored, or 0 for a null or empty buffer. When
	 * the buffer fills, bytes still waiting are added to the count without being read. A result
	 * above recvDat.length therefore means extra data was left in the input: length 10 with 3 more
	 * waiting returns 13.
	 */
	public static int recvDat(SerialPort serialPort, byte[] recvDat, int timeout) throws Exception {
		if(recvDat != null && recvDat.length > 0) {
			InputStream is = null;
			int exp = recvDat.length;
			int len = 0;
			try {
				is = serialPort.getInputStream();
				long time = System.currentTimeMillis() + timeout;
				while(time > System.currentTimeMillis()) {
					if(is.available() > 0) {
						len += is.read(recvDat, len, exp - len);
						if(len >= exp) {
							len += is.available();
							break;
						}
					}
					// The deadline is checked only between 200 ms sleeps, so the wait can exceed
					// timeout by up to one sleep.
					Thread.sleep(200);
				}
				is.close();
				if(log.isInfoEnabled()) {
					log.info(String.format("收(%1d/%2$d):[%3$s]", len, exp, Hex.encodeHexString(recvDat)));
				}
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
