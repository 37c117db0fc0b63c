/*
 * Builds small byte packets and helper values. The size formula sizes a run packet from jzs.
 * encMcuPkg_Pls emits D_S_PL followed by pl1 and each pl2 entry as 16-bit little-endian words,
 * each gated by one bit of bpqKG. encMcuPkg_Pl emits D_C_PL for a single jzh. Both encoders
 * multiply by the mutable static McuPkg_Pl_Factor, so changing it affects both. The class also
 * scales analog readings, decodes packed BCD and pulls the host part out of a SocketAddress
 * string.
 */
package utils;

import java.net.SocketAddress;
import java.util.Arrays;

public class Formular{

	public static final byte D_S_PL = 112;
	public static final byte D_C_PL = 113;

	/**
	 * 根据机组数计算发送运行数据包字节数
	 * @param jzs 机组数(UINT8)
	 * @return 数据包字节数
	 */
	public static int calRunPkgBytes(int jzs){
		// jzs 7 returns a fixed 89; the formula would give 1+2+(6+49)*2 = 113. For jzs 2 the
		// formula gives 1+2+(6+14)*2 = 43.
		if(jzs == 7)
			return 89;
		else
			return 1 + 2 + (6 + (1 + 6) * jzs) * 2;
	}
	/**
	 * 模拟量直转数字量
	 */
	public static int calDl_analog2digit(int a_val, int max_val){
		// Multiplying before dividing keeps precision and truncates the result. For example, a_val
		// 512 with max_val 100 gives 50.
		return max_val * a_val / 1024;
	}

	/**
	 * 将17MCU返回的数据包转换为51MCU数据
	 * @param pl1 水位物理值*100
	 * @param pl2 机组功率*10 floor[-350, 350]
	 * @return 51MCU数据包
	 */
	public static int McuPkg_Pl_Factor = 10;
	public static byte[] encMcuPkg_Pls(int pl1, int[] pl2, int bpqKG){
		int jzs_ = pl2. length;
		// Seven entries are capped at six, so pl2[6] is never encoded.
		if(jzs_ == 7)
			jzs_ = 6;
		// One tag byte plus two bytes per word. For example, three pl2 entries give 1 + 4*2 = 9
		// bytes.
		byte[] buf = new byte[1 + (1 + jzs_) * 2];

		Arrays.fill(buf, (byte)0);
		int idx = 0, pl = 0;
		buf[idx ++] = D_S_PL;

		if((bpqKG & 1) == 0)
			pl = 0;
		else
			pl = pl1 * McuPkg_Pl_Factor;
		// Low byte goes first and only 16 bits are kept. For example, pl 12340 (0x3034) is written
		// as 0x34, 0x30.
		buf[idx ++] = (byte)(pl & 0xFF);
		buf[idx ++] = (byte)((pl >> 8) & 0xFF);

		for(int n = 0, jzs = jzs_ - 1; n <= jzs; n ++){
			// The shift happens before the test, so bit n+1 gates pl2[n]. For example, bpqKG 0b101
			// sends pl1 and pl2[1] and zeroes pl2[0].
			bpqKG >>= 1;
			if((bpqKG & 1) == 0)
				pl = 0;
			else
				pl = pl2[n] * McuPkg_Pl_Factor;
			buf[idx ++] = (byte)(pl & 0xFF);
			buf[idx ++] = (byte)((pl >> 8) & 0xFF);
		}

		return buf;
	}

	/**
	 * 将17MCU返回的数据包转换为51MCU数据
	 * @param jzh 机组号(1~)
	 * @param pl 功率*10
	 * @return 51MCU数据包
	 */
	public static byte[] encMcuPkg_Pl(int jzh, int pl, int bpqKG){
		byte[] buf = new byte[1 + 1 + 2];

		Arrays.fill(buf, (byte)0);
		int idx = 0, val = 0;
		buf[idx ++] = D_C_PL;
		buf[idx ++] = (byte)jzh;

		// Bit jzh gates the value, matching encMcuPkg_Pls, where pl2[n] uses bit n+1. Java uses
		// only the low 5 bits of the shift count.
		bpqKG >>= jzh;
		if((bpqKG & 1) == 0)
			val = 0;
		else
			val = pl * McuPkg_Pl_Factor;
		buf[idx ++] = (byte)(val & 0xFF);
		buf[idx ++] = (byte)((val >> 8) & 0xFF);

		return buf;
	}

	/**
	 * Any nibble above 9 becomes 0. For example, 0x47 gives 47 and 0x4A gives 40.
	 */
	public static byte bcd8421Decode(byte bcd8421){
		int h = (bcd8421 >> 4) & 0x0F;
		if(h > 0x09) h = 0;
		int l = bcd8421 & 0x0F;
		if(l > 0x09) l = 0;
		
		return (byte)(h * 10 + l);
	}

	/**
	 * hv supplies the hundreds. For example, 0x12 and 0x34 give 1234.
	 */
	public static short bcd8421Decode(byte hv, byte lv){
		int h = bcd8421Decode(hv);
		int l = bcd8421Decode(lv);
		
		return (short)(h * 100 + l);
	}

	/**
	 * Takes the text between the first '/' and the last ':'. With no '/', indexOf yields -1, so
	 * the substring starts at 0.
	 */
	public static String getIp(SocketAddress sktAddr){
		String adr = sktAddr.toString();
		String ip = adr.substring(adr.indexOf('/') + 1, adr.lastIndexOf(':'));

		return ip;
	}
}
