package rtf;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.comm.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.Formular;
import utils.IOUtil;
import utils.SerialPortUtil;

public class RTF {

	private static final Logger log = LoggerFactory.getLogger(RTF.class);

	public static final int port = 3333;

	static DatagramSocket skt;

	public static final CountDownLatch ready = new CountDownLatch(1);

	/**
	 * Created when the class loads, from singleton runnables, but started only in start.
	 */
	static final Thread xWk = new Thread(M51ConnectorX.getInstance());

	static final Thread yWk = new Thread(FbbConnectorY.getInstance());

	/**
	 * Defaults that start replaces from the com.properties keys comCyB, comJyD, com51X and comJyfY
	 * when those keys are present.
	 */
	public static String spNameCyB = "COM1";

	public static String spNameJyD = "COM3";

	public static String spName51X = "COM5";

	public static String spNameJyfY = "COM7";

	/**
	 * These stay null until start opens them; the null checks in start skip a port that is already
	 * open.
	 */
	static SerialPort serialPortCyB, serialPortJyD, serialPort51X, serialPortJyfY;

	public static final byte D_S_PL = 0x70;

	public static final byte D_C_PL = 0x71;

	public static void main(String[] args) {
		// Only a first argument equal to exit, in any letter case, selects stop; no arguments or
		// any other value starts the service.
		if (args.length > 0 && "exit".equalsIgnoreCase(args[0])) {
			stop(args);
		} else {
			start(args);
		}
	}

	public static void stop(String[] args) {
		try {
			RTF.skt = new DatagramSocket();
			SocketAddress address = new InetSocketAddress("127.0.0.1", port);
			// Sends the four ASCII bytes of exit to the local port, where the running instance
			// compares the text case-insensitively and terminates; no reply is awaited.
			RTF.skt.send(new DatagramPacket("exit".getBytes(), 4, address));
		} catch (BindException e) {
			String msg = String.format("启动失败：端口[%d]被占用，请检查程序是否已经启动！", RTF.port);
			System.err.println(msg);
			log.error(msg);
			System.exit(1);
		} catch (Exception e) {
			log.error("启动异常", e);
			System.exit(1);
		}
	}

