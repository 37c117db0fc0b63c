/*
 * Builds Modbus RTU request frames for function codes 3 and 6 and checks replies. Both use CRC-16
 * with a start value of 0xFFFF and reflected polynomial 0xA001, stored low byte first. check
 * compares a reply's address and function bytes with the request, then recomputes the CRC over
 * everything except the last two bytes.
 */
package utils;

import java.nio.ByteBuffer;

public class ModbusUtil {
    public static String EC_01 = "功能码错误";
    public static String EC_02 = "地址错误";
    public static String EC_03 = "数据错误";
    
	/**
	 * Bits are processed least significant first. A length of zero returns 0xFFFF.
	 */
	public static int crc16(byte[] dat, int offset, int len){
		int crc_reg = 0xFFFF, crc_gen = 0xA001, val;
		
		for(int i = offset, l = offset + len; i < l; i ++){
			val = dat[i] & 0xFF;
			crc_reg ^= val;
			for(int j = 8; j > 0; j --)
				if((crc_reg & 0x01) == 0x01)
					crc_reg = (crc_reg >> 1) ^ crc_gen;
				else
					crc_reg >>= 1;
		}

		return crc_reg;
	}

	/**
	 * Same algorithm, using absolute get(i) so the buffer's position is left unchanged.
	 */
	public static int crc16(ByteBuffer dat, int offset, int len){
		int crc_reg = 0xFFFF, crc_gen = 0xA001, val;
		
		for(int i = offset, l = offset + len; i < l; i ++){
			val = dat.get(i) & 0xFF;
			crc_reg ^= val;
			for(int j = 8; j > 0; j --)
				if((crc_reg & 0x01) == 0x01)
					crc_reg = (crc_reg >> 1) ^ crc_gen;
				else
					crc_reg >>= 1;
		}

		return crc_reg;
	}

	/*
	 * 功能码3请求帧：从机地址、功能码、起始地址(高/低)、寄存器个数(高/低)、CRC(低字节在前)
	 */
	public static byte[] enc03(int slaveAddr, int startAddr, int datCount){
		byte[] buf = new byte[8];
		int crc, p = 0;
		
		buf[p ++] = (byte)slaveAddr;
		buf[p ++] = 3;
		// Address and count are big-endian, and only their low 16 bits are kept.
		buf[p ++] = (byte)(startAddr >> 8);
		buf[p ++] = (byte)startAddr;
		buf[p ++] = (byte)(datCount >> 8);
		buf[p ++] = (byte)datCount;

		crc = crc16(buf, 0, p);
		// The CRC is stored low byte first, the reverse of the fields before it.
		buf[p ++] = (byte)crc;
		buf[p ++] = (byte)(crc >> 8);

		return buf;
	}
	
	/**
	 * Same 8-byte layout as enc03, with the register value in place of the count.
	 */
	public static byte[] enc06(int slaveAddr, int startAddr, int data){
		byte[] buf = new byte[8];
		int crc, p = 0;
		
		buf[p ++] = (byte)slaveAddr;
		buf[p ++] = 6;
		buf[p ++] = (byte)(startAddr >> 8);
		buf[p ++] = (byte)startAddr;
		buf[p ++] = (byte)(data >> 8);
		buf[p ++] = (byte)data;

		crc = crc16(buf, 0, p);
		buf[p ++] = (byte)crc;
		buf[p ++] = (byte)(crc >> 8);

		return buf;
	}

	/**
	 * 检查响应
	 * @return 错误描述，无错误时为null
	 */
	static String check(byte[] req, int reqLen, byte[] res, int resLen){
		// Returns the first mismatch in the order address, function, CRC. A reply whose function
		// byte differs fails before its CRC is checked.
		if(req[0] != res[0])
			return String.format("分机地址不符:[%1$02x/%2$02x]", res[0], req[0]);

		if(req[1] != res[1])
			return String.format("功能码不符:[%1$02x/%2$02x]", res[1], req[1]);
		
		// Reads the CRC low byte from resLen-2 and the high byte from resLen-1, so resLen must be
		// at least 2.
		int crcRes = ((res[resLen - 1] & 0xFF) << 8) | (res[resLen - 2] & 0xFF);
		int crc = crc16(res, 0, resLen - 2);
		if(crcRes != crc)
			return String.format("CRC不符:[%1$04x/%2$04x]", crcRes, crc);
		
		return null;
		
	}
	
	public static void main(String[] args) {
		// Prints 0xFF, 255 and -1 next to their byte casts, all of which show ff.
		int d = 0xFF;
		System.out.printf("\n%1$d:%1$x\t%2$x\t%3$x", d, (byte)d, (byte)(d & 0xFF));
		d = 255;
		System.out.printf("\n%1$d:%1$x\t%2$x\t%3$x", d, (byte)d, (byte)(d & 0xFF));
		d = -1;
		System.out.printf("\n%1$d:%1$x\t%2$x\t%3$x", d, (byte)d, (byte)(d & 0xFF));
	}
}
