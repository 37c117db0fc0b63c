/*
 * Provides shared JSON mappers and date formats, and loads and saves each site's CtrlDat as a JSON
 * file named after its code. loadCtrlDat reads the file when it exists. Otherwise it creates a
 * CtrlDat from the site's code and area count and writes it at once, so the next load reads the
 * file. Both use their own default-configured jsonMapper, not the indented or compact ones, and a
 * read or write failure propagates to the caller.
 */
package jk.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;

import jk.dat.CtrlDat;
import jk.slave.SlaveSite;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JkUtil {
	private static final Logger log = LoggerFactory.getLogger(JkUtil.class);
	/**
	 * The two mappers differ only in INDENT_OUTPUT: jsonMapperFmt writes indented JSON and
	 * jsonMapperMini writes a single line.
	 */
	public static ObjectMapper jsonMapperFmt = new ObjectMapper();
	public static ObjectMapper jsonMapperMini = new ObjectMapper();
	static {
		jsonMapperFmt.configure(SerializationFeature.INDENT_OUTPUT, true);
		jsonMapperMini.configure(SerializationFeature.INDENT_OUTPUT, false);
	}
	public static FastDateFormat DF_yMdHms_V = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static FastDateFormat DF_yMdHms = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat DF_dHm = FastDateFormat.getInstance("ddHHmm");
	public static FastDateFormat DF_yMd = FastDateFormat.getInstance("yyyyMMdd");
	public static FastDateFormat DF_HHmmss_V = FastDateFormat.getInstance("HH:mm:ss");
	public static FastDateFormat DF_s = FastDateFormat.getInstance("s");
	public static FastDateFormat DF_HHmmss = FastDateFormat.getInstance("HHmmss");
	public static FastDateFormat DF_yyyyMM = FastDateFormat.getInstance("yyyyMM");
	public static FastDateFormat DF_mmss = FastDateFormat.getInstance("mmss");
	
	static ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * 基站控制数据持久化
	 */
	public static void saveCtrlDat(File dir, CtrlDat dat) throws Exception {
		// saveCtrlDat names the file from dat.siteCode and loadCtrlDat from site.code, so the two
		// must match for a saved file to be found again.
		File f = new File(dir, dat.siteCode + "-ctrl.json");
		jsonMapper.writeValue(f, dat);
	}
	
	/**
	 * 基站控制数据加载，文件不存在时创建并保存默认数据
	 */
	public static CtrlDat loadCtrlDat(SlaveSite site, File dir) throws Exception {
		File f = new File(dir, site.code + "-ctrl.json");
		if(f.exists()) {
			return jsonMapper.readValue(f, CtrlDat.class);
		}
		CtrlDat dat = new CtrlDat(site.code, site.areaCount);
		saveCtrlDat(dir, dat);
		return dat;
	}
	
	/**
	 * Hash of the decimal text of tm; distinct times can share a key.
	 */
	public static int getKey(long tm) {
		return String.valueOf(tm).hashCode();
	}
	
	public static void main(String[] args) {
		int i = -1;
		short v = (short)i;
		// Both lines print ffffffff, because the short is sign-extended when widened for
		// toHexString.
		log.debug(i + ":" + Integer.toHexString(i));
		log.debug(v + ":" + Integer.toHexString(v));
	}
	
	public static boolean getSysPropAsBoolean(String key, boolean defVal) {
		// A missing property yields defVal; any value other than "true", in any letter case,
		// yields false.
		String value = System.getProperty(key, defVal ? "true" : "false");
		return "true".equalsIgnoreCase(value);
	}

}
