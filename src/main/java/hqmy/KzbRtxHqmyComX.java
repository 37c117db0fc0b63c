/*
 * Bridges one polled control-board serial line with three serial lines on which it answers as a
 * device. A worker loop in run first handshakes with the two board addresses, then opens the three
 * answering ports. After that it polls both boards every five seconds and maps their reply bytes
 * into three cached 28-byte reply frames. Each answering port's listener stores the values it
 * receives in that port's own 4-byte array, which the next poll forwards to the boards, and it
 * serves that port's cached frame on request.
 */
package hqmy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import jk.sp.CommPortUtil;
import jk.utils.CRC16;
import jk.utils.HexCoder;
import utils.SerialPortUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KzbRtxHqmyComX implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(KzbRtxHqmyComX.class);
    String com51; //控制板接口
    String comDyj;
    String comJt;
    String comHq;

    SerialPort com51_, comDyj_, comJt_, comHq_;

    public KzbRtxHqmyComX() {
        this(System.getProperty("com51") , System.getProperty("comDyj") ,
            System.getProperty("comJt") , System.getProperty("comHq") );
    }

    /**
     * Each of the four names must be non-null because it is trimmed.
     */
    public KzbRtxHqmyComX(String com51, String comDyj, String comJt, String comHq) {
        this.com51 = com51.trim();
        this.comDyj = comDyj.trim();
        this.comJt = comJt.trim();
        this.comHq = comHq.trim();

        kzbDzm = new byte[]{0x13, 0x21};

        // Frames start as 0x11, 0, then the dx pair repeated (11 00 ef fe ef fe ...); parse1 and
        // parse2 together overwrite every byte except byte 0.
        dyjRd = new byte[14 * 2];
        dyjRd[0] = 0x11;
        dyjRd[1] = 0;
        for (int i = 2; i < dyjRd.length; i++) {
            dyjRd[i] = dx[i % 2];
        }

        jtRd = new byte[14 * 2];
        jtRd[0] = 0x11;
        jtRd[1] = 0;
        for (int i = 2; i < jtRd.length; i++) {
            jtRd[i] = dx[i % 2];
        }

        hqRd = new byte[14 * 2];
        hqRd[0] = 0x11;
        hqRd[1] = 0;
        for (int i = 2; i < hqRd.length; i++) {
            hqRd[i] = dx[i % 2];
        }

        // Each pl array starts as 2000 twice in little-endian, d0 07 d0 07, until a listener frame
        // replaces it; field initializers such as dx and the pl arrays have already run before
        // this constructor body.
        byte[] pl = toBytes(2000);
        for (int i = 0; i < 4; i++) {
            plDyj[i] = pl[i % 2];
        }

        for (int i = 0; i < 4; i++) {
            plJt[i] = pl[i % 2];
        }

        for (int i = 0; i < 4; i++) {
            plHq[i] = pl[i % 2];
        }

    }

    /**
     * Start time of the latest poll; run sleeps until five seconds after it.
     */
    long tmLastWk = 0;
    /**
     * Acknowledgement written back for the function nibbles 0xf0 and 0x20.
     */
    byte[] okBuf = new byte[]{0x11, 0x4F, 0x4B};

    /**
     * The worker loop keeps polling only while this is false.
     */
    boolean stop;
    //控制板地址码：1#、2#
    private byte[] kzbDzm;

    /**
     * Opens the port and registers a listener that, on each data event, reads a 6-byte frame and
     * branches on the high nibble of byte 1: 0xf0 is acknowledged; 0x10 stores bytes 2-5 into
     * plDyj and answers with the cached dyjRd; 0x20 stores bytes 2-3 into the first half of plDyj
     * if the low nibble is 0, else the second half, and acknowledges; any other nibble gets no
     * reply.
     */
    SerialPort listenDyj() throws Exception {
        SerialPort serialPort = CommPortUtil.openSerialPort(comDyj);
        serialPort.disableReceiveTimeout();
        serialPort.notifyOnDataAvailable(true);
        serialPort.addEventListener(new SerialPortEventListener() {
            // One buffer per listener, reused on every event, so a frame shorter than 6 bytes
            // leaves older bytes in its tail.
            byte[] rBuf = new byte[6];

            public void serialEvent(SerialPortEvent evt) {
                SerialPort serialPort = (SerialPort) evt.getSource();
                String name = serialPort.getName();
                if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                    // 读取串口上的数据
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = serialPort.getInputStream();
                        int len = IOUtils.read(is, rBuf); // 读满一帧，分段到达时不用残留字节
                        log.info(name + "<{}:{}", len, hexEnc(rBuf, 0, len));
                        os = serialPort.getOutputStream();
                        int func = rBuf[1] & 0xf0;
                        if (func == 0xf0) {
                            os.write(okBuf);
                        } else if (func == 0x10) {
                            copy(rBuf, 2, plDyj, 0, 4);
                            os.write(dyjRd);
                        } else if (func == 0x20) {
                            // Example: byte 1 = 0x21 puts bytes 2-3 at plDyj[2..3]; byte 1 = 0x20
                            // puts them at plDyj[0..1].
                            copy(rBuf, 2, plDyj, (rBuf[1] & 0x0f) == 0 ? 0 : 2, 2);
                            os.write(okBuf);
                        }
                        os.flush();
                    } catch (Exception e) {
                        log.error("数据处理异常：", e);
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(os);
                    }
                } else {
                    log.warn(name + ":UnknowEventType:" + evt.getEventType());
                }
            }
        });
        return serialPort;
    }

    /**
     * Same handling as listenDyj, but values go into plJt and the 0x10 reply is jtRd.
     */
    SerialPort listenJt() throws Exception {
        SerialPort serialPort = CommPortUtil.openSerialPort(comJt);
        serialPort.disableReceiveTimeout();
        serialPort.notifyOnDataAvailable(true);
        serialPort.addEventListener(new SerialPortEventListener() {
            byte[] rBuf = new byte[6];

            public void serialEvent(SerialPortEvent evt) {
                SerialPort serialPort = (SerialPort) evt.getSource();
                String name = serialPort.getName();
                if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                    // 读取串口上的数据
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = serialPort.getInputStream();
                        int len = IOUtils.read(is, rBuf); // 读满一帧，分段到达时不用残留字节
                        log.info(name + "<{}:{}", len, hexEnc(rBuf, 0, len));
                        os = serialPort.getOutputStream();
                        int func = rBuf[1] & 0xf0;
                        if (func == 0xf0) {
                            os.write(okBuf);
                        } else if (func == 0x10) {
                            copy(rBuf, 2, plJt, 0, 4);
                            os.write(jtRd);
                        } else if (func == 0x20) {
                            copy(rBuf, 2, plJt, (rBuf[1] & 0x0f) == 0 ? 0 : 2, 2);
                            os.write(okBuf);
                        }
                        os.flush();
                    } catch (Exception e) {
                        log.error("数据处理异常：", e);
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(os);
                    }
                } else {
                    log.warn(name + ":UnknowEventType:" + evt.getEventType());
                }
            }
        });
        return serialPort;
    }

    /**
     * Same handling as listenDyj, but values go into plHq and the 0x10 reply is hqRd.
     */
    SerialPort listenHq() throws Exception {
        SerialPort serialPort = CommPortUtil.openSerialPort(comHq);
        serialPort.disableReceiveTimeout();
        serialPort.notifyOnDataAvailable(true);
        serialPort.addEventListener(new SerialPortEventListener() {
            byte[] rBuf = new byte[6];

            public void serialEvent(SerialPortEvent evt) {
                SerialPort serialPort = (SerialPort) evt.getSource();
                String name = serialPort.getName();
                if (evt.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                    // 读取串口上的数据
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = serialPort.getInputStream();
                        int len = IOUtils.read(is, rBuf); // 读满一帧，分段到达时不用残留字节
                        log.info(name + "<{}:{}", len, hexEnc(rBuf, 0, len));
                        os = serialPort.getOutputStream();
                        int func = rBuf[1] & 0xf0;
                        if (func == 0xf0) {
                            os.write(okBuf);
                        } else if (func == 0x10) {
                            copy(rBuf, 2, plHq, 0, 4);
                            os.write(hqRd);
                        } else if (func == 0x20) {
                            copy(rBuf, 2, plHq, (rBuf[1] & 0x0f) == 0 ? 0 : 2, 2);
                            os.write(okBuf);
                        }
                        os.flush();
                    } catch (Exception e) {
                        log.error("数据处理异常：", e);
                    } finally {
                        IOUtils.closeQuietly(is);
                        IOUtils.closeQuietly(os);
                    }
                } else {
                    log.warn(name + ":UnknowEventType:" + evt.getEventType());
                }
            }
        });
        return serialPort;
    }

    public void run() {
        log.info("工作线程启动，初始化...");
        int wkPeriodMills = 5 * 1000;
        log.debug("业务功能-开始...");

        try {
            // If no address answers, the process exits with status 1; a partial handshake still
            // lets it continue.
            boolean[] ok = _handshake485(getKzbSerialPort());
            boolean anyOk = false;
            for (int i = 0; i < ok.length; i++) {
                anyOk |= ok[i];
                log.info(String.format("握手结果: 0x%02x=%s", kzbDzm[i], ok[i]));
            }
            if (!anyOk) {
                throw new Exception("全部握手失败，请检查串口或控制板连接线！");
            }
        } catch (Exception ex) {
            log.error("握手异常：" + com51, ex);
            System.exit(1);
        }

        try {
            comDyj_ = listenDyj();
        } catch (Exception ex) {
            log.error("打开串口监听异常：" + comDyj, ex);
            System.exit(1);
        }
        try {
            comJt_ = listenJt();
        } catch (Exception ex) {
            log.error("打开串口监听异常：" + comJt, ex);
            System.exit(1);
        }
        try {
            comHq_ = listenHq();
        } catch (Exception ex) {
            log.error("打开串口监听异常：" + comHq, ex);
            System.exit(1);
        }

        while (!stop) {
            log.debug("W...");
            try {
                // tmLastWk is set when fixRead starts, so the period is measured start to start;
                // if a poll ran longer than five seconds, tmSleep is negative and the next poll
                // starts at once.
                long tmSleep = tmLastWk + wkPeriodMills - System.currentTimeMillis();
                if (tmSleep > 0)
                    Thread.sleep(tmSleep);
                fixRead();
                // A successful poll clears the consecutive-failure count.
                dxTimes = 0;
            } catch (Exception ex) {
                log.error("通讯异常：", ex);
                // Post-increment: failures one to three see 0, 1 and 2 and carry on; the fourth
                // consecutive exception sees 3 and exits with status 0.
                if (dxTimes++ > 2) {
                    log.error("连续多次断线，退出:" + dxTimes);
                    System.exit(0);
                }
                // Clearing the reference makes getKzbSerialPort reopen the board port on the next
                // poll.
                SerialPortUtil.closeQuietly(com51_);
                com51_ = null;
            }
        }

        log.info("业务功能-结束！");
        log.info("工作线程停止！");
    }

    synchronized SerialPort getKzbSerialPort() throws Exception {
        // The port is opened on first use and reused afterwards; the method is synchronized so
        // that callers share a single open port.
        if (com51_ == null)
            com51_ = CommPortUtil.openSerialPort(com51);
        return com51_;
    }

    /**
     * 依次与各地址码握手，最多尝试3轮，返回每个地址码的握手结果。
     */
    private boolean[] _handshake485(SerialPort serialPort) throws Exception {
        // The request is the address, 0xf0 and two trailing bytes handled by
        // CRC16.pad_modbus_crc16; the expected reply is the address followed by the same two bytes
        // that end okBuf.
        byte[] sBuf = new byte[]{0x00, (byte) 0xf0, 0, 0};
        byte[] rBuf = new byte[3];
        byte[] buf = new byte[]{0, 0x4f, 0x4b};
        boolean[] ok = new boolean[kzbDzm.length];
        for (int t = 0; t < 3; t++) {
            int e = 0;
            for (int i = 0; i < ok.length; i++) {
                // Only addresses not yet confirmed are retried, so a confirmed board keeps its
                // true result in later rounds.
                if (!ok[i]) {
                    sBuf[0] = kzbDzm[i];
                    buf[0] = kzbDzm[i];
                    // Run again for each address because byte 0 has changed.
                    CRC16.pad_modbus_crc16(sBuf);
                    int len;
                    try {
                        len = CommPortUtil.sendAndRecv(getKzbSerialPort(), sBuf, rBuf, 1000);
                    } catch (IOException ex) {
                        len = 0; // 接收超时：该控制板无回复
                    }
                    // A timeout, a short read or any mismatched byte counts as a failure for this
                    // round.
                    if ((len != rBuf.length) || (!Arrays.equals(rBuf, buf))) {
                        ok[i] = false;
                        e++;
                    } else {
                        ok[i] = true;
                    }
                    Thread.sleep(1000);
                }
            }
            // e counts this round's failures; the five-second wait also runs after the third round
            // if some address still failed.
            if (e == 0) break;
            Thread.sleep(5000);//连续尝试
        }
        return ok;
    }


    private byte[] plDyj = new byte[4];
    private byte[] plJt = new byte[4];
    private byte[] plHq = new byte[4];

    boolean sendPlDyj;//交替切换1#请求内容：true=发送plDyj，false=发送plJt/plHq。

    byte[] dyjRd;
    byte[] jtRd;
    byte[] hqRd;

    /**
     * Consecutive-failure counters: dxTimes for poll exceptions in run, dxTimes1 and dxTimes2 for
     * bad replies from board 1 and board 2.
     */
    int dxTimes1, dxTimes2, dxTimes;

    /**
     * Sends one request to each board in turn and parses each reply into the cached frames;
     * exceptions from sendAndRecv propagate to run.
     */
    void fixRead() throws Exception {
        tmLastWk = System.currentTimeMillis();
        // The flag starts false, so the first poll sends plDyj with function 0x10, the next sends
        // the first halves of plJt and plHq with 0x12, and they keep alternating.
        sendPlDyj = !sendPlDyj;
        // Frame layout: address, function, four data bytes, then two bytes for pad_modbus_crc16.
        byte[] sBuf = new byte[8];
        byte[] rBuf = null;
        sBuf[0] = kzbDzm[0];
        if (sendPlDyj) {
            sBuf[1] = 0x10;
            copy(plDyj, 0, sBuf, 2, 4);
        } else {
            sBuf[1] = 0x12;
            copy(plJt, 0, sBuf, 2, 2);
            copy(plHq, 0, sBuf, 4, 2);
        }
        CRC16.pad_modbus_crc16(sBuf);

        // Reply length grows with the low nibble of the address: for 0x13 it is 14*(1+3)=56 bytes,
        // which covers the highest offset parse1 reads (55).
        rBuf = new byte[14 * (1 + (kzbDzm[0] & 0x0f))];
        int len = CommPortUtil.sendAndRecv(getKzbSerialPort(), sBuf, rBuf, 2000);
        parse1(rBuf, len);
        // Pause between the two boards' exchanges.
        Thread.sleep(2000);

        sBuf[0] = kzbDzm[1];
        sBuf[1] = 0x10;
        // Board 2 always gets function 0x10 with the second halves of plJt and plHq, the values
        // set by listener frames whose low nibble is non-zero.
        copy(plJt, 2, sBuf, 2, 2);
        copy(plHq, 2, sBuf, 4, 2);
        CRC16.pad_modbus_crc16(sBuf);

        // For 0x21 this is 14*(1+1)=28 bytes.
        rBuf = new byte[14 * (1 + (kzbDzm[1] & 0x0f))];
        int len1 = CommPortUtil.sendAndRecv(getKzbSerialPort(), sBuf, rBuf, 2000);
        parse2(rBuf, len1);
        // Gated on debug, but the frames are written at info level.
        if (log.isDebugEnabled()) {
            log.info("Dyj:{}", hexEnc(dyjRd));
            log.info("Jt :{}", hexEnc(jtRd));
            log.info("Hq :{}", hexEnc(hqRd));
        }
    }

    /**
     * 解析1#回复
     */
    void parse1(byte[] buf, int len) {
        // A short reply or a wrong address counts as a failure; post-increment lets six in a row
        // pass and exits on the seventh. After a failure the data bytes are overwritten with the
        // dx pair, so the frames carry that pattern while byte 1 stays as received.
        if ((len != buf.length) || (buf[0] != kzbDzm[0])) {
            log.error(String.format("1#通讯回复字节数或地址码不符：%s/%s:%s", buf.length, len, HexCoder.hexStr(buf, 0, len)));
            if (dxTimes1++ > 5) {
                log.error("连续多次断线，退出:" + dxTimes1);
                System.exit(0);
            }
            for (int i = 2; i < buf.length; i++) {
                buf[i] = dx[i % 2];
            }
        } else {
            dxTimes1 = 0;
        }

        // Example: vL 0x77 gives dyjRd[1]=0x33 and jtRd[1]=0x22 (0x04 maps to 0x02, 0x40 maps to
        // 0x20).
        byte vL = buf[1];
        dyjRd[1] = (byte) (vL & 0x33);
        jtRd[1] = 0;
        if ((vL & 0x04) != 0) jtRd[1] |= 0x02;
        if ((vL & 0x40) != 0) jtRd[1] |= 0x20;

        // Bytes 12-17 and 8-9 are copied at the same offsets into all three frames; the dyj copy
        // of 2-11 below rewrites 8-9 with the same values.
        int s = 12;
        int d = 12;
        for (int i = 0; i < 6; i++) {
            dyjRd[d + i] = buf[s + i];
            jtRd[d + i] = buf[s + i];
            hqRd[d + i] = buf[s + i];
        }

        s = 8;
        d = 8;
        for (int i = 0; i < 2; i++) {
            dyjRd[d + i] = buf[s + i];
            jtRd[d + i] = buf[s + i];
            hqRd[d + i] = buf[s + i];
        }

        s = 2;
        d = 2;
        for (int i = 0; i < 10; i++) {
            dyjRd[d + i] = buf[s + i];
        }
        s = 18;
        d = 18;
        for (int i = 0; i < 10; i++) {
            dyjRd[d + i] = buf[s + i];
        }

        // jtRd takes 2-3 from 28-29, 4-5 from 40-41 and 18-27 from 30-39.
        s = 28;
        d = 2;
        for (int i = 0; i < 2; i++) {
            jtRd[d + i] = buf[s + i];
        }
        s = 40;
        d = 4;
        for (int i = 0; i < 2; i++) {
            jtRd[d + i] = buf[s + i];
        }
        s = 30;
        d = 18;
        for (int i = 0; i < 10; i++) {
            jtRd[d + i] = buf[s + i];
        }

        // hqRd takes 2-3 from 52-53, 4-5 from 54-55 and 18-27 from 42-51.
        s = 52;
        d = 2;
        for (int i = 0; i < 2; i++) {
            hqRd[d + i] = buf[s + i];
        }
        s = 54;
        d = 4;
        for (int i = 0; i < 2; i++) {
            hqRd[d + i] = buf[s + i];
        }
        s = 42;
        d = 18;
        for (int i = 0; i < 10; i++) {
            hqRd[d + i] = buf[s + i];
        }
    }

    /**
     * Filler pair: even indexes get the first byte and odd indexes the second.
     */
    byte[] dx = new byte[]{(byte) 0xef, (byte) 0xfe};


    /**
     * 解析2#回复
     */
    void parse2(byte[] buf, int len) {
        // Same failure handling as parse1, counted in dxTimes2; the expected reply is 28 bytes.
        if ((len != buf.length) || (buf[0] != kzbDzm[1])) {
            log.error(String.format("2#通讯回复字节数或地址码不符：%s/%s:%s", buf.length, len, HexCoder.hexStr(buf, 0, len)));
            if (dxTimes2++ > 5) {
                log.error("连续多次断线，退出:" + dxTimes2);
                System.exit(0);
            }
            for (int i = 2; i < buf.length; i++) {
                buf[i] = dx[i % 2];
            }
        } else {
            dxTimes2 = 0;
        }


        // Board 2 supplies hqRd byte 1 and bytes 6-7 and 10-11 of jtRd and hqRd; all other bytes
        // of those frames come from board 1.
        hqRd[1] = (byte) (buf[1] & 0x33);

        int s = 2;
        int d = 6;
        for (int i = 0; i < 2; i++) {
            jtRd[d + i] = buf[s + i];
        }
        s = 4;
        d = 10;
        for (int i = 0; i < 2; i++) {
            jtRd[d + i] = buf[s + i];
        }

        s = 6;
        d = 6;
        for (int i = 0; i < 2; i++) {
            hqRd[d + i] = buf[s + i];
        }
        s = 10;
        d = 10;
        for (int i = 0; i < 2; i++) {
            hqRd[d + i] = buf[s + i];
        }
    }


    /**
     * Two lowercase hex digits per byte, e.g. {0x11, 0x4f} gives "114f"; a zero length gives an
     * empty string.
     */
    public static String hexEnc(byte[] buf, int offset, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + len; i++) {
            sb.append(String.format("%02x", buf[i]));
        }
        return sb.toString();
    }

    public static String hexEnc(byte[] buf, int offset) {
        return hexEnc(buf, offset, buf.length - offset);
    }

    public static String hexEnc(byte[] buf) {
        return hexEnc(buf, 0, buf.length);
    }

    /**
     * 小端
     */
    public static byte[] toBytes(int pl) {
        // Keeps only the low 16 bits, low byte first: 2000 (0x07d0) gives {0xd0, 0x07}, and 70000
        // gives the same bytes as 4464.
        byte[] buf = new byte[2];
        buf[0] = (byte) (pl & 0x000000ff);
        buf[1] = (byte) ((pl >> 8) & 0xff);
        return buf;
    }

    public static int toInt(byte low, byte high) {
        // Inverse of toBytes: toInt(0xd0, 0x07)=2000; masking keeps both bytes unsigned, so the
        // result is 0 to 65535.
        return (low & 0xff) | ((high & 0xff) << 8);
    }

    /**
     * Copies all of src starting at destOffset; dest needs src.length bytes from there, or an
     * index exception is thrown.
     */
    public static void copy(byte[] src, byte[] dest, int destOffset) {
        int i = destOffset;
        for (byte v : src) dest[i++] = v;
    }

    public static void copy(byte[] src, int srcOffset, byte[] dest, int destOffset, int len) {
        // Copies len bytes in forward order from srcOffset to destOffset.
        for (int i = 0; i < len; i++) {
            dest[i + destOffset] = src[i + srcOffset];
        }
    }

    public static void main(String[] args) {
        // "start" runs the worker on the main thread, so main returns only when run ends; "stop"
        // only exits this JVM.
        if (args.length > 0 && args[0].equals("start")) {
            KzbRtxHqmyComX instance = new KzbRtxHqmyComX();
            instance.run();
        } else if (args.length > 0 && args[0].equals("stop")) {
            System.exit(0);
        } else {
            log.error("请输入启动参数： start|stop");
        }
    }
}
