/*
 * Keeps per-shelf state as static fields: kzms bits mark shelves in memory mode, jxtjbz holds
 * another per-shelf bit flag, and jzJxjh maps a shelf number to its Jxsd time window. setJxjh
 * rebuilds that window map from the jxjh setting passed in by Updator.updateFzsd. calcJzkg and
 * calcJzPl combine these with JkSlaver.datCtrl to give a shelf's switch state and setpoint,
 * depending on whether the current time lies inside that shelf's window. Shelf 0 is the S1 unit,
 * and shelves 1..areaCount index SbPlS2 from 0.
 */
package jk.slave;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import jk.JkSlaver;
import jk.sp.CommPortUtil;
import jk.utils.HexUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 记忆控制
 */
public class Jxkz {
    static final Logger log = LoggerFactory.getLogger(Jxkz.class);
    static String dir = System.getProperty("user.dir");
    /**
     * Bit jzh set means the flag is on for shelf jzh; showJxtjbz prints only bits 0..7, as two hex
     * digits.
     */
    static int jxtjbz = 0;

    public static boolean isJxtj(int jzh) {
        int bit = jxtjbz >> jzh & 1;
        return bit == 1;
    }

    public static String showJxtjbz() {
        return String.format("%02x", jxtjbz & 0xff);
    }

    public static void clearJxtjbz(int jzh) {
        int m = ~(1 << jzh);
        jxtjbz &= m;
    }

    public static void setJxtjbz(int jzh) {
        jxtjbz |= 1 << jzh;
    }


    /**
     * 记忆预设状态 Memory Preset
     * bit0(1-10) bit1(1-21)...
     */
    private static int kzms = 0;
    public static int getKzms() {
        return kzms;
    }
    public static void setKzms( int kzms ){
        Jxkz.kzms = kzms;
    }

    /**
     * 当前接线控制方式为记忆预设
     */
    public static boolean isKzmsJxkz(int jzh) {
        // Tests bit jzh of kzms; kzms 6 (binary 110) gives true for shelves 1 and 2 and false for
        // shelf 0.
        return (kzms >> jzh) % 2 == 1;
    }

    /**
     * 设置指定架子的控制模式位
     *
     * @param jzh  架子号
     * @param jxkz true 置位, false 清位
     */
    public static void setKzms(int jzh, boolean jxkz) {
        int mask = 1 << jzh;
        if (jxkz) {
            kzms |= mask;
        } else {
            // Because of the 0xFF mask, clearing any bit also clears bits 8 and above.
            mask = (~mask) & 0xFF; //java type is int
            kzms &= mask;
        }
    }

    /**
     * 当泵类控制改变时
     * oldPlkg当前的控制, newPlkg设置的控制
     */
    public static void onChangeKg(int oldPlkg, int newPlkg) {
        // Inside a shelf's window, switching it on clears memory mode and switching it off sets
        // it; outside the window it is the reverse. Shelves whose bit does not change keep their
        // mode, and the loop covers shelves 0..areaCount inclusive.
        boolean oldJzkg=false, newJzkg=false;

        for (int i = 0; i <= JkSlaver.site.areaCount; i++) {
            oldJzkg = (oldPlkg >> i) % 2 == 1;
            newJzkg = (newPlkg >> i) % 2 == 1;
            if (isInJxsd(i)) {// 记忆时段内
                if(!oldJzkg && newJzkg) {
                    setKzms(i, false);// 转变预设
                }else if (oldJzkg && !newJzkg){
                    setKzms(i, true);
                }
            }else{ // 非记忆时段
                // 转变控制
                if (!oldJzkg && newJzkg) {
                    setKzms(i,true);
                }else if (oldJzkg && !newJzkg){
                    setKzms(i, false);
                }
            }

        }
    }
    /**
     * 指定架子jzh 计算kg
     */
    public static int calcJzkg(int jzh) {
        int kg = (JkSlaver.datCtrl.bpqKG >> jzh) & 1;
        // Memory mode overrides bpqKG: off (0) inside the window, on (1) outside it.
        if (isKzmsJxkz(jzh)) {
            if (isInJxsd(jzh)) {// 记忆时段内
                kg = 0;
            }else {
                kg = 1;
            }
        }
        return kg;
    }