	public static void start(String[] args) {
		log.debug("端口检测...");
		try {
			RTF.skt = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		} catch (BindException e) {
			String msg = String.format("启动失败：端口[%d]被占用，请检查程序是否已经启动！", RTF.port);
			System.err.println(msg);
			log.error(msg);
			System.exit(1);
		} catch (Exception e) {
			log.error("启动异常", e);
			System.exit(1);
		}
		log.debug("加载配置文件[com.properties]...");
		Properties prop = new Properties();
		// A missing resource gives null, which makes Properties.load throw; the catch below then
		// exits with status 1, so the file must be present.
		InputStream is = RTF.class.getResourceAsStream("/com.properties");
		try {
			prop.load(is);
			// Each lookup falls back to the current default, so keys missing from the file keep
			// the COM names above.
			spNameCyB = prop.getProperty("comCyB", spNameCyB);
			spNameJyD = prop.getProperty("comJyD", spNameJyD);
			spName51X = prop.getProperty("com51X", spName51X);
			spNameJyfY = prop.getProperty("comJyfY", spNameJyfY);
			log.info("加载配置文件[com.properties]成功:{}", prop);
			log.info("串口:{},{},{},{}", spNameCyB, spNameJyD, spName51X, spNameJyfY);
		} catch (Exception e) {
			log.error("加载配置文件[com.properties]失败：", e);
			System.exit(1);
		} finally {
			IOUtil.closeQuietly(is);
		}

		if (serialPortCyB == null) {
			// Byte 0 of the packet is set before the port opens; setJzs later writes the same
			// value, 2 here and 1 for jyRundata.
			cyRundata[0] = 2;
			log.debug("连接春缘...{}", spNameCyB);
			try {
				// Buffer sizes and receive timeout come from the listener class. Data-available
				// notification is turned on so the registered listener gets incoming-data events.
				// Any failure exits with status 1.
				serialPortCyB = SerialPortUtil.open1("CyB", spNameCyB, CyListenerB.recvBufSize, CyListenerB.sendBufSize, CyListenerB.recvTimeout);
				serialPortCyB.notifyOnDataAvailable(true);
				serialPortCyB.addEventListener(CyListenerB.getInstance());
				log.debug("连接春缘成功...{}", serialPortCyB.getName());
			} catch (Exception e) {
				log.error(String.format("连接春缘[%s]失败:", spNameCyB), e);
				System.exit(1);
			}
		}
		if (serialPortJyD == null) {
			jyRundata[0] = 1;
			log.debug("连接绝缘厂...{}", spNameJyD);
			try {
				serialPortJyD = SerialPortUtil.open1("JyD", spNameJyD, JyListenerD.recvBufSize, JyListenerD.sendBufSize, JyListenerD.recvTimeout);
				serialPortJyD.notifyOnDataAvailable(true);
				serialPortJyD.addEventListener(JyListenerD.getInstance());
				log.debug("连接绝缘厂成功...{}", serialPortJyD.getName());
			} catch (Exception e) {
				log.error(String.format("连接绝缘厂[%s]失败:", spNameJyD), e);
				System.exit(1);
			}
		}

		log.debug("连接单片机...{}", spName51X);
		// The worker threads start only after both serial ports have opened, because any failure
		// above has already exited.
		xWk.start();

		log.debug("连接分部泵...{}", spNameJyfY);
		yWk.start();

		log.info("初始化完毕，启动成功：UDP端口[{}]...", skt.getLocalPort());
		while (true) {
			// Each datagram gets a fresh 64-byte buffer; DatagramSocket truncates longer datagrams
			// to 64 bytes.
			byte[] buf = new byte[64];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				skt.receive(p);
				log.debug("<--:{}", p.getLength());
				// Only a datagram whose whole text is exit, in any case, stops the JVM with status
				// 1. Other payloads are logged by length and ignored, and a receive IOException is
				// logged before the loop continues.
				if ("exit".equalsIgnoreCase(new String(buf, p.getOffset(), p.getLength()))) {
					log.warn("接收到退出命令，终止服务...");
					System.err.println("接收到退出命令，终止服务...");
					System.exit(1);
				}
			} catch (IOException e) {
				log.error("接收UDP报文异常:", e);
			}
		}
	}

	/**
	 * 春缘运行参数包
	 */
	public static byte[] cyRundata = new byte[Formular.calRunPkgBytes(CyListenerB.jzs)];

	/**
	 * 绝缘厂运行参数包
	 */
	public static byte[] jyRundata = new byte[Formular.calRunPkgBytes(1)];

	/**
	 * 绝缘厂分部泵参数
	 */
	public static int[] jyPl = new int[2];

	/**
	 * 春缘分部泵参数
	 */
	public static int[] cyPl = new int[3];

	static long tmCy51, tmJyBpq;

	public static void setJyFbbDl(int dl) {
		// Stores the low 16 bits of dl at index 19 (low) and index 20 (high), dropping any higher
		// bits; for example, dl = 0x0123 gives index 19 = 0x23 and index 20 = 0x01.
		tmJyBpq = System.currentTimeMillis();
		jyRundata[20] = (byte) (dl >> 8);
		jyRundata[19] = (byte) (dl);
	}

	public static int getJyFbbPl() {
		return jyPl[0];
	}

	public static void setJzs(byte high) {
		// Refreshes both timestamps and rewrites byte 0 of each packet, whatever the argument.
		tmCy51 = System.currentTimeMillis();
		tmJyBpq = System.currentTimeMillis();
		jyRundata[0] = 1;
		cyRundata[0] = 2;
	}

	public static void setSw(byte high, byte low) {
		// Every setter keeps the same packet layout: byte 0 is the tag, and each 16-bit value is
		// stored with its low byte at the lower index and its high byte next. This value goes to
		// indexes 1 and 2 of both packets.
		jyRundata[1 + 1] = high;
		jyRundata[1] = low;
		cyRundata[1 + 1] = high;
		cyRundata[1] = low;
	}

	public static void setGy1(byte high, byte low) {
		// The same reading lands at different offsets in each packet: indexes 3–4 in jyRundata but
		// 5–6 in cyRundata.
		jyRundata[1 + 3] = high;
		jyRundata[1 + 2] = low;
		cyRundata[1 + 5] = high;
		cyRundata[1 + 4] = low;
	}

	public static void setHy1(byte high, byte low) {
		jyRundata[1 + 7] = high;
		jyRundata[1 + 6] = low;
		cyRundata[1 + 9] = high;
		cyRundata[1 + 8] = low;
	}

	public static void setGw1(byte high, byte low) {
		jyRundata[1 + 5] = high;
		jyRundata[1 + 4] = low;
		cyRundata[1 + 7] = high;
		cyRundata[1 + 6] = low;
	}

	public static void setHw1(int index, byte high, byte low) {
		// Index 1 or 2 picks one of two slots in cyRundata, and index 3 picks the slot in
		// jyRundata; any other index writes nothing. The indexed setters below follow the same
		// rule.
		if (2 == index) {
			cyRundata[1 + 11] = high;
			cyRundata[1 + 10] = low;
		} else if (1 == index) {
			cyRundata[1 + 3] = high;
			cyRundata[1 + 2] = low;
		} else if (3 == index) {
			jyRundata[1 + 9] = high;
			jyRundata[1 + 8] = low;
		}
	}

	public static void setGw2(int index, byte high, byte low) {
		if (1 == index) {
			// In cyRundata the index-2 slot lies eight bytes after the index-1 slot (15–16 against
			// 23–24). setGy2, setHw2 and setHy2 use the same eight-byte spacing.
			cyRundata[1 + 15] = high;
			cyRundata[1 + 14] = low;
		} else if (2 == index) {
			cyRundata[1 + 23] = high;
			cyRundata[1 + 22] = low;
		} else if (3 == index) {
			jyRundata[1 + 13] = high;
			jyRundata[1 + 12] = low;
		}
	}

	public static void setGy2(int index, byte high, byte low) {
		if (1 == index) {
			cyRundata[1 + 13] = high;
			cyRundata[1 + 12] = low;
		} else if (2 == index) {
			cyRundata[1 + 21] = high;
			cyRundata[1 + 20] = low;
		} else if (3 == index) {
			jyRundata[1 + 11] = high;
			jyRundata[1 + 10] = low;
		}
	}

	public static void setHw2(int index, byte high, byte low) {
		if (1 == index) {
			cyRundata[1 + 19] = high;
			cyRundata[1 + 18] = low;
		} else if (2 == index) {
			cyRundata[1 + 27] = high;
			cyRundata[1 + 26] = low;
		} else if (3 == index) {
			jyRundata[1 + 17] = high;
			jyRundata[1 + 16] = low;
		}
	}

	public static void setHy2(int index, byte high, byte low) {
		if (1 == index) {
			cyRundata[1 + 17] = high;
			cyRundata[1 + 16] = low;
		} else if (2 == index) {
			cyRundata[1 + 25] = high;
			cyRundata[1 + 24] = low;
		} else if (3 == index) {
			jyRundata[1 + 15] = high;
			jyRundata[1 + 14] = low;
		}
	}

	public static void setCyFbbDl(byte high, byte low) {
		cyRundata[1 + 29] = high;
		cyRundata[1 + 28] = low;
	}

	public static void setLl1(byte high, byte low) {
		cyRundata[1 + 31] = high;
		cyRundata[1 + 30] = low;
	}

	public static void setXhbDl(int index, byte high, byte low) {
		if (1 == index) {
			cyRundata[1 + 33] = high;
			cyRundata[1 + 32] = low;
		} else if (2 == index) {
			cyRundata[1 + 37] = high;
			cyRundata[1 + 36] = low;
		} else if (3 == index) {
			jyRundata[1 + 23] = high;
			jyRundata[1 + 22] = low;
		}
	}

	public static void setLl2(int index, byte high, byte low) {
		if (1 == index) {
			cyRundata[1 + 35] = high;
			cyRundata[1 + 34] = low;
		} else if (2 == index) {
			// For index 2 the cyRundata slot at 39–40 is set to zero, and the value goes to
			// jyRundata at 21–22 instead.
			cyRundata[1 + 39] = 0;
			cyRundata[1 + 38] = 0;
			jyRundata[1 + 21] = high;
			jyRundata[1 + 20] = low;
		} else if (3 == index) {
			jyRundata[1 + 25] = high;
			jyRundata[1 + 24] = low;
		}
	}

	public static void setBsbWarn(byte high, byte low) {
		// jyRundata gets each byte shifted right two bits as an unsigned value. Masking with 0xFF
		// stops sign extension, so high = 0xF4 gives 0x3D rather than a negative number. cyRundata
		// gets both bytes unchanged.
		jyRundata[1 + 27] = (byte) ((high & 0xFF) >> 2);
		jyRundata[1 + 26] = (byte) ((low & 0xFF) >> 2);

		cyRundata[1 + 41] = high;
		cyRundata[1 + 40] = low;
	}
}
