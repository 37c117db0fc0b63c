/*
 * Starts hqmy.JksMcuV2_11 on a pseudo serial port and plays its master with 6-byte frames: 0xf0
 * and 0x20 are answered with the OK bytes, and 0x10 with 28 zero bytes.
 */
package hqmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testing.Child;
import testing.PtyPorts;
import testing.PtyPorts.Dev;

public class JksMcuV2_11Test {

	@Test
	public void answersOkAndData() throws Exception {
		byte[] ok = { 0x11, 0x4f, 0x4b };
		try (PtyPorts ports = new PtyPorts("COM1")) {
			Dev master = ports.dev("COM1");
			try (Child mcu = new Child(ports.dir, "hqmy.JksMcuV2_11")) {
				assertTrue(mcu.await("开始监听", 10000));
				master.write(1, 0xf0, 0, 0, 0, 0);
				assertArrayEquals(ok, master.read(3, 2000));
				master.write(1, 0x10, 0, 0, 0, 0);
				assertArrayEquals(new byte[28], master.read(28, 2000));
				master.write(1, 0x20, 0, 0, 0, 0);
				assertArrayEquals(ok, master.read(3, 2000));
				// The lone first byte and the five sent 200 ms later must still be answered as one
				// 0x10 frame.
				master.write(1); // 一帧分段到达
				Thread.sleep(200);
				master.write(0x10, 0, 0, 0, 0);
				assertArrayEquals(new byte[28], master.read(28, 2000));
			}
		}
	}
}
