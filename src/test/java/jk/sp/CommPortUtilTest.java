/*
 * Tests the serial helpers in jk.sp.CommPortUtil and utils.CommPortUtil on pseudo ports. Each test
 * sets comm.dir to the pty directory, opens COM1 in this JVM and plays the device from COM1.dev,
 * sometimes on a helper thread. @After closes the port before the pty pair.
 */
package jk.sp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import javax.comm.SerialPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import testing.Child;
import testing.PtyPorts;
import testing.PtyPorts.Dev;

/**
 * jk.sp.CommPortUtil 与 utils.CommPortUtil，测试在 COM1.dev 端扮演设备
 */
public class CommPortUtilTest {
	PtyPorts ports;
	Dev dev;
	SerialPort sp;

	@Before
	public void open() throws Exception {
		ports = new PtyPorts("COM1", "COM2");
		System.setProperty("comm.dir", ports.dir.getPath());
		dev = ports.dev("COM1");
		sp = CommPortUtil.openSerialPort("COM1");
	}

	@After
	public void close() throws Exception {
		sp.close();
		ports.close();
	}

	/** 设备收到 n 个字节后回复 res */
	void answer(final int n, final byte[] res) {
		// Runs on its own thread because sendAndRecv blocks the test thread; it replies only if
		// all n request bytes arrive within 3 s.
		new Thread(new Runnable() {
			public void run() {
				try {
					if (dev.read(n, 3000).length == n) {
						dev.write(res);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}).start();
	}

	@Test
	public void jkSpSendsReceivesAndListsPorts() throws Exception {
		// Two stray bytes wait in the port before the exchange; the exact rBuf match shows
		// sendAndRecv discards them.
		dev.write(9, 9); // 垃圾数据先被清除
		Thread.sleep(100);
		answer(3, new byte[] { 1, 2, 3, 4 });
		byte[] rBuf = new byte[4];
		assertEquals(4, CommPortUtil.sendAndRecv(sp, new byte[] { 5, 6, 7 }, rBuf, 2000));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, rBuf);

		assertEquals(0, CommPortUtil.send(sp, new byte[] { 8 }));
		assertArrayEquals(new byte[] { 8 }, dev.read(1, 2000));

		CommPortUtil.sendDat(sp, new byte[] { 0x70, 1 }, 100);
		assertArrayEquals(new byte[] { 0x70, 1 }, dev.read(2, 2000));
		dev.write(1, 2, 3);
		byte[] recv = new byte[3];
		assertEquals(3, CommPortUtil.recvDat(sp, recv, 2000));
		assertArrayEquals(new byte[] { 1, 2, 3 }, recv);

		String listed = Child.stdoutOf(() -> CommPortUtil.main(new String[0]));
		// COM1, held open by this JVM, is listed as false and the free COM2 as true.
		assertTrue(listed, listed.contains("COM1=false") && listed.contains("COM2=true"));
		// 另一程序列出：本程序打开的 COM1 被占用
		try (Child other = new Child(ports.dir, "jk.sp.CommPortUtil")) {
			other.waitFor(20);
			assertTrue(other.output(), other.output().contains("COM1=false") && other.output().contains("COM2=true"));
		}
	}

	@Test
	public void utilsSendsReceivesAndListsPorts() throws Exception {
		utils.CommPortUtil.sendDat(sp, new byte[] { 0x71, 3 }, 100);
		assertArrayEquals(new byte[] { 0x71, 3 }, dev.read(2, 2000));
		dev.write(4, 5);
		byte[] recv = new byte[2];
		assertEquals(2, utils.CommPortUtil.recvDat(sp, recv, 2000));
		assertArrayEquals(new byte[] { 4, 5 }, recv);

		String listed = Child.stdoutOf(() -> utils.CommPortUtil.main(new String[0]));
		assertTrue(listed, listed.contains("COM1=false") && listed.contains("COM2=true"));
	}

	@Test
	public void receiveTimeoutThrowsAndShortReplyCounts() throws Exception {
		try {
			CommPortUtil.sendAndRecv(sp, new byte[] { 1 }, new byte[3], 300);
			throw new AssertionError("应超时");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("接收超时"));
		}
		dev.write(1);
		// jk.sp returns the single byte that arrived although three were asked for; utils then
		// finds nothing left and returns 0 after its timeout.
		assertEquals(1, CommPortUtil.recvDat(sp, new byte[3], 500));
		assertEquals(0, utils.CommPortUtil.recvDat(sp, new byte[3], 500));

		// The last argument 100 is the receive timeout: the read returns 0, and open, read and
		// close finish in under 400 ms.
		SerialPort sp2 = utils.SerialPortUtil.open1("t", "COM2", 16, 16, 100);
		long t0 = System.currentTimeMillis();
		assertEquals(0, sp2.getInputStream().read(new byte[1])); // 按给定的接收超时返回
		sp2.close();
		assertTrue(System.currentTimeMillis() - t0 < 400);
	}
}
