/*
 * Tests the checksum, BCD, hex, little-endian and 51-MCU frame helpers by building inputs with
 * bytes(...) and comparing each helper's output with fixed expected bytes, numbers or printed
 * text. Several checks run the same input through two helper classes, so the two are held to
 * identical results.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static testing.PtyPorts.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import hqmy.KzbRtxHqmyComX;
import jk.utils.BCDCodec;
import jk.utils.HexUtil;

import org.junit.Test;

import testing.Child;

/**
 * 校验、BCD、十六进制与 51 单片机帧
 */
public class CodecTest {

	@Test
	public void modbusCrcInBothCrc16AndModbusUtil() {
		byte[] req = bytes(1, 3, 0, 0, 0, 1, 0, 0);
		// The last two bytes are overwritten in place with the CRC, low byte first: 0x0a84 becomes
		// 0x84, 0x0a.
		CRC16.pad_modbus_crc16(req);
		assertArrayEquals(bytes(1, 3, 0, 0, 0, 1, 0x84, 0x0a), req);
		// enc03 must build exactly the hand-padded frame above.
		assertArrayEquals(req, ModbusUtil.enc03(1, 0, 1));
		assertArrayEquals(bytes(1, 6, 0, 1, 0, 3, 0x98, 0x0b), ModbusUtil.enc06(1, 1, 3));

		byte[] framed = bytes(0xaa, 0xbb, 1, 3, 0, 0, 0, 1); // 不从0开始的片段
		// Offset 2 and length 6 skip the 0xaa 0xbb prefix, so the CRC matches the plain request
		// body.
		assertEquals(0x0a84, CRC16.modbus_crc16_rtu(framed, 2, 6));
		assertEquals(0x0a84, jk.utils.CRC16.modbus_crc16_rtu(framed, 2, 6));
		assertArrayEquals(bytes(0x84, 0x0a), CRC16.modbus_crc16_rtu_B2(framed, 2, 6));
		assertArrayEquals(bytes(0x84, 0x0a), jk.utils.CRC16.modbus_crc16_rtu_B2(framed, 2, 6));

		byte[] high = bytes(0x11, 0x83, 0xf0, 0xff); // 最高位置位的字节
		// Bytes at or above 0x80 are negative in Java, so this checks that the generic crc16 with
		// Modbus constants masks them the same way as the dedicated routine.
		assertEquals(CRC16.modbus_crc16_rtu(high), CRC16.crc16(CRC16.MODBUS_REG, CRC16.MODBUS_GEN, high));
	}

	@Test
	public void modbusCheckFindsWrongAddressFunctionOrCrc() {
		byte[] req = ModbusUtil.enc03(9, 0x3000, 1);
		byte[] res = bytes(9, 3, 2, 0x13, 0x88, 0, 0);
		CRC16.pad_modbus_crc16(res);
		// A matching reply gives null. Both arrays are passed with their lengths.
		assertNull(ModbusUtil.check(req, 8, res, 7));
		// The reused CRC no longer fits this frame, so the address message shows that the address
		// is checked before the CRC.
		assertTrue(ModbusUtil.check(req, 8, bytes(8, 3, 2, 0x13, 0x88, res[5], res[6]), 7).startsWith("分机地址不符"));
		assertTrue(ModbusUtil.check(req, 8, bytes(9, 6, 2, 0x13, 0x88, res[5], res[6]), 7).startsWith("功能码不符"));
		assertTrue(ModbusUtil.check(req, 8, bytes(9, 3, 2, 0x13, 0x89, res[5], res[6]), 7).startsWith("CRC不符"));
	}

