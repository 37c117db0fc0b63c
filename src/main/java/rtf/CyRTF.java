/*
 * Starts the service, or, given "exit", asks a running instance to stop by sending "exit" over UDP
 * to local port 3333. start binds that port first, loads serial port names from /com.properties,
 * opens two serial ports with listeners, starts two connector threads and then blocks forever
 * reading UDP commands. The static byte arrays hold run-data packets shared with listeners and
 * threads. Most setters store a reading as a low/high byte pair at fixed offsets, with unit
 * numbers 1 and 2 mapped into cyRundata and 3 into jyRundata.
 */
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

/**
 * 串口服务：连接春缘、绝缘厂串口，启动单片机与分部泵连接线程，
 * 并监听本地UDP端口接收退出命令。
 */
public class CyRTF {
	private static final Logger log = LoggerFactory.getLogger(CyRTF.class);
	public static final int port = 3333;
	
	static DatagramSocket skt;
	public static final CountDownLatch ready = new CountDownLatch(1);
	/**
	 * Both threads wrap singletons and are created at class load but started only in start;
	 * calling Thread.start a second time on these same objects throws IllegalThreadStateException.
	 */
	static final Thread xWk = new Thread(M51ConnectorX.getInstance());
	static final Thread yWk = new Thread(FbbConnectorY.getInstance());

	public static String spNameCyB = "COM1";
	public static String spNameJyD = "COM3";
	public static String spName51X = "COM5";
	public static String spNameJyfY = "COM7";

	static SerialPort serialPortCyB;
	static SerialPort serialPortJyD;
	static SerialPort serialPort51X;
	static SerialPort serialPortJyfY;

	public static final byte D_S_PL = 0x70;
	public static final byte D_C_PL = 0x71;

	public static void main(String[] args) {
		if (args.length > 0 && "exit".equalsIgnoreCase(args[0])) {
			stop(args);
		} else {
			start(args);
		}
	}

	/**
	 * 停止
	 * 
	 * @param args
	 */
	public static void stop(String[] args) {
		try {

			// An unbound socket gets an ephemeral local port, and the 4-byte payload matches the
			// case-insensitive check in the start loop.
			skt = new DatagramSocket();
			SocketAddress address = new InetSocketAddress("127.0.0.1", CyRTF.port);
			skt.send(new DatagramPacket("exit".getBytes(), 4, address));
		} catch (BindException e) {
			String msg = String.format("启动失败：端口[%d]被占用，请检查程序是否已经启动！", port);
			System.err.println(msg);
			log.error(msg);
			System.exit(1);
		} catch (Exception e) {
			log.error("启动异常", e);
			System.exit(1);
		}

	}

