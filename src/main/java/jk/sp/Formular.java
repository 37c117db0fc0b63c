/*
 * Builds small byte frames of per-station pulse values for a microcontroller link, taking each
 * value from Jxkz.calcJzPl and writing it as 16 bits, low byte first. It also holds helpers for
 * frame size, analog scaling, BCD decoding and socket address text.
 */
package jk.sp;

import java.net.SocketAddress;
import java.util.Arrays;

import jk.slave.Jxkz;

public class Formular {
	public static final byte D_S_PL = 0x70;
	public static final byte D_C_PL = 0x71;
	
	/**
	 * Frame size in bytes: a count of 7 is fixed at 0x59, and any other n gives (6+7n)*2+3, e.g.
	 * n=2 gives 43.
	 */
	public static int calRunPkgBytes(int jzs) {
		if(jzs == 7) {
			return 0x59;
		}
		return (6 + 7 * jzs) * 2 + 1 + 2;
	}
	/**
	 * Multiplies before dividing so integer division does not zero small readings; e.g. 512 of
	 * 1024 with max 100 gives 50.
	 */
	public static int calDl_analog2digit(int a_val, int max_val) {
		return max_val * a_val / 1024;
	}
	
	/**
	 * Scale applied to calcJzPl values in the multi-value frames; encMcuPkg_Pl sends its value
	 * unscaled.
	 */
	public static int McuPkg_Pl_Factor = 10;

	/**
	 * 打包脉冲数据帧: D_S_PL + 各基站脉冲数(低字节在前)
	 */
	public static byte[] encMcuPkg_Pls(int pl1, int[] pl2, int bpqKG){
		// A length of 7 is encoded as 6. The loop runs jzh from 0 to jzs_ inclusive and fills all
		// 3 + 2*jzs_ bytes, e.g. a length of 3 gives 9 bytes holding jzh 0..3.
		int jzs_ = pl2.length;
		if(jzs_ == 7) {
			jzs_ = 6;
		}
		byte[] buf = new byte[3 + jzs_ * 2];
		Arrays.fill(buf, (byte)0);
		int idx = 0;
		int jzh = 0;
		int pl = 0;
		buf[idx++] = Formular.D_S_PL;
		for(; jzh <= jzs_; ++jzh) {
			pl = Jxkz.calcJzPl(jzh) * McuPkg_Pl_Factor;
			buf[idx++] = (byte)(pl & 0xff);
			buf[idx++] = (byte)((pl>>8)&0xff);
		}
		return buf;
	}
	
	public static void c3_fixread_req_fill_pl(byte[] req, int pl1w, int[] pl2w, int plkg) {
		int pl1 = 0;
		int pl2 = 0;
		// Request byte 1 selects the pair. The value 16 fills stations 0 and 1; anything else
		// fills station 2 and, only when pl2w has more than 2 entries, station 3, otherwise 0.
		// Bytes 2..5 are overwritten, so req needs at least 6 bytes.
		if(req[1] == 16) {
			pl1 = Jxkz.calcJzPl(0) * McuPkg_Pl_Factor;
			pl2 = Jxkz.calcJzPl(1) * McuPkg_Pl_Factor;
		} else {
			pl1 = Jxkz.calcJzPl(2) * McuPkg_Pl_Factor;
			if(pl2w.length > 2) {
				pl2 = Jxkz.calcJzPl(3) * McuPkg_Pl_Factor;
			}
		}
		int idx = 2;
		req[idx++] = (byte)(pl1 & 0xff);
		req[idx++] = (byte)((pl1 >> 8) & 0xff);
		req[idx++] = (byte)(pl2 & 0xff);
		req[idx++] = (byte)((pl2 >> 8) & 0xff);
	}

	public static byte[] encMcuPkg_Pl(int jzh, int pl, int bpqKG){
		byte[] buf = new byte[4];
		Arrays.fill(buf, (byte)0);
		int idx = 0;
		int val = Jxkz.calcJzPl(jzh);
		buf[idx++] = D_C_PL;
		buf[idx++] = (byte)(jzh);
		buf[idx++] = (byte)(val & 0xff);
		buf[idx++] = (byte)((val>>8)&0xff);
		return buf;
	}

	/**
	 * A nibble above 9 decodes as 0, e.g. 0x4A gives 40; the two-byte form gives hv*100+lv, so
	 * 0x12,0x34 gives 1234.
	 */
	public static byte bcd8421Decode(byte bcd8421) {
		int h = (bcd8421 >> 4) & 0xf;
		if(h > 9) h = 0;
		int l = (bcd8421)&0xf;
		if(l > 9) l = 0;
		return (byte) (h * 10 + l);
	}
	public static short bcd8421Decode(byte hv, byte lv) {
		int h = bcd8421Decode(hv);
		int l = bcd8421Decode(lv);
		return (short) (h * 100 + l);
	}
	public static String getIp(SocketAddress sktAddr) {
		String adr = sktAddr.toString();
		// Keeps the text between the first '/' and the last ':', so "host/a.b.c.d:port" gives
		// "a.b.c.d".
		String ip = adr.substring(adr.indexOf('/') + 1, adr.lastIndexOf(':'));
		return ip;
	}
}
