/*
 * Computes 16-bit CRCs over byte arrays and converts IEEE 754 single-precision bytes to a double.
 * The public Modbus RTU routine uses the reflected bitwise loop with a register starting at 0xFFFF
 * and generator 0xA001. pad_modbus_crc16 and modbus_crc16_rtu_B2 build on it and emit the result
 * low byte first. The package-private variants use a caller-chosen start and generator, a
 * shift-left bitwise loop with 0x1021, or 4-bit lookup tables, the last three starting from zero.
 */
package utils;

/**
 * CRC16校验算法
 */
public class CRC16 {
	/**
	 * 逐位计算CRC16-半字节表
	 */
	static short[] CRC16_4_TB = { 0x0000, //
			0x1021, // 0001
			0x2042, // 0010
			0x3063, // 0011
			0x4084, // 0100
			0x50A5, // 0101
			(short) 0x60C6, // 0110
			(short) 0x70E7, // 0111
			(short) 0x8108, // 1000
			(short) 0x9129, // 1001
			(short) 0xA14A, // 1010
			(short) 0xB16B, // 1011
			(short) 0xC18C, // 1100
			(short) 0xD1AD, // 1101
			(short) 0xE1CE, // 1110
			(short) 0xF1EF, };// 1111

	/**
	 * MODBUS通讯协议 CRC16校验 寄存器
	 */
	final static int MODBUS_REG = 0xFFFF;

	/**
	 * MODBUS通讯协议 CRC16校验 生成项
	 */
	final static int MODBUS_GEN = 0xA001;

	/**
	 * CRC16 半字节余式表
	 */
	static short[] CRC16_TB = { 0x40BF, //
			(short) 0x807E, //
			(short) 0x813E, //
			0x41FF, //
			(short) 0x83BE, //
			0x437F, //
			0x423F, //
			(short) 0x82FE, //
			(short) 0x86BE, //
			0x467F, //
			0x473F, //
			(short) 0x87FE, //
			0x45BF, //
			(short) 0x857E, //
			(short) 0x843E, //
			0x44FF };

	/**
	 * 按指定寄存器初值和生成项计算CRC16
	 * @param reg
	 * @param gen
	 * @param dat
	 * @return
	 */
	static int crc16(int reg, int gen, byte[] dat) {
		// Runs the same reflected loop as modbus_crc16_rtu, but over the whole array with a
		// caller-given start and generator. The result is not masked, so it stays within 16 bits
		// only when reg and gen do.
		int crc_reg = reg;
		int crc_gen = gen;
		final int l = dat.length;

		for (int i = 0, j; i < l; i++) {
			// Masking with 0xFF stops negative bytes from sign-extending into the upper register
			// bits.
			crc_reg = (dat[i] & 0xFF) ^ crc_reg;
			for (j = 8; j > 0; j--) {
				// 取余式的最后一位
				if ((crc_reg & 0x01) == 1) {
					// 右移一位，并与生成项异或
					crc_reg >>= 1;
					crc_reg ^= crc_gen;
				} else {
					// 仅右移一位
					crc_reg >>= 1;
				}
			}
		}
		return crc_reg;
	}

	/**
	 * ModbusCRC16计算
	 * @param dat
	 * @return
	 */
	public static int modbus_crc16_rtu(byte[] dat) {
		return modbus_crc16_rtu(dat, 0, dat.length);
	}

	/**
	 * ModbusCRC16计算
	 * @param dat
	 * @param offset
	 * @param len
	 * @return
	 */
	public static int modbus_crc16_rtu(byte[] dat, int offset, int len) {
		int crc_reg = MODBUS_REG;
		final int crc_gen = MODBUS_GEN;
		// l is the exclusive end. If offset + len goes past the array, an
		// ArrayIndexOutOfBoundsException is thrown, and len 0 returns the start value 0xFFFF.
		final int l = offset + len;

		for (int i = offset, j; i < l; i++) {
			crc_reg = (dat[i] & 0xFF) ^ crc_reg;
			for (j = 8; j > 0; j--) {
				// 取余式的最后一位
				if ((crc_reg & 0x01) == 1) {
					// 右移一位，并与生成项异或
					crc_reg >>= 1;
					crc_reg ^= crc_gen;
				} else {
					// 仅右移一位
					crc_reg >>= 1;
				}
			}
		}

		return crc_reg & 0xFFFF;
	}

	/**
	 * 末尾添加 MODBUS_CRC16，低位在前(高位在后）
	 * @param buf
	 */
	public static void pad_modbus_crc16(byte[] buf) {
		// 计算时不包括末尾CRC16校验的2个字节
		int crc = modbus_crc16_rtu(buf, 0, buf.length - 2);
		// 先低位，然后高位
		buf[buf.length - 2] = (byte) (crc & 0xFF);
		// The caller must reserve the last two bytes, which are overwritten; a CRC of 0x1234
		// stores 0x34 then 0x12. An array shorter than two bytes fails on the index.
		buf[buf.length - 1] = (byte) ((crc >> 8) & 0xFF);
	}

