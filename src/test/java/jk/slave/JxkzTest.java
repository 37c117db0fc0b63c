/*
 * Unit tests of Jxkz memory control and Jxsd time windows. They run on the static JkSlaver.site
 * and JkSlaver.datCtrl, which @Before resets to presets 50 for unit 0 and 21, 22, 23 for units
 * 1..3, switch word 0x5 and mode word 0x2. The tests check window parsing, how mode and window
 * change each unit's frequency and switch bit, and the MCU frames built from those values.
 */
package jk.slave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import jk.JkSlaver;
import jk.dat.CtrlDat;
import jk.sp.Formular;

import org.junit.Before;
import org.junit.Test;

import testing.Child;

/**
 * 记忆控制：机组0 一网，1..3 二网；kg=0101，机组1为记忆方式
 */
public class JxkzTest {
	static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

	static long t(String tm) throws Exception {
		return df.parse(tm).getTime();
	}

	/** 机组1 的计划：now 在时段内或在开始之前 */
	static void planUnit1(boolean inside) {
		// Inside: the start is 5 minutes ago, so now falls within the 10-minute window even after
		// df drops the seconds. Otherwise the start is 24 hours ahead.
		long start = System.currentTimeMillis() + (inside ? -5 : 24 * 60) * 60000L;
		Jxkz.setJxjh("=>1=" + df.format(start) + "/P10M/P60M/2099-01-01T00:00");
	}

	@Before
	public void site() {
		JkSlaver.site = new SlaveSite();
		JkSlaver.site.areaCount = 3;
		JkSlaver.datCtrl = new CtrlDat("T", 3);
		JkSlaver.datCtrl.SbPlS1 = 50;
		JkSlaver.datCtrl.SbPlS2 = new int[] { 21, 22, 23 };
		JkSlaver.datCtrl.bpqKG = 0x5;
		Jxkz.setKzms(0x2);
	}

	@Test
	public void jxsdMainPrintsItsExample() throws Exception {
		String printed = Child.stdoutOf(() -> Jxsd.main(new String[0]));
		String nl = System.lineSeparator();
		assertEquals(String.join(nl, "2021-02-17T11:40/P10M/P60M/2021-02-19T11:45", "\ttrue", "\ttrue", "\tfalse",
				"\tfalse", "\ttrue", "\ttrue", "\ttrue", "\tfalse", "\tfalse", ""), printed);
	}

	@Test
	public void periodBranches() throws Exception {
		assertFalse(new Jxsd("2021-02-17T11:40/P10M/P60M/2021-02-19T11:45").isIn(t("2021-02-17T11:39")));
		Jxsd noCycle = new Jxsd("2021-02-17T11:40/P10M/P5M/2021-02-19T11:45");
		assertTrue(noCycle.isIn(t("2021-02-17T11:45")));
		assertFalse(noCycle.isIn(t("2021-02-17T12:41")));
		assertTrue(new Jxsd("2021-02-17T11:40/P10M/P60M").isIn(t("2099-02-17T11:41"))); // 无结束时刻
	}

	@Test
	public void setJxjhGivesEachUnitItsPlan() throws Exception {
		// Units are single digits: "13" plans units 1 and 3, "2=" plans unit 2, and neither "9"
		// nor "=x" gives unit 9 or 0 a plan.
		Jxkz.setJxjh("jh=>13=2021-02-17T11:40/P10M/P60M/2021-02-19T11:45,9,=x,2=2021-02-18T00:00/P5M/P0M/2021-02-19T00:00");
		long tm = t("2021-02-17T11:45");
		assertTrue(Jxkz.isInJxsd(1, tm));
		assertTrue(Jxkz.isInJxsd(3, tm));
		assertFalse(Jxkz.isInJxsd(2, tm));
		assertTrue(Jxkz.isInJxsd(2, t("2021-02-18T00:04")));
		assertFalse(Jxkz.isInJxsd(9, tm)); // 无"="的项忽略
		assertFalse(Jxkz.isInJxsd(0, tm));
	}

	@Test
	public void plAndKgFollowModeAndPeriod() {
		planUnit1(true);
		// 0x5 turns units 0 and 2 on and units 1 and 3 off. Unit 1, in memory mode and inside its
		// window, stays off, so calcJzkg keeps 0x5 and calcJzPl(1) is 0.
		assertEquals(50, Jxkz.calcJzPl(0)); // 预设方式，开
		assertEquals(0, Jxkz.calcJzPl(1)); // 记忆方式，时段内
		assertEquals(22, Jxkz.calcJzPl(2));
		assertEquals(0, Jxkz.calcJzPl(3)); // 预设方式，关
		assertEquals(0x5, Jxkz.calcJzkg());
		assertEquals(0, Jxkz.calcJzkg(1));

		planUnit1(false);
		// Before its window starts, unit 1 runs at its preset 21 and its bit is added: 0x5 | 0x2 =
		// 0x7.
		assertEquals(21, Jxkz.calcJzPl(1));
		assertEquals(0x7, Jxkz.calcJzkg());
		assertEquals(1, Jxkz.calcJzkg(1));
	}

	@Test
	public void onChangeKgSwitchesModeByPeriod() {
		planUnit1(true);
		Jxkz.onChangeKg(0x0, 0x2); // 时段内开：转预设
		assertFalse(Jxkz.isKzmsJxkz(1));
		Jxkz.onChangeKg(0x2, 0x0); // 时段内关：转记忆
		assertTrue(Jxkz.isKzmsJxkz(1));

		// Unit 3 has no plan, so now counts as outside its window.
		Jxkz.onChangeKg(0x0, 0x8); // 时段外开：转记忆
		assertTrue(Jxkz.isKzmsJxkz(3));
		Jxkz.onChangeKg(0x8, 0x0);
		assertFalse(Jxkz.isKzmsJxkz(3));
		assertEquals(0x2, Jxkz.getKzms());
	}

	@Test
	public void mcuFramesCarryCalculatedPl() {
		planUnit1(false);
		int[] pl2 = JkSlaver.datCtrl.SbPlS2;
		// Expected bytes are ten times each frequency, low byte first: 50 gives 500 = 0x01f4, then
		// 210 and 220, and 0 for unit 3, whose bit is off.
		assertArrayEquals(new byte[] { 0x70, (byte) 0xf4, 1, (byte) 210, 0, (byte) 220, 0, 0, 0 },
				Formular.encMcuPkg_Pls(50, pl2, 0x5));

		byte[] req = new byte[8];
		req[1] = 16;
		// req[1] = 16 gets units 0 and 1 in bytes 2..5; req[1] = 18 gets units 2 and 3.
		Formular.c3_fixread_req_fill_pl(req, 50, pl2, 0x5);
		assertArrayEquals(new byte[] { 0, 16, (byte) 0xf4, 1, (byte) 210, 0, 0, 0 }, req);
		req[1] = 18;
		Formular.c3_fixread_req_fill_pl(req, 50, pl2, 0x5);
		assertArrayEquals(new byte[] { 0, 18, (byte) 220, 0, 0, 0, 0, 0 }, req);

		// The single-unit 0x71 frame carries 22 unscaled, low byte first.
		assertArrayEquals(new byte[] { 0x71, 2, 22, 0 }, Formular.encMcuPkg_Pl(2, 22, 0x5));
	}
}