	@Test
	public void bcdNibblesOverNineAndF() {
		assertEquals(45, BCDCodec.bcd8421Decode((byte) 0x45));
		assertEquals(5, BCDCodec.bcd8421Decode((byte) 0xf5)); // F 作 0
		// A nibble of A..E is invalid and yields -1, while F counts as 0.
		assertEquals(-1, BCDCodec.bcd8421Decode((byte) 0xa5));
		assertEquals(1234, BCDCodec.bcd8421Decode((byte) 0x12, (byte) 0x34));
		assertEquals(-1, BCDCodec.bcd8421Decode((byte) 0x12, (byte) 0x3b));
		// The top bit is a sign: 0x812c gives 0x012c, which is 300, so the result is -300.
		assertEquals(-300, BCDCodec.decSignedLl((byte) 0x81, (byte) 0x2c));

		// M51Util also reads F as 0, giving 1204, but rejects C with -1, whereas Formular reads
		// any nibble above 9 as 0.
		assertEquals(1204, M51Util.bcd8421Decode((byte) 0x12, (byte) 0xf4));
		assertEquals(-1, M51Util.bcd8421Decode((byte) 0x1c, (byte) 0x04));
		assertEquals(1200, Formular.bcd8421Decode((byte) 0x12, (byte) 0xc0)); // 超过9作 0
	}

	@Test
	public void hexAndLittleEndian() {
		assertEquals("00ff7f", HexCoder.hexStr(bytes(0, 0xff, 0x7f)));
		assertEquals("ff7f", jk.utils.HexCoder.hexStr(bytes(0, 0xff, 0x7f), 1, 2));
		assertEquals("ff7f", HexUtil.hexEnc(bytes(0, 0xff, 0x7f), 1));
		// 0b111 with bit 1 cleared is 0b101, and with bit 3 set it is 0b1111.
		assertEquals(0x5, HexUtil.ClearBit(0x7, 1));
		assertEquals(0xf, HexUtil.SetBit(0x7, 3));
		// 2000 is 0x07d0, stored low byte first.
		assertArrayEquals(bytes(0xd0, 0x07), KzbRtxHqmyComX.toBytes(2000));
		assertEquals(2000, KzbRtxHqmyComX.toInt((byte) 0xd0, (byte) 0x07));
		// The result is unsigned, so 0xfffe stays 65534 and is not negative.
		assertEquals(0xfffe, KzbRtxHqmyComX.toInt((byte) 0xfe, (byte) 0xff));
	}

	@Test
	public void formularFramesByBpqKg() throws Exception {
		assertEquals(43, Formular.calRunPkgBytes(2));
		assertEquals(89, Formular.calRunPkgBytes(7));
		// 一网、二网1、3开，二网2关
		assertArrayEquals(bytes(112, 120, 0, 10, 0, 0, 0, 30, 0), Formular.encMcuPkg_Pls(12, new int[] { 1, 2, 3 }, 0xb));
		// Seven units give a 15-byte frame.
		assertEquals(15, Formular.encMcuPkg_Pls(1, new int[7], 0xff).length);
		assertArrayEquals(bytes(113, 2, 50, 0), Formular.encMcuPkg_Pl(2, 5, 0x4));
		assertArrayEquals(bytes(113, 1, 0, 0), Formular.encMcuPkg_Pl(1, 5, 0x4));
		// Only the dotted address is returned, without the port.
		assertEquals("10.0.0.5", Formular.getIp(new InetSocketAddress(InetAddress.getByAddress(bytes(10, 0, 0, 5)), 3333)));
	}

	@Test
	public void m51UtilPrintsEveryField() throws Exception {
		StringBuilder hex = new StringBuilder("03");
		// Each of the 27 two-byte fields holds BCD k, low byte first, so field 25 reads 0x19 and
		// prints as decimal 19.
		for (int k = 1; k <= 27; k++) {
			hex.append(String.format("%02d00", k)); // 第k个字段为 BCD k
		}
		hex.append("0500");
		// main's console output is captured as a string.
		String s = Child.stdoutOf(() -> M51Util.main(new String[] { hex.toString() }));
		assertTrue(s.contains("机组数:03:\t0003H, 3"));
		assertTrue(s.contains("一网[3]机组回温:0300:\t0003H, 3"));
		assertTrue(s.contains("一网[1]机组回温:0700:\t0007H, 7"));
		assertTrue(s.contains("二网[3]机组回温:1900:\t0013H, 19"));
		assertTrue(s.contains("补水泵断线字:00"));
	}
}
