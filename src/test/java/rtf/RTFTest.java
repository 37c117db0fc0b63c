/*
 * End-to-end tests of the RTF and CyRTF bridges, each run as a child process on four pseudo ports.
 * The test plays masters B and D, which set frequencies and read sampled data; the 51 MCU X, which
 * is polled with the combined frequencies; and the pump Y, which is queried with Modbus 03 and 06.
 * The checks cover which MCU bytes each master's reply is built from, forwarding of 0x71,
 * rejection of bad MCU replies, and shutdown through a second process started with exit.
 */
package rtf;

import static org.junit.Assert.assertArrayEquals;
import static testing.PtyPorts.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import testing.Child;
import testing.PtyPorts;
import testing.PtyPorts.Dev;
import utils.CRC16;
import utils.ModbusUtil;

/**
 * RTF/CyRTF 以子进程启动，测试扮演春缘B、绝缘厂D、51单片机X、分部泵Y
 */
public class RTFTest {

	/** 51单片机回复：[0]机组数，其后第i字节为i */
	static byte[] m51Reply(int jzs, int len) {
		byte[] r = new byte[len];
		r[0] = (byte) jzs;
		for (int i = 1; i < len; i++) {
			r[i] = (byte) i;
		}
		return r;
	}

	/** 分部泵 03 回复一个寄存器 */
	static byte[] pump03(int val) {
		// Address 9, function 3, byte count 2, the value high byte first, then two bytes that
		// pad_modbus_crc16 fills with the CRC.
		byte[] r = bytes(9, 3, 2, val >> 8, val, 0, 0);
		CRC16.pad_modbus_crc16(r);
		return r;
	}

	/** 等待分部泵的请求 req 并回复 res */
	static void answerPump(Dev y, byte[] req, byte[] res) throws Exception {
		// Skips up to five 8-byte frames that differ from req, such as repeated polls, before
		// failing.
		for (int i = 0; i < 5; i++) {
			if (Arrays.equals(req, y.read(8, 3000))) {
				y.write(res);
				return;
			}
		}
		throw new AssertionError("分部泵未收到请求");
	}

	/** 主站发送：与上一帧间隔超过监听器的 recvTimeout(100ms) 才算新帧 */
	static void send(Dev master, byte[] req) throws Exception {
		// The 150 ms pause exceeds the listener's 100 ms frame gap, and drain drops leftover bytes
		// so the next read sees only this reply.
		Thread.sleep(150);
		master.drain();
		master.write(req);
	}

	static byte[] ask(Dev master, byte[] req, int len) throws Exception {
		send(master, req);
		return master.read(len, 2000);
	}

	@Test
	public void bridgesMastersMcuAndPump() throws Exception {
		try (PtyPorts ports = new PtyPorts("COM1", "COM3", "COM5", "COM7")) {
			Dev cyB = ports.dev("COM1"), jyD = ports.dev("COM3"), x = ports.dev("COM5"), y = ports.dev("COM7");
			try (Child rtf = new Child(ports.dir, "rtf.RTF")) {
				assertTrue(rtf.await("启动成功", 10000));
				// 0xF4, 0x01 and 0x20, 0x03 are 500 and 800, low byte first.
				assertEquals(29, ask(jyD, bytes(0x70, 0xF4, 0x01, 0x20, 0x03), 29).length); // jyPl = 500, 800
				// Sent without send()'s pause, right after the previous reply, yet still answered
				// as its own command.
				jyD.write(bytes(0x70, 0xF4, 0x01, 0x20, 0x03)); // 上一命令处理后100ms内到达的新命令
				assertEquals(29, jyD.read(29, 2000).length);
				assertEquals(43, ask(cyB, bytes(0x70, 10, 0, 20, 0, 30, 0), 43).length); // cyPl = 10, 20, 30

				// Bytes 55 and 56 become 0x9c and 0xc5; D's reply later carries them shifted right
				// by 2: 0x27 and 0x31.
				byte[] req = null, m51 = m51Reply(3, 57);
				m51[55] = (byte) 0x9c; // 补水泵报警字、断线字，最高位置位
				m51[56] = (byte) 0xc5;
				// Answers at most three MCU polls, stopping once a poll carries the frequencies
				// set by both masters.
				for (int i = 0; i < 3 && !Arrays.equals(req, bytes(0x70, 10, 0, 30, 0, 20, 0, 0x20, 0x03)); i++) {
					req = x.read(9, 7000);
					x.write(m51);
				}
				assertArrayEquals(bytes(0x70, 10, 0, 30, 0, 20, 0, 0x20, 0x03), req);
				// Gives the bridge time to take in the last MCU reply before B asks for data.
				Thread.sleep(600);
				// 春缘：机组数2，单片机第1-2字节水位，13-14 1号一网回温，7-12 一网供压、供温、回压，3-4 2号一网回温，
				// 15-30 1、2号二网供压、供温、回压、回温，39-42 分部泵电流、一网流量，47-48 1号、43-44 2号循环泵电流，
				// 45-46 1号二网流量，2号二网流量为0，55-56 补水泵报警字、断线字原样
				assertArrayEquals(bytes(2, 1, 2, 13, 14, 7, 8, 9, 10, 11, 12, 3, 4, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
						25, 26, 27, 28, 29, 30, 39, 40, 41, 42, 47, 48, 45, 46, 43, 44, 0, 0, 0x9c, 0xc5),
						ask(cyB, bytes(0x70, 10, 0, 20, 0, 30, 0), 43));

				// 71 由春缘、绝缘厂转给单片机（绝缘厂的机组号为3）
				send(cyB, bytes(0x71, 1, 0xE8, 0x03));
				assertArrayEquals(bytes(0x71, 1, 0xE8, 0x03), x.read(4, 3000));
				send(jyD, bytes(0x71, 2, 0x10, 0x27));
				// D's unit 2 is forwarded as unit 3, with 0x2710 = 10000 unchanged.
				assertArrayEquals(bytes(0x71, 3, 0x10, 0x27), x.read(4, 3000));

				// 分部泵：读电流，读给定频率，与绝缘厂要求不同时写入
				y.drain();
				answerPump(y, ModbusUtil.enc03(9, 0x0C03, 1), pump03(0x3C5A));
				answerPump(y, ModbusUtil.enc03(9, 0x3000, 1), pump03(0));
				// The pump reports 0 while D asked for 500, so the bridge writes 500 with function
				// 06, and the pump echoes the frame.
				byte[] set = ModbusUtil.enc06(9, 0x3000, 500);
				answerPump(y, set, set);
				// 绝缘厂：机组数1，单片机第1-2字节水位，7-12 一网供压、供温、回压，5-6 3号一网回温，
				// 31-38 3号二网供压、供温、回压、回温，分部泵电流，49-54 2号二网流量、3号循环泵电流与二网流量，
				// 55-56 补水泵报警字、断线字右移2位
				assertArrayEquals(bytes(1, 1, 2, 7, 8, 9, 10, 11, 12, 5, 6, 31, 32, 33, 34, 35, 36, 37, 38, 0x5A, 0x3C,
						49, 50, 51, 52, 53, 54, 0x27, 0x31), ask(jyD, bytes(0x70, 0xF4, 0x01, 0x20, 0x03), 29));

				assertArrayEquals(bytes(0xF2), ask(cyB, bytes(0xF0), 1));
				assertArrayEquals(bytes(0xF1), ask(jyD, bytes(0xF0), 1));

				// The exit process ends with 0, and the running RTF then ends with 1.
				try (Child exit = new Child(null, "rtf.RTF", "exit")) {
					assertEquals(Integer.valueOf(0), exit.waitFor(10));
				}
				assertEquals(Integer.valueOf(1), rtf.waitFor(10));
			}
		}
	}

