/*
 * Decodes packed BCD and 16-bit values from two bytes. Unlike Formular's decoder, a 0xF nibble
 * counts as 0 and any other nibble above 9 makes the result -1, which the two-byte form passes on.
 */
package jk.utils;

public class BCDCodec {
	public static byte bcd8421Decode(byte bcd8421) {
		int h = (bcd8421 >> 4) & 0xf;
		if(h == 0x0F) h = 0; else if(h > 9) return -1;
		int l = (bcd8421)&0xf;
		if(l == 0x0F) l = 0; else if(l > 9) return -1;
		return (byte) (h * 10 + l);
	}
	public static int bcd8421Decode(byte hv, byte lv) {
		int h = bcd8421Decode(hv);
		if(h < 0) return -1;
		int l = bcd8421Decode(lv);
		if(l < 0) return -1;
		return h * 100 + l;
	}
	/**
	 * Sign and magnitude, not two's complement: bit 15 is the sign and bits 0-14 the size, so
	 * 0x8f,0x80 gives -3968.
	 */
	public static int decSignedLl(byte hv, byte lv) {
		int v = hv & 0x7F;
		v <<= 8;
		v |= lv & 0xFF;
		return (hv & 0x80) == 0 ? v : -v;
	}
	public static int decUnsignedShort(byte hv, byte lv) {
		int v = hv & 0xff;
		v <<= 8;
		v |= lv & 0xFF;
		return v;
	}
	public static void main(String[] args) {
		System.out.println(decSignedLl((byte)0x8f, (byte)0x80));
		System.out.println(decSignedLl((byte)0xfe, (byte)0xef));
		System.out.println(decSignedLl((byte)0xff, (byte)0xff));
	}
}