	/**
	 * IEEE754格式的32位浮点数，转成Java的double型浮点数
	 * @param d3
	 * @param d2
	 * @param d1
	 * @param d0
	 * @return
	 */
	public static double ieee754_32(int d3, int d2, int d1, int d0) {
		// 符号位(31)
		byte s = (byte) (d3 >> 7);
		// 指数(30-23)
		int e = ((d3 << 1) | (d2 >> 7)) & 0xFF;
		// 尾数，23+1/24 bits（指数为0时无隐含的1）
		int m = e == 0 ? d2 : (d2 | 0x80);
		m = (m << 8) | d1;
		m = (m << 8) | d0;
		// The arguments are byte values 0–255, with d3 the most significant. The value is m ·
		// 2^(e−150), with e taken as 1 when it is 0 so that subnormals scale correctly. For
		// example, 3F 80 00 00 gives e = 127 and m = 2^23, so 2^−23 · 2^23 = 1.0.
		double v = (Math.pow(2, Math.max(e, 1) - 150) * m);
		// 符号处理
		v *= Math.pow(-1, s);
		return v;
	}

	/**
	 * modbus crc16 rtu算法取低位在前，高位在后
	 * @param dat
	 * @param offset
	 * @param len
	 * @return [0]低位,[1]高位
	 */
	public static byte[] modbus_crc16_rtu_B2(byte[] dat, int offset, int len) {
		int crc = modbus_crc16_rtu(dat, offset, len);
		// Index 0 holds the low byte and index 1 the high byte, the order used by
		// pad_modbus_crc16.
		return new byte[] { (byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF) };
	}

	/**
	 * 逐位计算CRC16-半字节表
	 * @param dat
	 * @return
	 */
	static int cal_crc16_bit4(byte[] dat) {
		int crc_reg = 0;
		int crc_upper4 = 0;
		for (int i = 0; i < dat.length; i++) {
			// Each byte is handled as two nibbles, high nibble first. The register's top four bits
			// XOR the data nibble give the table index, and the register, shifted left four bits
			// and kept to 16, takes in the entry.
			crc_upper4 = (crc_reg >>> 12) & 0x0F;
			crc_reg = (crc_reg << 4) & 0xFFF0;
			crc_upper4 = crc_upper4 ^ ((dat[i] >> 4) & 0x0F);
			crc_reg ^= CRC16_4_TB[crc_upper4];

			crc_upper4 = (crc_reg >>> 12) & 0x0F;
			crc_reg = (crc_reg << 4) & 0xFFF0;
			crc_upper4 = crc_upper4 ^ (dat[i] & 0x0F);
			crc_reg ^= CRC16_4_TB[crc_upper4];
			crc_reg = crc_reg & 0xFFFF;
		}
		return crc_reg;
	}

	/**
	 * 半字节查表计算CRC16
	 * @param dat
	 * @return
	 */
	static int cal_crc16(byte[] dat) {
		int crc_reg = 0;
		int crc_upper4 = 0;
		for (int i = 0; i < dat.length; i++) {
			crc_upper4 = (crc_reg >>> 12) & 0x0F;
			// Same nibble steps as cal_crc16_bit4, but the entries come from CRC16_TB.
			crc_reg = (crc_reg << 4) & 0xFFF0;
			crc_upper4 = crc_upper4 ^ ((dat[i] >> 4) & 0x0F);
			crc_reg ^= CRC16_TB[crc_upper4];

			crc_upper4 = (crc_reg >>> 12) & 0x0F;
			crc_reg = (crc_reg << 4) & 0xFFF0;
			crc_upper4 = crc_upper4 ^ (dat[i] & 0x0F);
			crc_reg ^= CRC16_TB[crc_upper4];

			crc_reg = crc_reg & 0xFFFF;
		}
		return crc_reg;
	}

	/**
	 * 逐位计算CRC16
	 * @param dat
	 * @return
	 */
	static int cal_crc16_bit(byte[] dat) {
		// 生成项 0x1021，初始值 0x0000，高位在前
		int crc_gen = 0x1021;
		// The register is not masked inside the loop. Left shifts and XORs with a 16-bit generator
		// never move higher bits down, so one mask at the end gives the same low 16 bits.
		int crc_reg = 0;
		for (int n = 0, i; n < dat.length; n++) {
			// The mask runs from 0x80 down to 0x01, so each byte is fed most significant bit
			// first.
			for (i = 0x80; i != 0; i >>>= 1) {
				// 最高位为1时移位后异或生成项
				if ((crc_reg & 0x8000) != 0) {
					crc_reg <<= 1;
					crc_reg ^= crc_gen;
				} else {
					crc_reg <<= 1;
				}
				// 数据位为1时再异或生成项
				if ((dat[n] & i) != 0) {
					crc_reg ^= crc_gen;
				}
			}
		}
		return crc_reg & 0xFFFF;
	}

	public static void main(String[] args) {
		// Six data bytes plus two zero placeholders, which pad_modbus_crc16 overwrites with the
		// CRC; the result is not printed.
		byte[] d = new byte[] { 0x01, 0x01, 0x00, 0x00, 0x00, 0x08, (byte) 0x00, (byte) 0x00 };
		CRC16.pad_modbus_crc16(d);
	}
}
