/*
 * Integration tests of JkSlaver against a live redis instance chosen by -DredisUrl. Class setup
 * deletes the T1/T9 keys, seeds fzsd:default, and writes slave.json and a saved ctrl file into a
 * temp directory set as user.dir. It then calls JkSlaver.main once, so every test shares its
 * static site and datCtrl. The tests cover the merge of local and redis settings, publishing on
 * fzkz:<code>, sample upload under fzsj:t1:*, json file transfer through the fzsd hash, and
 * loading and saving of ctrl files.
 */
package jk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;

import jk.dat.CtrlDat;
import jk.dat.RunDat;
import jk.redis.Updator;
import jk.slave.Jxkz;
import jk.slave.SlaveSite;
import jk.utils.JkUtil;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * 前置机与真实 redis（-DredisUrl）
 */
public class JkSlaverTest {
	static File dir;

	static Jedis jedis() {
		return Updator.getJedis();
	}

	interface Cond {
		boolean ok() throws Exception;
	}

	/**
	 * Polls c every 50 ms up to 100 times (about 5 s), then asserts once more, so a condition that
	 * is still false fails the test.
	 */
	static void waitFor(Cond c) throws Exception {
		for (int i = 0; i < 100 && !c.ok(); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.ok());
	}

	/** 分站 T1：本地 ctrl.json 已有设定，redis 只有 fzsd:default */
	@BeforeClass
	public static void startSlaver() throws Exception {
		try (Jedis j = jedis()) {
			// Deletes keys left by earlier runs, so fzsd:t1 holds only what the slaver writes
			// itself.
			j.del("fzsd:default", "fzsd:t1", "fzsd:t9", "fzlive", "fzsj:t1:sw00");
			j.hset("fzsd:default", "pl10", "11");
			j.hset("fzsd:default", "pl21", "21");
			j.hset("fzsd:default", "dmps", "false");
		}
		dir = Files.createTempDirectory("jk").toFile();
		FileUtils.writeStringToFile(new File(dir, "slave.json"), "{\"code\":\"T1\",\"areaCount\":2}", "utf8");
		CtrlDat local = new CtrlDat("T1", 2);
		local.SbPlS1 = 7;
		local.SbPlS2 = new int[] { 8, 9 };
		local.bpqKG = 3;
		// The saved values 7, {8, 9} and 3 differ from the defaults pl10=11 and pl21=21, so the
		// first test can tell which source won.
		JkUtil.saveCtrlDat(dir, local);
		System.setProperty("user.dir", dir.getPath());
		JkSlaver.main(new String[0]);
	}

	@Test
	public void newStationSavesLocalSettingsThenPublishAppliesItsSettings() throws Exception {
		waitFor(() -> JkSlaver.site.missRd.contains("dmps")); // 首次更新完毕：dmps 最后处理
		assertEquals(7, JkSlaver.datCtrl.SbPlS1); // 本分站的设定优先于默认
		assertArrayEquals(new int[] { 8, 9 }, JkSlaver.datCtrl.SbPlS2);
		try (Jedis j = jedis()) {
			// The slaver writes its settings back under pl10 for SbPlS1, pl2N for SbPlS2[N-1] and
			// plkg for bpqKG, together with both json files.
			Map<String, String> m = j.hgetAll("fzsd:t1");
			assertEquals("7", m.get("pl10"));
			assertEquals("9", m.get("pl22"));
			assertEquals("3", m.get("plkg"));
			assertTrue(m.get("ctrl.json").contains("\"SbPlS2\":[8,9]"));
			assertTrue(m.get("slave.json").contains("\"code\":\"T1\""));
		}

		// 通知本分站后立即生效，分站设定优先于默认
		try (Jedis j = jedis()) {
			j.hset("fzsd:t1", "pl10", "44");
			j.publish("fzkz:t2", "1");
			Thread.sleep(1000);
			assertFalse(JkSlaver.datCtrl.SbPlS1 == 44); // 其他分站的通知不处理

			j.hset("fzsd:t1", "pl10", "33");
			j.hset("fzsd:t1", "pl22", "22");
			j.hset("fzsd:t1", "plkg", "5");
			j.hset("fzsd:t1", "kzms", "2");
			j.hset("fzsd:t1", "dmps", "true");
			j.hset("fzsd:t1", "passwdMd5", "abc");
			j.hset("fzsd:t1", "jxjh", "x=>1=2021-02-17T11:40/P10M/P60M/2021-02-19T11:45");
			j.publish("fzkz:t1", "1");
		}
		waitFor(() -> !JkSlaver.site.missRd.contains("dmps")); // dmps 最后处理
		assertEquals(33, JkSlaver.datCtrl.SbPlS1);
		// pl22=22 replaces only SbPlS2[1]; SbPlS2[0] keeps the local 8.
		assertArrayEquals(new int[] { 8, 22 }, JkSlaver.datCtrl.SbPlS2);
		assertEquals(5, JkSlaver.datCtrl.bpqKG);
		assertEquals(2, Jxkz.getKzms());
		assertEquals("abc", JkSlaver.PWD);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		assertTrue(Jxkz.isInJxsd(1, df.parse("2021-02-17T11:45").getTime()));
	}

