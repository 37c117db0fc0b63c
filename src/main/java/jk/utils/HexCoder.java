/*
 * Turns a byte range into lowercase hex, two characters per byte with the high nibble first;
 * offset+len must lie within buf.
 */
package jk.utils;

public class HexCoder {
	
	static char[] hex = new char[]{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	
	public static String hexStr(byte[] buf, int offset, int len) {
		char[] c = new char[len * 2];
		int p = 0;
		for(int i = 0; i < len; i++) {
			c[p++] = hex[(buf[offset + i] >> 4) & 0x0f];
			c[p++] = hex[(buf[offset + i]) & 0x0f];
		}
		return new String(c);
	}
	public static String hexStr(byte[] buf) {
		return hexStr(buf, 0, buf.length);
	}
}