	@Test
	public void frequencyChangeBeforeMcuPortOpens() throws Exception {
		M51ConnectorX.getInstance().changeYxPl(1, 1000); // 未抛异常：监听器遇异常即退出进程
	}

	@Test
	public void ignoresMcuReplyOfWrongLengthOrJzs() throws Exception {
		try (PtyPorts ports = new PtyPorts("COM1", "COM3", "COM5", "COM7")) {
			Dev cyB = ports.dev("COM1"), x = ports.dev("COM5");
			try (Child rtf = new Child(ports.dir, "rtf.RTF")) {
				assertTrue(rtf.await("启动成功", 10000));
				byte[][] replies = { Arrays.copyOf(m51Reply(3, 57), 56), m51Reply(2, 57) };
				for (byte[] r : replies) {
					assertEquals(9, x.read(9, 7000).length);
					send(cyB, bytes(0x71, 1, 0xE8, 0x03)); // 查询期间变更频率，其后查询失败、串口关闭
					x.write(r);
					Thread.sleep(2500);
					// The reply keeps unit count 2 and water level 0, 0, so the bad MCU reply was
					// not used.
					assertArrayEquals(bytes(2, 0, 0), Arrays.copyOf(ask(cyB, bytes(0x70, 0, 0, 0, 0, 0, 0), 43), 3));
				}
				// 重连后正常回复被采用
				assertEquals(9, x.read(9, 7000).length);
				x.write(m51Reply(3, 57));
				Thread.sleep(600);
				assertArrayEquals(bytes(2, 1, 2), Arrays.copyOf(ask(cyB, bytes(0x70, 0, 0, 0, 0, 0, 0), 43), 3));
			}
		}
	}

	@Test
	public void cyRtfUsesConfiguredMcuAndPumpPorts() throws Exception {
		File cfg = Files.createTempDirectory("cfg").toFile();
		Files.write(new File(cfg, "com.properties").toPath(),
				"comCyB=COM11\ncomJyD=COM13\ncom51X=COM15\ncomJyfY=COM17\n".getBytes());
		try (PtyPorts ports = new PtyPorts("COM11", "COM13", "COM15", "COM17")) {
			Dev cyB = ports.dev("COM11"), jyD = ports.dev("COM13"), x = ports.dev("COM15"), y = ports.dev("COM17");
			// cfg, holding com.properties, is prepended to the classpath; the pty names
			// COM11..COM17 match its entries.
			try (Child cy = new Child(ports.dir, cfg.getPath(), Arrays.<String>asList(), "rtf.CyRTF")) {
				assertTrue(cy.await("启动成功", 10000));
				// 单片机回复之前：机组数 2、1
				assertEquals(2, ask(cyB, bytes(0x70, 0, 0, 0, 0, 0, 0), 43)[0]);
				assertEquals(1, ask(jyD, bytes(0x70, 0, 0, 0, 0), 29)[0]);
				assertArrayEquals(bytes(0xF2), ask(cyB, bytes(0xF0), 1));
				assertEquals(0x70, x.read(9, 7000)[0]);
				answerPump(y, ModbusUtil.enc03(9, 0x0C03, 1), pump03(1));
				try (Child exit = new Child(null, "rtf.CyRTF", "exit")) {
					assertEquals(Integer.valueOf(0), exit.waitFor(10));
				}
				assertEquals(Integer.valueOf(1), cy.waitFor(10));
			}
		}
	}
}
