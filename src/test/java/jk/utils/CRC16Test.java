/*
 * Checks that crc16 with the Modbus register and generator equals modbus_crc16_rtu for bytes with
 * the top bit set.
 */
package jk.utils;

import static org.junit.Assert.assertEquals;
import static testing.PtyPorts.bytes;

import org.junit.Test;

/**
 * 按寄存器初值与生成项计算的CRC16
 */
public class CRC16Test {

	@Test
	public void crc16OfHighBitBytesMatchesModbus() {
		byte[] high = bytes(0x11, 0x83, 0xf0, 0xff); // 最高位置位的字节
		assertEquals(CRC16.modbus_crc16_rtu(high), CRC16.crc16(CRC16.MODBUS_REG, CRC16.MODBUS_GEN, high));
	}
}