	/**
	 * 启动
	 * 
	 * @param args
	 */
	public static void start(String[] args) {
		// 端口检测
		log.debug("端口检测...");
		try {
			// Binding the fixed port acts as the single-instance check: a second start gets
			// BindException and exits.
			skt = new DatagramSocket(port);
		} catch (BindException e) {
			String msg = String.format("启动失败：端口[%d]被占用，请检查程序是否已经启动！", port);
			System.err.println(msg);
			log.error(msg);
			System.exit(1);
		} catch (Exception e) {
			log.error("启动异常", e);
			System.exit(1);
		}

		// 加载配置文件
		log.debug("加载配置文件[com.properties]...");
		Properties prop = new Properties();
		InputStream is = CyRTF.class.getResourceAsStream("/com.properties");
		try {
			prop.load(is);
			// Each key falls back to the current default when absent, while a missing resource
			// makes load throw and the process exit.
			spNameCyB = prop.getProperty("comCyB", spNameCyB);
			spNameJyD = prop.getProperty("comJyD", spNameJyD);
			spName51X = prop.getProperty("com51X", spName51X);
			spNameJyfY = prop.getProperty("comJyfY", spNameJyfY);
			RTF.spName51X = spName51X; // 单片机X、分部泵Y线程读取RTF中的串口名
			RTF.spNameJyfY = spNameJyfY;
			log.info("加载配置文件[com.properties]成功:{}", prop);
			log.info("串口:{},{},{},{}", spNameCyB, spNameJyD, spName51X,spNameJyfY);
		} catch (Exception e) {
			log.error("加载配置文件[com.properties]失败：", e);
			System.exit(1);
		} finally {
			IOUtil.closeQuietly(is);
		}

		// 连接春缘
		if (serialPortCyB == null) {
			RTF.cyRundata[0] = 2; // 春缘监听B与X线程读写RTF中的运行数据

			log.debug("连接春缘...{}", spNameCyB);
			try {
				 serialPortCyB = SerialPortUtil.open1("CyB",spNameCyB,CyListenerB.recvBufSize,CyListenerB.sendBufSize,CyListenerB.recvTimeout);
				// Without this call the port raises no DATA_AVAILABLE events and the listener
				// would never read.
				serialPortCyB.notifyOnDataAvailable(true);
				serialPortCyB.addEventListener(CyListenerB.getInstance());
				
				log.debug("连接春缘成功...{}", serialPortCyB.getName());

			} catch (Exception e) {
				log.error(String.format("连接春缘[%s]失败:", spNameCyB), e);
				System.exit(1);
			}
		}

		// 连接绝缘厂
		if (serialPortJyD == null) {
			RTF.jyRundata[0] = 1;
			log.debug("连接绝缘厂...{}", spNameJyD);

			try {
				serialPortJyD = SerialPortUtil.open1( "JyD",
						spNameJyD,JyListenerD.recvBufSize,JyListenerD.sendBufSize,JyListenerD.recvTimeout);
				serialPortJyD.notifyOnDataAvailable(true);
				serialPortJyD.addEventListener(JyListenerD.getInstance());

				log.debug("连接绝缘厂成功...{}", serialPortJyD.getName());

			} catch (Exception e) {
				log.error(String.format("连接绝缘厂[%s]失败:", spNameJyD), e);
				System.exit(1);
			}
		}

		log.debug("连接单片机...{}", spName51X);
		xWk.start();

		log.debug("连接分部泵...{}", spNameJyfY);
		yWk.start();

		log.info("初始化完毕，启动成功：UDP端口[{}]...",skt.getLocalPort());

		// Loops forever: a receive error is only logged, so only an exit datagram or a failure
		// elsewhere ends the process.
		while (true) {
			// Datagrams longer than 64 bytes are truncated, and the text is decoded with the
			// platform charset before the comparison.
			byte[] buf = new byte[64];
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				skt.receive(p);
				log.debug("<--:{}", p.getLength());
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

	/** 春缘运行数据 */
	public static byte[] cyRundata = new byte[Formular.calRunPkgBytes(CyListenerB.jzs)];

	/** 绝缘厂运行数据 */
	public static byte[] jyRundata = new byte[Formular.calRunPkgBytes(1)];

	/**
	 * 绝缘厂分部泵频率
	 */
	public static int[] jyPl = new int[CyListenerB.jzs];
	/**
	 * 春缘分部泵频率
	 */
	public static int[] cyPl = new int[3];

	public static int getJyFbbPl(){
		return jyPl[0];
	}

	/**
	 * Set to the current time by setJzs and setJyFbbDl.
	 */
	static long tmCy51;
	static long tmJyBpq;

	/**
	 * @param dl
	 */
	public static void setJyFbbDl(int dl) {
		tmJyBpq = System.currentTimeMillis();
		// For example, dl = 1000 = 0x03E8 stores 0x03 at 20 and 0xE8 at 19, and bits above 16 are
		// dropped.
		jyRundata[20] = (byte) (dl >> 8); // H
		jyRundata[19] = (byte) dl; // L
	}

	/**
	 * vH is not read; the call refreshes both timestamps and sets index 0 of the two packets back
	 * to 1 and 2.
	 */
	public static void setJzs(byte vH) {
		tmCy51 = System.currentTimeMillis();
		tmJyBpq = System.currentTimeMillis();

		jyRundata[0] = 1;
		cyRundata[0] = 2;
	}
	
	/**
	 * This value lands at the same offsets 1-2 in both packets.
	 */
	public static void setSw(byte vH, byte vL) {
		jyRundata[1] = vL;
		jyRundata[2] = vH;
		
		cyRundata[1] = vL;
		cyRundata[2] = vH;
	}

	public static void setGy1(byte vH, byte vL) {
		jyRundata[3] = vL;
		jyRundata[4] = vH;

		cyRundata[5] = vL;
		cyRundata[6] = vH;
	}

	public static void setHy1(byte vH, byte vL) {
		jyRundata[7] = vL;
		jyRundata[8] = vH;

		cyRundata[9] = vL;
		cyRundata[10] = vH;
	}

	public static void setGw1(byte vH, byte vL) {
		jyRundata[5] = vL;
		jyRundata[6] = vH;

		cyRundata[7] = vL;
		cyRundata[8] = vH;
	}

	/**
	 * 机组号 jzh：1、2 写入春缘运行数据，3 写入绝缘厂运行数据
	 */
	public static void setHw1(int jzh, byte vH, byte vL) {
		// Unit numbers other than 1-3 change nothing; e.g. jzh 2 writes cyRundata 11-12.
		if (2 == jzh) {
			cyRundata[11] = vL;
			cyRundata[12] = vH;
		} else if (1 == jzh) {
			cyRundata[3] = vL;
			cyRundata[4] = vH;
		} else if (3 == jzh) {
			jyRundata[9] = vL;
			jyRundata[10] = vH;
		}
	}

	/**
	 * Each later per-unit reading has a fixed slot: unit 1 uses cyRundata 13-20, unit 2 uses
	 * 21-28, and unit 3 uses jyRundata 11-18.
	 */
	public static void setGw2(int jzh, byte vH, byte vL) {
		if (1 == jzh) {
			cyRundata[15] = vL;
			cyRundata[16] = vH;
		} else if (2 == jzh) {
			cyRundata[23] = vL;
			cyRundata[24] = vH;
		} else if (3 == jzh) {
			jyRundata[13] = vL;
			jyRundata[14] = vH;
		}
	}

	public static void setGy2(int jzh, byte vH, byte vL) {
		if (1 == jzh) {
			cyRundata[13] = vL;
			cyRundata[14] = vH;
		} else if (2 == jzh) {
			cyRundata[21] = vL;
			cyRundata[22] = vH;
		} else if (3 == jzh) {
			jyRundata[11] = vL;
			jyRundata[12] = vH;
		}
	}

	public static void setHw2(int jzh, byte vH, byte vL) {
		if (1 == jzh) {
			cyRundata[19] = vL;
			cyRundata[20] = vH;
		} else if (2 == jzh) {
			cyRundata[27] = vL;
			cyRundata[28] = vH;
		} else if (3 == jzh) {
			jyRundata[17] = vL;
			jyRundata[18] = vH;
		}

	}

	public static void setHy2(int jzh, byte vH, byte vL) {
		if (1 == jzh) {
			cyRundata[17] = vL;
			cyRundata[18] = vH;
		} else if (2 == jzh) {
			cyRundata[25] = vL;
			cyRundata[26] = vH;
		} else if (3 == jzh) {
			jyRundata[15] = vL;
			jyRundata[16] = vH;
		}
	}

	/**
	 * The high byte comes first in the parameters yet still goes to the higher index 30.
	 */
	public static void setCyFbbDl(byte ivh, byte ivl) {
		cyRundata[30] = ivh;
		cyRundata[29] = ivl;
	}

	public static void setLl1(byte vH, byte vL) {
		cyRundata[32] = vH;
		cyRundata[31] = vL;
	}
	
	public static void setXhbDl(int jzh,byte vH, byte vL) {
		if (1 == jzh) {
			cyRundata[34] = vH;
			cyRundata[33] = vL;
		} else if (2 == jzh) {
			cyRundata[38] = vH;
			cyRundata[37] = vL;
		} else if (3 == jzh) {
			jyRundata[24] = vH;
			jyRundata[23] = vL;
		}
	}

	public static void setLl2(int jzh, byte vH, byte vL) {
		if (1 == jzh) {
			cyRundata[36] = vH;
			cyRundata[35] = vL;
		} else if (2 == jzh) {
			// Unit 2 clears cyRundata 39-40 and puts its reading in jyRundata 21-22 instead.
			cyRundata[40] = 0;
			cyRundata[39] = 0;
			jyRundata[22] = vH;
			jyRundata[21] = vL;
		} else if (3 == jzh) {
			jyRundata[26] = vH;
			jyRundata[25] = vL;
		}
	}

	public static void setBsbWarn(byte vH, byte vL) {
		// Each byte is promoted to int and shifted arithmetically, keeping the sign: 0x0C becomes
		// 0x03, and 0x80 (-128) becomes 0xE0 (-32).
		jyRundata[28] = (byte) (vH >> 2);
		jyRundata[27] = (byte) (vL >> 2);

		cyRundata[42] = vH;
		cyRundata[41] = vL;  
	}
}
