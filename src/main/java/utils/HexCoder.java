/*
 * Renders bytes as lowercase hex, two characters per byte with the high nibble first, starting at
 * offset for len bytes.
 */
package utils;

public class HexCoder{
	static char[] hex = "0123456789abcdef".toCharArray();
	public static String hexStr(byte[] buf, int offset, int len){
		char[] c = new char[len * 2];
		for(int i = 0, p = 0; i < len; i ++){
			c[p ++] = hex[(buf[offset + i] >> 4) & 0x0F];
			c[p ++] = hex[buf[offset + i] & 0x0F];
		}
		
		return new String(c);
	}
	
	public static String hexStr(byte[] buf){
		return hexStr(buf, 0, buf.length);
	}
}
