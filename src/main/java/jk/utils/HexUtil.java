/*
 * Small helpers for bit flags in an int, hex text and byte arrays: concatenation, range copy and
 * little-endian integer bytes, each returning a new array.
 */
package jk.utils;

public class HexUtil {
	public static int ClearBit(int holder, int bit) {
		return holder & ~(1 << bit);
	}
	public static int SetBit(int holder, int bit) {
		return holder | (1 << bit);
	}
	public static boolean isSetBit(int holder, int bit) {
		int mask = (holder >> bit) & 0x01;
		return mask == 1;
	}
	public static String hexEnc(byte[] buf, int offset, int len) {
		StringBuilder sb = new StringBuilder();
		// A byte argument is formatted as its unsigned value, so -1 prints "ff".
		for(int i = offset; i < offset + len; i++)
			sb.append(String.format("%02x", buf[i]));
		return sb.toString();
	}
	public static byte[] array_append(byte[] buf, byte[] append) {
		byte[] n = new byte[buf.length + append.length];
		for(int i = 0; i < buf.length; i++) n[i] = buf[i];
		for(int i = 0; i < append.length; i++) n[i + buf.length] = append[i];
		return n;
	}
	public static byte[] array_copy(byte[] buf, int offset, int len) {
		byte[] n = new byte[len];
		for(int i = 0; i < len; i++) n[i] = buf[i + offset];
		return n;
	}
	/**
	 * Lowest byte first, e.g. 0x1234 with len 3 gives 34 12 00; beyond 4 bytes the arithmetic
	 * shift repeats the sign, giving 0xff bytes for negative values.
	 */
	public static byte[] to_array_LittleEndian(int val, int len) {
		byte[] b = new byte[len];
		int v = val;
		for(int i = 0; i < len; i++) {
			b[i] = (byte)v;
			v >>= 8;
		}
		return b;
	}
	public static String hexEnc(byte[] buf, int offset) {
		return hexEnc(buf, offset, buf.length - offset);
	}
	public static String hexEnc(byte[] buf) {
		return hexEnc(buf, 0, buf.length);
	}
}
