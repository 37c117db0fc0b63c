/*
 * Exercises the control-board relay hqmy.KzbRtxHqmyComX over four pseudo ports. The test answers
 * the relay's polls to boards 0x13 and 0x21 on the com51 side, and queries the relay as the Dyj,
 * Jt and Hq masters. Each round the relay polls 0x13 and then 0x21 with 8-byte CRC frames, and
 * each master's 28-byte answer is assembled from bytes of both board replies. The last test calls
 * parse1 and parse2 directly to check how a bad reply is filled in and how the disconnect counters
 * reset.
 */
package hqmy;

import static org.junit.Assert.assertArrayEquals;
import static testing.PtyPorts.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jk.utils.CRC16;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

import testing.Child;
import testing.PtyPorts;
import testing.PtyPorts.Dev;

/**
 * 控制板转接：测试扮演控制板 0x13、0x21（com51）与 Dyj、Jt、Hq 主站
 */
public class KzbRtxHqmyComXTest {
	static final byte[] OK = { 0x11, 0x4f, 0x4b };

	/**
	 * pad_modbus_crc16 overwrites the last two bytes, so callers pass two trailing zeros as room
	 * for the CRC.
	 */
	static byte[] crc(int... v) {
		byte[] f = bytes(v);
		CRC16.pad_modbus_crc16(f);
		return f;
	}

