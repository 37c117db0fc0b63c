/*
 * Computes 16-bit checksums over byte arrays and decodes IEEE-754 single-precision bytes. The
 * public Modbus RTU routine shifts right with generator 0xa001 starting from 0xFFFF.
 * pad_modbus_crc16 and modbus_crc16_rtu_B2 lay its result out low byte first. The package-level
 * variants process each byte either as two 4-bit steps through a 16-entry table or bit by bit with
 * 0x1021.
 */
package jk.utils;

public class CRC16 {
	static short[] CRC16_4_TB = new short[]{
		0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7,
		(short) 0x8108, (short) 0x9129, (short) 0xa14a, (short) 0xb16b,
		(short) 0xc18c, (short) 0xd1ad, (short) 0xe1ce, (short) 0xf1ef,
	};
	
	static final int MODBUS_REG = 0xFFFF;
	static final int MODBUS_GEN = 0xa001;
	
	static short[] crc16Tb = new short[]{
		0x40BF,(short) 0x807E,(short) 0x813E,0x41FF,(short) 0x83BE,0x437F,0x423F,(short) 0x82FE,
		(short) 0x86BE,0x467F,0x473F,(short) 0x87FE,0x45BF,(short) 0x857E,(short) 0x843E,0x44FF
	};
	/**
	 * The register is never masked; with 16-bit reg and gen it stays within 16 bits because it
	 * only shifts right.
	 */
	static int crc16(int reg, int gen, byte[] dat) {
        int crc_reg = reg;
        int crc_gen = gen;
        for (int i = 0, l = dat.length; i < l; i++) {
            crc_reg = (dat[i]&0xff) ^ crc_reg;
            for (int j = 8; j > 0; j--) {
                if ((crc_reg & 0x0001) == 1) {
                    crc_reg = crc_reg >> 1;
                    crc_reg = crc_reg ^ crc_gen;
                } else {
                    crc_reg = crc_reg >> 1;
                }
            }
        }
       return crc_reg;
	}
	public static int modbus_crc16_rtu(byte[] dat) {
		return modbus_crc16_rtu(dat, 0, dat.length);
	}
    /**
     * Covers dat[offset] to dat[offset+len-1]. Each byte is XORed into the low end and then
     * shifted out over 8 rounds, applying the generator whenever the dropped bit is 1.
     */
    public static int modbus_crc16_rtu(byte[] dat, int offset, int len) {
        int crc_reg = 0xFFFF;//modbus
        int crc_gen = 0xa001;
        for (int i = offset, l = offset + len; i < l; i++) {
            crc_reg = (dat[i]&0xff) ^ crc_reg;
            for (int j = 8; j > 0; j--) {
                if ((crc_reg & 0x0001) == 1) {
                    crc_reg = crc_reg >> 1;
                    crc_reg = crc_reg ^ crc_gen;
                } else {
                    crc_reg = crc_reg >> 1;
                }
            }
        }
        return (crc_reg & 0xffff);
    }
    /**
     * The last two bytes of buf are room for the checksum. It is computed over the rest and
     * written low byte first, e.g. an 8-byte frame covers its first 6 bytes.
     */
    public static void pad_modbus_crc16(byte[] buf) {
    	int crc = modbus_crc16_rtu(buf, 0, buf.length - 2);
		buf[buf.length - 2] = (byte)(crc&0xff);
		buf[buf.length - 1] = (byte)((crc>>8)&0xff);
    }
    /**
     * The arguments are the four bytes as values from 0 to 255, most significant first. The 24-bit
     * mantissa gets its hidden leading 1 unless the exponent is 0, in which case the exponent is
     * taken as 1. 150 is the bias 127 plus 23 mantissa bits. Example: 0x3F,0x80,0,0 gives e=127
     * and m=2^23, so 2^-23*2^23 = 1.0.
     */
    public static double ieee754_32(int d3, int d2, int d1, int d0) {
    	byte s = (byte)(d3 >> 7);
    	int e = ((d3 << 1) | (d2 >> 7)) & 0xff;
    	int m = e == 0 ? d2 : (d2 | 0x80);
        m = (m << 8) | d1;
        m = (m << 8) | d0;
        double v = Math.pow(2, Math.max(e, 1) - 150) * m;
        v *= Math.pow(-1, s);
        return v;
    }
    public static byte[] modbus_crc16_rtu_B2(byte[] dat, int offset, int len) {
    	int crc = modbus_crc16_rtu(dat, offset, len);
    	return new byte[]{(byte)(crc & 0xff), (byte)((crc >> 8) & 0xff)};
    }
	static int cal_crc16_bit4(byte []Data) {
		int crc_reg = 0x0000;
		int crc_upper4 = 0;
		for (int i = 0; i < Data.length; i++) {
	        // High nibble first: the register is shifted left by 4, and its former top 4 bits XOR
	        // the data nibble to index the table.
	        crc_upper4 = (crc_reg >>> 12) & 0x0f;
	        crc_reg = (crc_reg << 4) & 0xfff0;
	        crc_upper4 ^= (Data[i] >> 4) & 0x0f;
	        crc_reg ^= CRC16_4_TB[crc_upper4];

	        crc_upper4 = (crc_reg >>> 12) & 0x0f;
	        crc_reg = (crc_reg << 4) & 0xfff0;
	        crc_upper4 ^= (Data[i]) & 0x0f;
	        crc_reg ^= CRC16_4_TB[crc_upper4];
	        crc_reg &= 0xffff;
		}
		return crc_reg;
	}
	
	static int cal_crc16(byte []Data) {
		int crc_reg = 0x0000;
		int crc_upper4 = 0;
		for (int i = 0; i < Data.length; i++) {
	        crc_upper4 = (crc_reg >>> 12) & 0x0f;
	        crc_reg = (crc_reg << 4) & 0xfff0;
	        crc_upper4 ^= (Data[i] >> 4) & 0x0f;
	        crc_reg ^= crc16Tb[crc_upper4];

	        crc_upper4 = (crc_reg >>> 12) & 0x0f;
	        crc_reg = (crc_reg << 4) & 0xfff0;
	        crc_upper4 ^= (Data[i]) & 0x0f;
	        crc_reg ^= crc16Tb[crc_upper4];
	        crc_reg &= 0xffff;
		}
		return crc_reg;
	}
	static int cal_crc16_bit(byte []Data) {
		
		int crc_gen = 0x1021 ;
        int crc_reg = 0x0000;
        for (int n = 0; n < Data.length; n++) {
        	// Bits go most significant first, and each data bit is XORed into the register after
        	// the shift. Bits above 15 build up in the int, but only bit 15 is tested and the
        	// result is masked, so they never affect the value.
        	for (int i = 0x80; i != 0; i = i >>> 1) {
        		 if ((crc_reg & 0x8000) != 0) {
        			  crc_reg = crc_reg << 1;
        			  crc_reg = crc_reg ^ crc_gen;
        		 } else {
        			  crc_reg = crc_reg << 1;
        		 }
        		 if ((Data[n] & i) != 0) {
        			  crc_reg = crc_reg ^ crc_gen;
        		 }
        	}
        }
        return (crc_reg & 0xffff);
	}
	public static void main(String[] args) {
		byte[] d = {0x1, (byte)0x01, 0x00, 0x00, 0x00, 0x08, 0x00, 0x00};
		pad_modbus_crc16(d);
	}
}
