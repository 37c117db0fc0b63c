/*
 * Parses a repeating time window written as start/PnM/PnM/end, where the first minute count is how
 * long each period is inside and the second is the period length. It then tests whether a
 * millisecond instant falls inside that window. Jxkz builds one instance per shelf from the jxjh
 * setting and calls isIn with the current time.
 */
package jk.slave;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 连续时段
 * 用法: sd = Jxsd("2021-02-17T11:40/P10M/P60M/2021-02-19T11:45");
 */
public class Jxsd {
    /**
     * 1分钟 60*1000
     */
    static int minute1 = 60000;
    // 时刻单位为毫秒, 时长单位为分钟
    long start; // 开始时刻
    /**
     * Stays 0 when the end part is absent or fails to parse, which means the window has no end.
     */
    long end;   // 结束时刻
    /**
     * Minutes at the start of each period that count as inside.
     */
    int tzsc; // 停止时长
    /**
     * Period length in minutes; when it does not exceed tzsc, no repetition is applied.
     */
    int jxzq; // 记忆周期

    /**
     * One shared formatter, used both to parse and to print times to the minute.
     */
    static SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.CHINA);

    /**
     * 时段 2021-02-17T11:40/P10M/P60M/2021-02-19T11:45
     * @param sd 时段设置
     */
    public Jxsd(String sd) {
        // A null string leaves every field 0. Parsing stops at the first failing part and keeps
        // the parts already read, so a string with only three parts sets start, tzsc and jxzq and
        // leaves end 0.
        if (sd != null) {
            String[] parts = sd.split("/");
            try {
                start = df1.parse(parts[0]).getTime();
                // The regex turns P10M into 10; a value not matching that pattern fails in
                // parseInt.
                tzsc =  Integer.parseInt(parts[1].replaceAll("P([0-9]+)M", "$1"));
                jxzq =  Integer.parseInt(parts[2].replaceAll("P([0-9]+)M", "$1"));
                end = df1.parse(parts[3]).getTime();
            }catch(Exception e){
                // ignore
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(df1.format(new Date(start)));
        sb.append(String.format("/P%dM", tzsc));
        // The period and end are printed only when set, so a window without an end prints without
        // the last part.
        if (jxzq>0) {
            sb.append(String.format("/P%dM", jxzq));
        }
        if (end > start) {
            sb.append("/").append(df1.format(new Date(end)));
        }
        return sb.toString();
    }

    /**
     * 指定毫秒数时刻time是否在范围内
     * @param time 时刻
     * @return boolean
     */
    public boolean isIn(long time){
        // Worked with 2021-02-17T11:40/P10M/P60M/2021-02-19T11:45: at 11:49 d is 9 minutes and 9 %
        // 60 = 9 < 10, so it is inside. At 12:31 d is 51, outside. On the 18th at 12:40 d is 1500
        // and 1500 % 60 = 0, inside. At the end time or later it is outside.
        long d = time - start;
        if (d<0){
            return false;
        }
        // End is exclusive and is used only when it lies after start.
        if (end > start && end <= time){
            return false;
        }

        // Integer division truncates to whole minutes, so 11:49:59 still counts as minute 9.
        d = d / minute1;
        // 剪掉整周期
        if (jxzq > tzsc) {
            d = d % jxzq;
        }
        if (d < tzsc) {
            return true;
        }
        return false;
    }
    /**
     * 指定当前时刻是否在范围内
     * @return boolean
     */
    public boolean isIn(){
        return isIn(System.currentTimeMillis());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Jxsd)) {
            return false;
        }
        Jxsd t = (Jxsd) o;
        return t.start==start && t.tzsc==tzsc && t.jxzq==jxzq && t.end==end;
    }

    @Override
    public int hashCode() {
        // Built from the same four fields that equals compares, so equal objects get equal hashes.
        return (String.format("%d,%d,%d,%d",start,tzsc,jxzq,end)).hashCode();
    }

    /**
     * Prints the window and the isIn results for sample instants across it, including the edge at
     * 11:50 and the end time.
     */
    public static void main(String[] args) throws ParseException {
        Jxsd sd = new Jxsd("2021-02-17T11:40/P10M/P60M/2021-02-19T11:45");
        System.out.println(sd.toString());
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-17T11:40").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-17T11:49").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-17T11:50").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-17T12:31").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-18T12:40").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-18T13:40").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-19T11:44").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-19T11:45").getTime() ));
        System.out.println("\t"+ sd.isIn( df1.parse("2021-02-19T11:49").getTime() ));
    }
}