	@Test
	public void uploadRtd2redisWritesSamples() throws Exception {
		RunDat d = new RunDat();
		d.code = "T1";
		d.count = 2;
		d.Sw = 150;
		d.bpqKG = 5;
		d.GsWdS1 = 11;
		d.GsYlS1 = 12;
		d.HsYlS1 = 13;
		d.CtrlPlS1 = 14;
		d.SbDlS1 = 15;
		d.LlS1 = 16;
		d.ErrCodeS1 = 17;
		d.HsWdS1 = new int[] { 40, 41 };
		d.GsWdS2 = new int[] { 61, 62 };
		d.HsWdS2 = new int[] { 63, 64 };
		d.GsYlS2 = new int[] { 65, 66 };
		d.HsYlS2 = new int[] { 67, 68 };
		d.CtrlPlS2 = new int[] { 69, 70 };
		d.SbDlS2 = new int[] { 71, 72 };
		d.LlS2 = new int[] { 73, 74 };
		d.ErrCodeS2 = new int[] { 75, 76 };
		Updator.uploadRtd2redis(d, "COM9");
		// 开关 kg 取 bpqKG=5 的第0、1、2位
		String[] expected = { "sw00=150", "gw10=11", "hw11=40", "hw12=41", "gy10=12", "hy10=13", "kg10=1", "pl10=14",
				"dl10=15", "ll10=16", "ec10=17", "gw21=61", "hw21=63", "gy21=65", "hy21=67", "kg21=0", "pl21=69",
				"dl21=71", "ll21=73", "ec21=75", "gw22=62", "hw22=64", "gy22=66", "hy22=68", "kg22=1", "pl22=70",
				"dl22=72", "ll22=74", "ec22=76", "jzs=2", "plkg=5", "kgzt=5" };
		// hw11/hw12 come from the two HsWdS1 entries; every other S1 value maps to one key ending
		// in 10, and each S2 value of unit N to one ending in 2N.
		try (Jedis j = jedis()) {
			for (String e : expected) {
				String[] kv = e.split("=");
				assertEquals(e, kv[1], j.get("fzsj:t1:" + kv[0]));
			}
			// Sample keys carry an expiry, so a positive TTL is expected.
			assertTrue(j.ttl("fzsj:t1:sw00") > 0);
			assertTrue(j.get("fzsj:t1:time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertTrue(j.hget("fzlive", "t1").startsWith("jkf: Ver="));
			assertEquals("COM9", j.hget("fzsd:t1", "comPort"));
		}
	}

	@Test
	public void jsonFilesGoToAndComeFromFzsd() throws Exception {
		File slave = new File(dir, "s.json"), ctrl = new File(dir, "c.json"), out = new File(dir, "dl/slave.json");
		FileUtils.writeStringToFile(slave, "s1", "utf8");
		FileUtils.writeStringToFile(ctrl, "c1", "utf8");
		// Both calls return true, but the second leaves the stored s1 in place.
		assertTrue(Updator.initUploadJsonFile("T9", slave, ctrl));
		FileUtils.writeStringToFile(slave, "s2", "utf8");
		assertTrue(Updator.initUploadJsonFile("T9", slave, ctrl));
		try (Jedis j = jedis()) {
			assertEquals("s1", j.hget("fzsd:t9", "slave.json")); // 不覆盖
			assertTrue(Updator.uploadFileToFzsd("T9", "slave.json", slave));
			assertEquals("s2", j.hget("fzsd:t9", "slave.json"));
		}
		assertTrue(Updator.downloadFileFromRedis("T9", "slave.json", out));
		assertEquals("s2", FileUtils.readFileToString(out, "utf8"));
		// A missing hash field makes the download return false.
		assertFalse(Updator.downloadFileFromRedis("T9", "nothing.json", out));
	}

	@Test
	public void loadCtrlDatCreatesDefaultsThenReadsSaved() throws Exception {
		File d = Files.createTempDirectory("ctrl").toFile();
		SlaveSite site = new SlaveSite();
		site.code = "X3";
		site.areaCount = 3;
		// With no saved file, loadCtrlDat creates X3-ctrl.json in d and returns a zeroed SbPlS2
		// whose length is areaCount.
		CtrlDat dat = JkUtil.loadCtrlDat(site, d);
		assertTrue(new File(d, "X3-ctrl.json").exists());
		assertArrayEquals(new int[3], dat.SbPlS2);
		dat.SbPlS2[2] = 45;
		dat.bpqKG = 9;
		JkUtil.saveCtrlDat(d, dat);
		// Reloading after the save returns the edited values, so once the file exists it is read
		// instead of the defaults.
		CtrlDat back = JkUtil.loadCtrlDat(site, d);
		assertEquals(45, back.SbPlS2[2]);
		assertEquals(9, back.bpqKG);
	}
}