	/** 控制板回复：[0]地址，其后第i字节为 base+i */
	static byte[] board(int addr, int base, int len) {
		byte[] r = new byte[len];
		r[0] = (byte) addr;
		// For board(0x13, 0x40, 56), r[1] is 0x41 and r[27] is 0x5b, which is why the Dyj answer
		// below ends in 5b.
		for (int i = 1; i < len; i++) {
			r[i] = (byte) (base + i);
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

	/** 主站 0x10 请求（频率置0）的回复 */
	static String answer(Dev master) throws Exception {
		// Hex-encoding lets expected answers be written as strings; a short read shows up as a
		// shorter string.
		return Hex.encodeHexString(ask(master, bytes(1, 0x10, 0, 0, 0, 0), 28));
	}

	@Test
	public void pollsBoardsAndAnswersMasters() throws Exception {
		try (PtyPorts ports = new PtyPorts("COM1", "COM2", "COM3", "COM4")) {
			Dev kzb = ports.dev("COM1"), dyj = ports.dev("COM2"), jt = ports.dev("COM3"), hq = ports.dev("COM4");
			try (Child x = new Child(ports.dir, null, Arrays.asList(props("COM1", "COM2", "COM3", "COM4")),
					"hqmy.KzbRtxHqmyComX", "start")) {
				// The 0x13 handshake comes first and gets 10 s, which also covers the child JVM's
				// start-up.
				assertArrayEquals(crc(0x13, 0xf0, 0, 0), kzb.read(4, 10000));
				kzb.write(0x13, 0x4f, 0x4b);
				assertArrayEquals(crc(0x21, 0xf0, 0, 0), kzb.read(4, 3000));
				kzb.write(0x21, 0x4f, 0x4b);

				// 第1轮：1#带Dyj频率，2#带Jt、Hq的后两字节；频率初值2000
				assertArrayEquals(crc(0x13, 0x10, 0xd0, 0x07, 0xd0, 0x07, 0, 0), kzb.read(8, 5000));
				// The poll just read carries 0xd0, 0x07 twice: 0x07d0 = 2000, low byte first.
				kzb.write(board(0x13, 0x40, 56)); // 1#第i字节 0x40+i
				assertArrayEquals(crc(0x21, 0x10, 0xd0, 0x07, 0xd0, 0x07, 0, 0), kzb.read(8, 4000));
				kzb.write(board(0x21, 0x80, 28)); // 2#第i字节 0x80+i
				// Dyj：1#[1]&0x33，1#[2-27]
				assertEquals("1101" + "42434445464748494a4b4c4d4e4f505152535455565758595a5b", answer(dyj));
				// Jt：1#[1]第6位→0x20，1#[28-29]、[40-41]，2#[2-3]，1#[8-9]，2#[4-5]，1#[12-17]、[30-39]
				assertEquals("1120" + "5c5d" + "6869" + "8283" + "4849" + "8485" + "4c4d4e4f5051" + "5e5f6061626364656667",
						answer(jt));
				// Hq：2#[1]&0x33，1#[52-55]，2#[6-7]，1#[8-9]，2#[10-11]，1#[12-17]、[42-51]
				assertEquals("1101" + "74757677" + "8687" + "4849" + "8a8b" + "4c4d4e4f5051" + "6a6b6c6d6e6f70717273",
						answer(hq));

				jt.write(1, 0x20); // 一帧分段到达
				Thread.sleep(200);
				// Completes the split Jt frame as 1, 0x20, 0x88, 0x13, 0, 0, setting Jt to 0x1388
				// = 5000. The relay must join the two pieces across the 200 ms gap.
				assertArrayEquals(OK, ask(jt, bytes(0x88, 0x13, 0, 0), 3));
				assertArrayEquals(OK, ask(hq, bytes(1, 0xf0, 0, 0, 0, 0), 3));
				// 第2轮：1#带Jt、Hq的前两字节，Jt已由主站设为5000，Hq由主站设为0
				assertArrayEquals(crc(0x13, 0x12, 0x88, 0x13, 0, 0, 0, 0), kzb.read(8, 6000));
				kzb.write(board(0x13, 0x04, 56)); // 1#第i字节 0x04+i
				assertArrayEquals(crc(0x21, 0x10, 0, 0, 0, 0, 0, 0), kzb.read(8, 4000));
				kzb.write(board(0x21, 0xc0, 28)); // 2#第i字节 0xc0+i
				assertEquals("1101" + "060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", answer(dyj));
				// 1#[1]第2位→0x02
				assertEquals("1102" + "2021" + "2c2d" + "c2c3" + "0c0d" + "c4c5" + "101112131415" + "22232425262728292a2b",
						answer(jt));
				// Flag bytes in round 2: Hq's 2#[1] is 0xc1, and 0xc1 & 0x33 = 0x01; Jt's 0x02
				// comes from 1#[1] = 0x05, which has bit 2 set.
				assertEquals("1101" + "38393a3b" + "c6c7" + "0c0d" + "cacb" + "101112131415" + "2e2f3031323334353637",
						answer(hq));

				// 1#无回复：两次、一次正常、再两次，未连续4次则不退出
				for (int r : new int[] { 0, 0, 1, 0, 0 }) {
					// Each pass reads any 8-byte poll; after an unanswered poll, the next one
					// comes only after the relay's own wait, so 6 s are allowed.
					assertEquals(8, kzb.read(8, 6000).length);
					if (r == 1) {
						kzb.write(board(0x13, 0x40, 56));
						assertEquals(8, kzb.read(8, 4000).length);
						kzb.write(board(0x21, 0x80, 28));
					}
				}
				assertEquals(8, kzb.read(8, 6000).length);
			}
		}
	}

	/**
	 * 一块控制板握手回复不符、其后无回复时重试3轮后以另一块继续（经 WinService run 启动）；全部无回复时退出
	 */
	@Test
	public void handshakeFailures() throws Exception {
		try (PtyPorts one = new PtyPorts("COM1", "COM2", "COM3", "COM4");
				PtyPorts none = new PtyPorts("COM1", "COM2", "COM3", "COM4")) {
			Dev kzb = one.dev("COM1");
			// Opens the device end of the second port set and never writes to it, so every
			// handshake of the dead child goes unanswered.
			none.dev("COM1");
			try (Child x = new Child(one.dir, null, Arrays.asList(props("COM1", "COM2", "COM3", "COM4")),
					"gartelix.daemon.WinService", "run", "hqmy.KzbRtxHqmyComX");
					Child dead = new Child(none.dir, null, Arrays.asList(props("COM1", "COM2", "COM3", "COM4")),
							"hqmy.KzbRtxHqmyComX", "start")) {
				int tries21 = 0;
				byte[] f;
				// Loops while handshake frames keep arriving; it stops at the first poll frame
				// (f[1] not 0xf0) or at a read that times out short.
				while ((f = kzb.read(4, 10000)).length == 4 && f[1] == (byte) 0xf0) {
					if (f[0] == 0x13) {
						kzb.write(0x13, 0x4f, 0x4b);
					} else if (tries21++ == 0) {
						kzb.write(0x21, 0x45, 0x52); // 回复不是OK，其后无回复
					}
				}
				assertEquals(3, tries21);
				assertArrayEquals(bytes(0x13, 0x10), Arrays.copyOf(f, 2)); // 握手后轮询1#
				assertTrue(x.output().contains("0x13=true") && x.output().contains("0x21=false"));

				// 全部无回复：3轮后握手异常退出
				assertEquals(Integer.valueOf(1), dead.waitFor(30));
				assertTrue(dead.output().contains("全部握手失败"));
			}
		}
	}

	@Test
	public void badBoardReplyFillsDisconnectPattern() {
		// Built without start, so replies can be fed straight to parse1 and parse2, and dyjRd,
		// hqRd, jtRd and the dx counters read back.
		KzbRtxHqmyComX x = new KzbRtxHqmyComX("COM1", "COM2", "COM3", "COM4");
		byte[] wrongAddr = board(0x14, 0x40, 56);
		// Address 0x14 matches neither board. Dyj byte 1 still takes reply[1] & 0x33 (0x41 & 0x33
		// = 0x01), while bytes 2..27 get 0xef at even and 0xfe at odd indexes.
		x.parse1(wrongAddr, 56);
		assertEquals(wrongAddr[1] & 0x33, x.dyjRd[1]);
		for (int i = 2; i < 28; i++) {
			assertEquals(i % 2 == 0 ? (byte) 0xef : (byte) 0xfe, x.dyjRd[i]);
		}
		x.parse2(board(0x21, 0x40, 28), 27); // 字节数不符
		assertArrayEquals(bytes(0xef, 0xfe), Arrays.copyOfRange(x.hqRd, 6, 8));
		assertArrayEquals(bytes(0xef, 0xfe), Arrays.copyOfRange(x.jtRd, 6, 8));
		// 正常回复后重新计数：只有连续的错误回复才退出
		x.parse1(board(0x13, 0x40, 56), 56);
		x.parse2(board(0x21, 0x40, 28), 28);
		assertEquals(0, x.dxTimes1);
		assertEquals(0, x.dxTimes2);
	}
}
