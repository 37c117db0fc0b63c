/*
 * Links the station to Redis. A JedisPool is built lazily, and each method borrows one connection
 * and returns it in a finally block. startRedisService must run first, because it creates the pool
 * that saveCfg2Redis, status and the subscriber use directly. It then starts a thread that calls
 * updateFzsd once a minute; that method copies remote settings (hash fzsd:default overlaid by
 * fzsd:<site code>) into JkSlaver and Jxkz. In the other direction, uploadRtd2redis writes sampled
 * values under fzsj:<code>:*, and the file methods move slave.json and ctrl.json between local
 * files and the fzsd hash.
 */
package jk.redis;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jk.JkSlaver;
import jk.dat.CtrlDat;
import jk.dat.RunDat;
import jk.slave.Jxkz;
import jk.sp.CommPortUtil;
import jk.utils.JkUtil;
import jk.utils.MyUtil;
import jk.utils.RedisUtil;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;

/**
 * 前置机连接redis
 */
public class Updator implements Runnable {
    public static final Logger redisLog = LoggerFactory.getLogger("redis");
    /**
     * Same logger instance as redisLog under a shorter name.
     */
    static final Logger log = redisLog;

    /**
     * 远程设定的存活间隔(秒)
     */
    public static int liveSecs = 60;
    /**
     * Null until the first getJedis call; jedisPoolStatus, status and saveCfg2Redis read it
     * without that check, so they need the pool to exist already.
     */
    private static JedisPool jedisPool;

    /**
     * 输出jedisPool状态
     */
    public static String jedisPoolStatus() {
        return String.format("JedisPool=[Active:%d,Idle:%d,Waiter:%d]",
                jedisPool.getNumActive(),
                jedisPool.getNumIdle(),
                jedisPool.getNumWaiters());
    }

    /**
     * Builds the pool on the first call from the system properties redisUrl and redisTimeoutMills,
     * then borrows a connection that the caller must close; every caller here does so through
     * IOUtils.closeQuietly.
     */
    public static Jedis getJedis() {
        if (jedisPool == null) {
            String rdsUrl = System.getProperty("redisUrl", "redis://REDIS_PASSWORD@redis.example:6379/2");
            int tos = NumberUtils.toInt(System.getProperty("redisTimeoutMills"), 1000);
            // The timeout is floored at 1000 ms. A property of 500, or a missing or non-numeric
            // one (toInt then falls back to 1000), gives 1000.
            if (tos < 1000) {
                tos = 1000;
            }
            try {
                jedisPool = RedisUtil.CreateJedisPool(rdsUrl, tos, 10, 4);
                redisLog.info("连接redis成功:" + rdsUrl);
            } catch (Exception e) {
                redisLog.error("连接redis异常", e);
                // Pool creation errors are logged and rethrown, leaving jedisPool null so the next
                // call tries again.
                throw e;
            }
        }
        return jedisPool.getResource();
    }

    /**
     * 开始远程连接
     */
    public static void startRedisService() {
        // Borrowing and closing one connection forces the pool to exist before the thread and the
        // subscriber use jedisPool directly.
        IOUtils.closeQuietly(getJedis());
        new Thread(new Updator()).start();
        // Listens on channels matching fzkz:*, handled by FzRedisSubscriberListener.
        RedisUtil.startSubscriber(jedisPool,
                new FzRedisSubscriberListener<>(),
                "fzkz:*");
    }

    /**
     * 从redis下载
     *
     * @param fzdm 分站代码
     * @param key  哈希字段名
     * @param out  本地文件
     */
    public static boolean downloadFileFromRedis(String fzdm, String key, File out) {
        Jedis j = null;
        try {
            j = getJedis();
            // The site code is lowercased to form the hash key, so AB01 reads fzsd:ab01.
            String json = j.hget("fzsd:" + fzdm.toLowerCase(), key);
            // Nothing is written when the field is missing or empty, and the method then returns
            // false.
            if (StringUtils.isNotEmpty(json)) {
                out.getParentFile().mkdirs();
                FileUtils.writeStringToFile(out, json, "utf8");
                return true;
            }
        } catch (IOException e) {
            redisLog.error("下载文件失败:" + out, e);
        } finally {
            IOUtils.closeQuietly(j);
        }
        return false;
    }

    /**
     * 仅仅第一次初始化远程slave.json,ctrl.json
     */
    public static boolean initUploadJsonFile(String fzdm, File slave, File ctrl) {
        Jedis j = null;
        try {
            String hk = "fzsd:" + fzdm.toLowerCase();
            j = getJedis();
            Pipeline p = j.pipelined();
            // hsetnx stores a field only when it is absent, so remote copies already present are
            // kept; the method still returns true in that case.
            p.hsetnx(hk, "slave.json", FileUtils.readFileToString(slave, "utf8"));
            p.hsetnx(hk, "ctrl.json", FileUtils.readFileToString(ctrl, "utf8"));
            p.sync();
            return true;
        } catch (Exception e) {
            redisLog.error("初始化上传json文件失败:" + fzdm, e);
        } finally {
            IOUtils.closeQuietly(j);
        }
        return false;
    }

