/*
 * Loads the site settings from slave.json in the working directory, then that site's control data,
 * then sets inited and starts the redis service, in that order; getFzdm gives the site code in
 * lower case.
 */
package jk;

import java.io.File;

import jk.dat.CtrlDat;
import jk.redis.Updator;
import jk.slave.SlaveSite;
import jk.utils.JkUtil;

/**
 * 前置机：分站配置、控制数据与状态，启动redis服务
 */
public class JkSlaver {
	public static SlaveSite site;
	public static CtrlDat datCtrl;
	public static boolean inited;
	public static String PWD;
	/** 最近一次485通讯成功的时刻 */
	public static long last485OkTime;

	/**
	 * Throws NullPointerException until main has set site.
	 */
	public static String getFzdm() {
		return site.code.toLowerCase();
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(System.getProperty("user.dir"));
		site = JkUtil.jsonMapperMini.readValue(new File(dir, "slave.json"), SlaveSite.class);
		datCtrl = JkUtil.loadCtrlDat(site, dir);
		// A missing or malformed slave.json throws out of main before this line, so inited stays
		// false.
		inited = true;
		Updator.startRedisService();
	}
}
