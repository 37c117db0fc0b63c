/*
 * Reads map entries: a missing or non-numeric value gives defVal, and a boolean is true only for
 * words such as true, on or yes.
 */
package jk.utils;

import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;

public class MyUtil {
	public static int getInt(Map<String, String> m, String key, int defVal) {
		return NumberUtils.toInt(m.get(key), defVal);
	}

	public static boolean getBool(Map<String, String> m, String key) {
		return BooleanUtils.toBoolean(m.get(key));
	}
}
