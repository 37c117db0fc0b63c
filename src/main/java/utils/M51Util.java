/*
 * Command-line decoder that prints a hex response string as labeled fields in a fixed order. The
 * first two characters give jzs, which sets the loop counts. Each later 4-character word is read
 * low byte first and decoded either as BCD through bcd8421Decode or as plain binary. The string
 * must hold 30 + 28*jzs characters; for example, jzs 1 needs 58.
 */
package utils;

public class M51Util{

	/**
	 * A nibble of 0xF counts as 0, while any other nibble above 9 returns 0xFF. That value is -1
	 * as a signed byte and acts as the error marker the two-byte form tests. For example, 0xF5
	 * gives 5 and 0x5A gives -1.
	 */
	public static byte bcd8421Decode(byte bcd8421){
		int h = (bcd8421 >> 4) & 0x0F;
		if (h == 0x0F)
			h = 0;
		else if (h > 0x09)
			return (byte) 0xFF;
		int l = bcd8421 & 0x0F;
		if (l == 0x0F)
			l = 0;
		else if (l > 0x09)
			return (byte) 0xFF;

		return (byte) (h * 10 + l);
	}

	/**
	 * The sign checks work because valid single-byte results are 0..99. For example, 0x12 and 0x34
	 * give 1234, while a low byte of 0x3B gives -1.
	 */
	public static int bcd8421Decode(byte hv, byte lv){
		int h = bcd8421Decode(hv);
		if (h < 0)
			return -1;
		int l = bcd8421Decode(lv);
		if (l < 0)
			return -1;

		return h * 100 + l;
	}