    /**
     * 设定 redis: fzsd:fzdm 中key的内容为slave文件内容
     * @param fzdm 分站代码
     * @param key  哈希字段名
     * @param slave 本地文件
     */
    public static boolean uploadFileToFzsd(String fzdm, String key, File slave) {
        Jedis j = null;
        try {
            // The file is read before a connection is borrowed, so an unreadable file costs no
            // connection.
            String json = FileUtils.readFileToString(slave, "utf8");
            j = getJedis();
            // Unlike initUploadJsonFile, this overwrites any existing field.
            j.hset("fzsd:" + fzdm.toLowerCase(), key, json);
            return true;
        } catch (Exception e) {
            redisLog.error("上传文件失败:" + slave, e);
        } finally {
            IOUtils.closeQuietly(j);
        }
        return false;
    }

    /**
     * 上传前置机采样值到redis
     * @param d RunDat对象
     */
    public static void uploadRtd2redis(RunDat d, String comPortName) {
        // Each name is a two-letter quantity, a digit 1 or 2 for the S1 or S2 data, then a shelf
        // number: gw10 is the S1 value and gw21 is GsWdS2[0].
        Map<String, String> hash = new HashMap<>();
        int i;
        hash.put("sw00", d.Sw + "");
        hash.put("gw10", d.GsWdS1 + "");
        // HsWdS1 is an array, giving hw11, hw12 and so on, one per element.
        for (i = 0; i < d.HsWdS1.length; i++) {
            hash.put("hw1" + (i + 1), d.HsWdS1[i] + "");
        }
        hash.put("gy10", d.GsYlS1 + "");
        hash.put("hy10", d.HsYlS1 + "");
        // Each shelf's switch state is one bit of bpqKG: bit 0 for S1, bit jzh for S2 shelf jzh.
        // With bpqKG 5 (binary 101), kg10 is 1, kg21 is 0 and kg22 is 1.
        hash.put("kg10", d.bpqKG % 2 + "");
        hash.put("pl10", d.CtrlPlS1 + "");
        hash.put("dl10", d.SbDlS1 + "");
        hash.put("ll10", d.LlS1 + "");
        hash.put("ec10", d.ErrCodeS1 + "");

        // The loop length follows GsWdS2; the other S2 arrays are indexed with the same i, so they
        // must be at least as long.
        for (i = 0; i < d.GsWdS2.length; i++) {
            int jzh = i + 1;
            hash.put("gw2" + jzh, d.GsWdS2[i] + "");
            hash.put("hw2" + jzh, d.HsWdS2[i] + "");
            hash.put("gy2" + jzh, d.GsYlS2[i] + "");
            hash.put("hy2" + jzh, d.HsYlS2[i] + "");
            hash.put("kg2" + jzh, (d.bpqKG >> jzh) % 2 + "");
            hash.put("pl2" + jzh, d.CtrlPlS2[i] + "");
            hash.put("dl2" + jzh, d.SbDlS2[i] + "");
            hash.put("ll2" + jzh, d.LlS2[i] + "");
            hash.put("ec2" + jzh, d.ErrCodeS2[i] + "");
        }

        String prekey = String.format("fzsj:%s:", d.code.toLowerCase());
        Jedis j = null;
        try {
            j = getJedis();
            Pipeline p = j.pipelined();
            for (Map.Entry<String, String> e : hash.entrySet()) {
                // Sampled values expire after 60 seconds, so readings disappear if uploads stop.
                p.setex(prekey + e.getKey(), 60, e.getValue());
            }
            // jzs, plkg and time are stored without expiry, unlike kgzt, which holds the same
            // bpqKG value but expires after 60 seconds.
            p.set(prekey + "jzs", d.count + "");
            p.set(prekey + "plkg", d.bpqKG + "");
            p.setex(prekey + "kgzt", 60, d.bpqKG + "");

            FastDateFormat df = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
            String tm = df.format(System.currentTimeMillis());
            p.set(prekey + "time", tm);
            // fzlive maps each site code to the status line, and calling status can end the
            // process (see status).
            p.hset("fzlive", d.code.toLowerCase(), status());
            if (StringUtils.isNotEmpty(comPortName)) {
                // comPort is written to the settings hash keyed by JkSlaver.getFzdm(), not by
                // d.code.
                p.hset("fzsd:" + JkSlaver.getFzdm(), "comPort",comPortName);
            }
            p.sync();
        } catch (Exception e) {
            // Failures are logged with the message only, and this call's samples are dropped.
            log.error("Err:RedisUtil.updateRtd:{}", e.getMessage());
        } finally {
            IOUtils.closeQuietly(j);
        }
    }


