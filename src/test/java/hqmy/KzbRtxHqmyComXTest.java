package hqmy;

import static org.junit.Assert.assertArrayEquals;
import static testing.PtyPorts.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jk.utils.CRC16;

import org.junit.Test;

import testing.Child;
import testing.PtyPorts;
import testing.PtyPorts.Dev;

/**
 * 控制板转接：测试扮演控制板 0x13、0x21（com51）与 Dyj、Jt、Hq 主站
 */
public class KzbRtxHqmyComXTest {
	static final byte[] OK = { 0x11, 0x4f, 0x4b };

	static byte[] crc(int... v) {
		byte[] f = bytes(v);
		CRC16.pad_modbus_crc16(f);
		return f;
	}

	/** 控制板回复：[0]地址，其后第i字节为 0x40+i */
	static byte[] board(int addr, int len) {
		byte[] r = new byte[len];
		r[0] = (byte) addr;
		for (int i = 1; i < len; i++) {
			r[i] = (byte) (0x40 + i);
		}
		return r;
	}

	static String[] props(String... ports) {
		return new String[] { "-Dcom51=" + ports[0], "-DcomDyj=" + ports[1], "-DcomJt=" + ports[2], "-DcomHq=" + ports[3] };
	}

	static byte[] ask(Dev master, byte[] req, int len) throws Exception {
		master.write(req);
		return master.read(len, 2000);
	}

	@Test
	public void pollsBoardsAndAnswersMasters() throws Exception {
		try (PtyPorts ports = new PtyPorts("COM1", "COM2", "COM3", "COM4")) {
			Dev kzb = ports.dev("COM1"), dyj = ports.dev("COM2"), jt = ports.dev("COM3"), hq = ports.dev("COM4");
			try (Child x = new Child(ports.dir, null, Arrays.asList(props("COM1", "COM2", "COM3", "COM4")),
					"hqmy.KzbRtxHqmyComX", "start")) {
				assertArrayEquals(crc(0x13, 0xf0, 0, 0), kzb.read(4, 10000));
				kzb.write(0x13, 0x4f, 0x4b);
				assertArrayEquals(crc(0x21, 0xf0, 0, 0), kzb.read(4, 3000));
				kzb.write(0x21, 0x4f, 0x4b);

				// 第1轮：1#带Dyj频率，2#带Jt、Hq的后两字节；频率初值2000
				assertArrayEquals(crc(0x13, 0x10, 0xd0, 0x07, 0xd0, 0x07, 0, 0), kzb.read(8, 5000));
				byte[] b1 = board(0x13, 56);
				kzb.write(b1);
				assertArrayEquals(crc(0x21, 0x10, 0xd0, 0x07, 0xd0, 0x07, 0, 0), kzb.read(8, 4000));
				byte[] b2 = board(0x21, 28);
				kzb.write(b2);

				assertArrayEquals(OK, ask(jt, bytes(1, 0x20, 0x88, 0x13, 0, 0), 3));
				assertArrayEquals(OK, ask(hq, bytes(1, 0xf0, 0, 0, 0, 0), 3));
				// 第2轮：1#带Jt、Hq的前两字节，Jt已由主站设为5000
				assertArrayEquals(crc(0x13, 0x12, 0x88, 0x13, 0xd0, 0x07, 0, 0), kzb.read(8, 6000));
				kzb.write(b1);

				byte[] dyjRd = ask(dyj, bytes(1, 0x10, 0, 0, 0, 0), 28);
				assertEquals(0x11, dyjRd[0]);
				assertEquals(b1[1] & 0x33, dyjRd[1]);
				assertArrayEquals(Arrays.copyOfRange(b1, 2, 28), Arrays.copyOfRange(dyjRd, 2, 28));
				byte[] jtRd = ask(jt, bytes(1, 0x10, 0, 0, 0, 0), 28);
				assertArrayEquals(Arrays.copyOfRange(b1, 28, 30), Arrays.copyOfRange(jtRd, 2, 4));
				assertArrayEquals(Arrays.copyOfRange(b2, 2, 4), Arrays.copyOfRange(jtRd, 6, 8));
			}
		}
	}

	/**
	 * 一块控制板握手回复不符时重试3轮后以另一块继续（经 WinService run 启动）；控制板无回复时退出
	 */
	@Test
	public void handshakeFailures() throws Exception {
		try (PtyPorts one = new PtyPorts("COM1", "COM2", "COM3", "COM4");
				PtyPorts none = new PtyPorts("COM1", "COM2", "COM3", "COM4")) {
			Dev kzb = one.dev("COM1");
			none.dev("COM1");
			try (Child x = new Child(one.dir, null, Arrays.asList(props("COM1", "COM2", "COM3", "COM4")),
					"gartelix.daemon.WinService", "run", "hqmy.KzbRtxHqmyComX");
					Child dead = new Child(none.dir, null, Arrays.asList(props("COM1", "COM2", "COM3", "COM4")),
							"hqmy.KzbRtxHqmyComX", "start")) {
				int tries21 = 0;
				byte[] f;
				while ((f = kzb.read(4, 10000)).length == 4 && f[1] == (byte) 0xf0) {
					if (f[0] == 0x13) {
						kzb.write(0x13, 0x4f, 0x4b);
					} else {
						kzb.write(0x21, 0x45, 0x52); // 回复不是OK
						tries21++;
					}
				}
				assertEquals(3, tries21);
				assertArrayEquals(bytes(0x13, 0x10), Arrays.copyOf(f, 2)); // 握手后轮询1#

				// 无回复即接收超时：握手异常退出
				assertEquals(Integer.valueOf(1), dead.waitFor(30));
				assertTrue(dead.output().contains("握手异常"));
			}
		}
	}

	@Test
	public void badBoardReplyFillsDisconnectPattern() {
		KzbRtxHqmyComX x = new KzbRtxHqmyComX("COM1", "COM2", "COM3", "COM4");
		byte[] wrongAddr = board(0x14, 56);
		x.parse1(wrongAddr, 56);
		assertEquals(wrongAddr[1] & 0x33, x.dyjRd[1]);
		for (int i = 2; i < 28; i++) {
			assertEquals(i % 2 == 0 ? (byte) 0xef : (byte) 0xfe, x.dyjRd[i]);
		}
		x.parse2(board(0x21, 28), 27); // 字节数不符
		assertArrayEquals(bytes(0xef, 0xfe), Arrays.copyOfRange(x.hqRd, 6, 8));
		assertArrayEquals(bytes(0xef, 0xfe), Arrays.copyOfRange(x.jtRd, 6, 8));
	}
}