	/**
	 * res is read two hex characters per byte. Fields are taken strictly in sequence, so every
	 * offset depends on the jzs read first.
	 */
	static void parse70Res1(String res){
		String sv = null;
		int is = 0, ie = 0, iv = 0, ivh = 0, ivl = 0, jzs = 0;
		try{
			System.out.printf("数据:%1$d:%2$s\n", res.length() / 2, res);

			is = 0;
			ie = is + 2;
			sv = res.substring(is, ie);
			// Parsed in base 10, so the two hex characters are treated as BCD digits. For example,
			// "12" gives 12, and any character other than a digit throws.
			jzs = Byte.parseByte(sv);
			System.out.printf("%1$d:机组数:%2$s:\t%3$04xH, %3$d\n", is, sv, jzs);

			is = ie;
			ie = is + 4;
			sv = res.substring(is, ie);
			// The first pair is the low byte and is passed second. For example, "3412" gives ivl
			// 0x34 and ivh 0x12, which decode to 1234.
			ivl = Integer.parseInt(sv.substring(0, 2), 16);
			ivh = Integer.parseInt(sv.substring(2), 16);
			iv = bcd8421Decode((byte)ivh, (byte)ivl);
			System.out.printf("%1$d:水位:%2$s:\t%3$04xH, %3$d\n", is, sv, iv);

			// Starts at 2, so this loop reads jzs-1 words; the word for index 1 comes later, after
			// three other words.
			for (int i = 2; i <= jzs; i++){	//一网机组回温
				is = ie;
				ie = is + 4;
				sv = res.substring(is, ie);
				ivl = Integer.parseInt(sv.substring(0, 2), 16);
				ivh = Integer.parseInt(sv.substring(2), 16);
				iv = bcd8421Decode((byte)ivh, (byte)ivl);
				System.out.printf("%1$d:一网[%4$d]机组回温:%2$s:\t%3$04xH, %3$d\n", is, sv, iv, i);
			}

			is = ie;
			ie = is + 4;
			sv = res.substring(is, ie);
			ivl = Integer.parseInt(sv.substring(0, 2), 16);
			ivh = Integer.parseInt(sv.substring(2), 16);
			iv = bcd8421Decode((byte)ivh, (byte)ivl);
			System.out.printf("%1$d:一网供压:%2$s:\t%3$04xH, %3$d\n", is, sv, iv);

			is = ie;
			ie = is + 4;
			sv = res.substring(is, ie);
			ivl = Integer.parseInt(sv.substring(0, 2), 16);
			ivh = Integer.parseInt(sv.substring(2), 16);
			iv = bcd8421Decode((byte)ivh, (byte)ivl);
			System.out.printf("%1$d:一网供温:%2$s:\t%3$04xH, %3$d\n", is, sv, iv);

			is = ie;
			ie = is + 4;
			sv = res.substring(is, ie);
			ivl = Integer.parseInt(sv.substring(0, 2), 16);
			ivh = Integer.parseInt(sv.substring(2), 16);
			iv = bcd8421Decode((byte)ivh, (byte)ivl);
			System.out.printf("%1$d:一网回压:%2$s:\t%3$04xH, %3$d\n", is, sv, iv);

			is = ie;
			ie = is + 4;
			sv = res.substring(is, ie);
			ivl = Integer.parseInt(sv.substring(0, 2), 16);
			ivh = Integer.parseInt(sv.substring(2), 16);
			iv = bcd8421Decode((byte)ivh, (byte)ivl);
			System.out.printf("%1$d:一网[%4$d]机组回温:%2$s:\t%3$04xH, %3$d\n", is, sv, iv, 1);

			// Reads four BCD words per index, 16 characters each time through.
			for (int i = 1; i <= jzs; i++){	//二网机组供压、供温、回压、回温
				is = ie;
				ie = is + 4;
				sv = res.substring(is, ie);
				ivl = Integer.parseInt(sv.substring(0, 2), 16);
				ivh = Integer.parseInt(sv.substring(2), 16);
				iv = bcd8421Decode((byte)ivh, (byte)ivl);
				System.out.printf("%1$d:二网[%4$d]机组供压:%2$s:\t%3$04xH, %3$d\n", is, sv, iv, i);

				is = ie;
				ie = is + 4;
				sv = res.substring(is, ie);
				ivl = Integer.parseInt(sv.substring(0, 2), 16);
				ivh = Integer.parseInt(sv.substring(2), 16);
				iv = bcd8421Decode((byte)ivh, (byte)ivl);
				System.out.printf("%1$d:二网[%4$d]机组供温:%2$s:\t%3$04xH, %3$d\n", is, sv, iv, i);

				is = ie;
				ie = is + 4;
				sv = res.substring(is, ie);
				ivl = Integer.parseInt(sv.substring(0, 2), 16);
				ivh = Integer.parseInt(sv.substring(2), 16);
				iv = bcd8421Decode((byte)ivh, (byte)ivl);
				System.out.printf("%1$d:二网[%4$d]机组回压:%2$s:\t%3$04xH, %3$d\n", is, sv, iv, i);

				is = ie;
				ie = is + 4;
				sv = res.substring(is, ie);
				ivl = Integer.parseInt(sv.substring(0, 2), 16);
				ivh = Integer.parseInt(sv.substring(2), 16);
				iv = bcd8421Decode((byte)ivh, (byte)ivl);
				System.out.printf("%1$d:二网[%4$d]机组回温:%2$s:\t%3$04xH, %3$d\n", is, sv, iv, i);
			}

			is = ie;
			ie = is + 4;
			sv = res.substring(is, ie);
			ivl = Integer.parseInt(sv.substring(0, 2), 16);
			ivh = Integer.parseInt(sv.substring(2), 16);
			// Plain binary, not BCD. For example, "3412" gives 0x1234, which is 4660.
			iv = ((ivh << 8) | ivl);
			System.out.printf("%1$d:一网分布泵电流:%2$s:\t%3$04xH, %3$d\n", is, sv, iv);

			is = ie;
			ie = is + 4;
			sv = res.substring(is, ie);
			ivl = Integer.parseInt(sv.substring(0, 2), 16);
			ivh = Integer.parseInt(sv.substring(2), 16);
			iv = ((ivh << 8) | ivl);
			System.out.printf("%1$d:一网流量:%2$s:\t%3$04xH, %3$d\n", is, sv, iv);

			for (int i = 1; i <= jzs; i++){	//二网机组循环泵电流、流量
				is = ie;
				ie = is + 4;
				sv = res.substring(is, ie);
				ivl = Integer.parseInt(sv.substring(0, 2), 16);
				ivh = Integer.parseInt(sv.substring(2), 16);
				iv = ((ivh << 8) | ivl);
				System.out.printf("%1$d:二网[%4$d]机组循环泵电流:%2$s:\t%3$04xH, %3$d\n", is, sv,
						iv, i);

				is = ie;
				ie = is + 4;
				sv = res.substring(is, ie);
				ivl = Integer.parseInt(sv.substring(0, 2), 16);
				ivh = Integer.parseInt(sv.substring(2), 16);
				iv = ((ivh << 8) | ivl);
				System.out.printf("%1$d:二网[%4$d]机组流量:%2$s:\t%3$04xH, %3$d\n", is, sv, iv, i);
			}

			is = ie;
			// The last two fields are single bytes, printed in hex and in binary; toBinaryString
			// drops leading zeros.
			ie = is + 2;
			sv = res.substring(is, ie);
			ivl = Integer.parseInt(sv, 16);
			System.out.printf("%1$d:补水泵报警字:%2$s:\t%3$02xH, %4$s\n", is, sv, ivl,
					Integer.toBinaryString(ivl));

			is = ie;
			ie = is + 2;
			sv = res.substring(is, ie);
			ivh = Integer.parseInt(sv, 16);
			System.out.printf("%1$d:补水泵断线字:%2$s:\t%3$02xH, %4$s\n", is, sv, ivh,
					Integer.toBinaryString(ivh));

		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void main(String[] args){
		// Requires exactly one argument and exits with status 1 otherwise.
		if (args.length != 1){
			System.out.printf("Usage: %s 接收到的16进制数据\n", M51Util.class.getName());
			System.exit(1);
		}
		parse70Res1(args[0]);
	}

}