    /**
     * 更新服务端设定参数
     * @return 更新成功
     */
    public static boolean updateFzsd() {
        // Both hashes are read over one connection; site fields overwrite default fields of the
        // same name in the merged map m.
        Jedis j = null;
        try {
            j = getJedis();
            Map<String, String> m = j.hgetAll("fzsd:default");
            Map<String, String> m1 = j.hgetAll("fzsd:" + JkSlaver.site.code.toLowerCase());
            // 若本地放站加载了设定, 远程放站没有时的情况
            if (m1.isEmpty() && JkSlaver.inited){
               // saveCfg2Redis borrows its own connection, after which the site hash is read
               // again.
               saveCfg2Redis();
               m1 = j.hgetAll("fzsd:" + JkSlaver.site.code.toLowerCase());
            }
            m.putAll(m1);
            redisLog.debug("查询fzsd:" + m.toString());
            // An empty merged map means no settings exist remotely, and nothing local is changed.
            if (m.isEmpty()) {
                return false;
            }
            if (m.containsKey("passwdMd5")) {
                String p = m.get("passwdMd5");
                if (StringUtils.isNotEmpty(p)) {
                    JkSlaver.PWD = p;
                }
            }
            // Only liveSecs changes here, with 60 as the default; the polling interval in run
            // stays fixed at 60 seconds.
            liveSecs = MyUtil.getInt(m, "live_secs", 60);
            int val;
            String key;

            // Each numeric field goes through Integer.parseInt. A non-numeric value throws, is
            // caught below and returns false, while fields applied before it keep their new
            // values.
            if (m.containsKey("pl10")) {
                val = Integer.parseInt(m.get("pl10"));
                JkSlaver.datCtrl.SbPlS1 = val;
            }
            // Only pl21..pl2N for N = areaCount are read; any further fields in Redis are ignored.
            for (int i = 0; i < JkSlaver.site.areaCount; i++) {
                key = "pl2" + (i + 1);
                if (m.containsKey(key)) {
                    val = Integer.parseInt(m.get(key));
                    JkSlaver.datCtrl.SbPlS2[i] = val;
                }
            }
            if (m.containsKey("plkg")) {// 泵类开关
                val = Integer.parseInt(m.get("plkg"));
                JkSlaver.datCtrl.bpqKG = val;
            }
            if (m.containsKey("kzms")) {//控制模式
                val = Integer.parseInt(m.get("kzms"));
                Jxkz.setKzms(val);
            }
            // Called even when jxjh is absent: null becomes an empty plan, which clears any
            // earlier plan held by Jxkz.
            Jxkz.setJxjh(m.get("jxjh"));
            // dmps true removes the entry from missRd and false adds it; without the field, missRd
            // is left as it is.
            if (m.containsKey("dmps")){
                boolean dmps = MyUtil.getBool(m,"dmps");
                if(dmps) {
                    JkSlaver.site.missRd.remove("dmps");
                }else {
                    JkSlaver.site.missRd.add("dmps");
                }
            }
            return true;
        } catch (Exception e) {
            redisLog.error("更新设定失败:" + jedisPoolStatus(), e);
        } finally {
            IOUtils.closeQuietly(j);
        }
        return false;
    }

    @Override
    public void run() {
        while (true) {
            updateFzsd();
            try {
                // Sleeps a fixed 60 seconds after each update, the first update running at once;
                // interrupting the thread ends the loop.
                Thread.sleep(1000 * 60);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * 保存本地设定到redis
     */
    public static void saveCfg2Redis() {
        // Uses jedisPool directly, so the pool must already exist; any error is printed and
        // swallowed.
        Jedis j = null;
        try {
            j = jedisPool.getResource();
            Pipeline p = j.pipelined();
            String key = "fzsd:"+JkSlaver.getFzdm();
            CtrlDat ctrl = JkSlaver.datCtrl;
            p.hset(key, "plkg", ctrl.bpqKG + "");
            p.hset(key, "kzms", Jxkz.getKzms() + "");
            p.hset(key, "pl10", ctrl.SbPlS1 + "");
            // Writes one pl2N per element of SbPlS2, plus the full ctrl and site objects as
            // compact JSON.
            for (int i = 0; i < ctrl.SbPlS2.length; i++) {
                p.hset(key, "pl2" + (i+1), ctrl.SbPlS2[i] + "");
            }
            p.hset(key,"ctrl.json", JkUtil.jsonMapperMini.writeValueAsString(ctrl));
            p.hset(key,"slave.json", JkUtil.jsonMapperMini.writeValueAsString(JkSlaver.site));
            p.sync();
            CommPortUtil.log.info("保存redis-ctrl {}", key);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(j);
        }
    }

    /**
     * Builds the line stored in fzlive from the last successful 485 time, the current time and the
     * pool counts. If more than six connections are active, the process exits with code 0 before
     * anything is returned.
     */
    public static String status() {
        if (jedisPool.getNumActive() > 6) {
            System.exit(0);
        }
        return String.format("jkf: Ver=%s, tx=%s, tm=%s, %s",
                "1.12.11",
                JkUtil.DF_yMdHms.format(JkSlaver.last485OkTime),
                JkUtil.DF_yMdHms.format(System.currentTimeMillis()),
                Updator.jedisPoolStatus());
    }
}
