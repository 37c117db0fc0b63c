/*
 * Runs gartelix.daemon.WinService in three child processes against utils.M51Util and checks the
 * exit code and output of start, stop and an unknown command. All three are started together in
 * the try header and run at the same time.
 */
package gartelix.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testing.Child;

/**
 * start 带参数调用 main，stop 终止，未知命令打印用法（run 见 KzbRtxHqmyComXTest）
 */
public class WinServiceTest {

	@Test
	public void startStopAndUsage() throws Exception {
		// Builds a 29-byte hex argument: "01" followed by 28 "00" pairs, 58 characters in all.
		StringBuilder hex = new StringBuilder("01");
		for (int i = 1; i < 29; i++) {
			hex.append("00");
		}
		try (Child start = new Child(null, "gartelix.daemon.WinService", "start", "utils.M51Util", hex.toString());
				Child stop = new Child(null, "gartelix.daemon.WinService", "stop", "utils.M51Util");
				Child bad = new Child(null, "gartelix.daemon.WinService", "restart", "utils.M51Util")) {
			assertEquals(Integer.valueOf(0), start.waitFor(20));
			assertTrue(start.output().contains("Start utils.M51Util.main([01"));
			assertTrue(start.output().contains("机组数"));
			assertEquals(Integer.valueOf(0), stop.waitFor(20));
			assertTrue(stop.output().contains("Stop utils.M51Util"));
			assertEquals(Integer.valueOf(1), bad.waitFor(20));
			assertTrue(bad.output().contains("Usage: gartelix.daemon.WinService"));
		}
	}
}