    public static int calcJzkg() {
        // Applies the rule of calcJzkg(int) to every shelf 0..areaCount and returns the whole
        // mask; bits above areaCount pass through from bpqKG unchanged.
        int kg = JkSlaver.datCtrl.bpqKG;

        for (int i = 0; i <= JkSlaver.site.areaCount; i++) {
            if (isKzmsJxkz(i)) {
                if (isInJxsd(i)) {// 记忆时段内
                    kg = HexUtil.ClearBit(kg, i);
                } else {
                    kg = HexUtil.SetBit(kg, i);
                }
            }
        }
        return kg;
    }

    /**
     * 指定架子jzh 计算pl
     */
    public static int calcJzPl(int jzh) {
        int pl = 0;
        boolean isJxkz = isKzmsJxkz(jzh);
        boolean isJxsd = isInJxsd(jzh);
        boolean isKg = HexUtil.isSetBit( JkSlaver.datCtrl.bpqKG, jzh);

        // For example, shelf 2 in memory mode outside its window gives pl = SbPlS2[1], while shelf
        // 2 in preset mode with bpqKG bit 2 clear gives 0.
        if (isJxkz){
            // 记忆方式下,只有在记忆时段外,pl才为1
            if (!isJxsd){
                pl = 1;
            }
        }else{
            // 预设方式下,只有kg的bit位置为1,pl才为1
            if (isKg){
                pl = 1;
            }
        }

        if (pl>0){
            // 读取设定值
            pl = jzh==0 ? JkSlaver.datCtrl.SbPlS1 : JkSlaver.datCtrl.SbPlS2[jzh-1];
        }
        log.info("jxjh="+jxjhstr
                +",kzms="+kzms
                +",kg="+JkSlaver.datCtrl.bpqKG
                +",jzh="+jzh
                +",pl="+pl
                +",isJxkz="+isJxkz+",isJxsd="+isJxsd+",isKg="+isKg);
        return pl;
    }

    /**
     * jxjh: 接线计划
     */
    private static String jxjhstr = "";

    /**
     * 记忆接线map 架子号 => 时段
     */
    private static Map<String, Jxsd> jzJxjh = new HashMap<>();

    /**
     * 设置接线计划
     */
    public static void setJxjh(String str_jxjh) {
        // Accepts text such as 12=2021-02-17T11:40/P10M/P60M/2021-02-19T11:45,3=...; everything up
        // to and including the first => is dropped, and null becomes empty.
        String jxjh = StringUtils.trimToEmpty(str_jxjh);
        int i = jxjh.indexOf("=>");
        if (i >= 0) {
            jxjh = jxjh.substring(i + 2);
        }
        // An unchanged plan (ignoring case) keeps the current map. Otherwise the map is rebuilt
        // from scratch, so shelves missing from the new plan lose their window.
        if (jxjh.equalsIgnoreCase(jxjhstr)){
            return ;
        }
        jxjhstr = jxjh;
        jzJxjh.clear();
        StringTokenizer st = new StringTokenizer(jxjh, ",", false);
        while (st.hasMoreTokens()) {
            String jh = st.nextToken();
            int p = jh.indexOf("=");
            // Entries without = or starting with = are skipped.
            if (p<=0) {
                continue;
            }
            String sd = jh.substring(p+1).trim();
            // "="前的每个字符为一个架子号
            for(int j=0; j<p; j++){
                // Each shelf gets its own Jxsd instance. Only one-character shelf numbers can be
                // written, so 12= means shelves 1 and 2.
                jzJxjh.put(String.valueOf( jh.charAt(j) ), new Jxsd(sd));
            }
        }
        CommPortUtil.log.info("jxjh="+ jzJxjh.toString() );
    }

    /**
     * 当前是否连续时段
     * @param jzh 架子号
     */
    public static boolean isInJxsd(int jzh) {
        return isInJxsd(jzh, System.currentTimeMillis());
    }

    /**
     * 指定时刻是否连续时段
     * @param jzh 架子号
     * @param nowts 当前毫秒时间
     * @return boolean
     */
    public static boolean isInJxsd(int jzh, long nowts){
        String key = String.valueOf(jzh);
        // A shelf without a plan entry is never inside a window.
        if (!jzJxjh.containsKey(key)){
            return false; // 非连续控制站
        }
        return jzJxjh.get(key).isIn(nowts);
    }
}
