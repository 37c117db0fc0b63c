/*
 * Worker thread that polls a microcontroller over serial every wkPeriodMills, aligned to the wall
 * clock. Each poll sends a D_S_PL frame of four low-first words taken from RTF.cyPl and RTF.jyPl.
 * It then reads a fixed-length reply, checks its length and unit count, and unpacks its low/high
 * byte pairs into RTF setters. A failure to open the port exits the process, while a bad reply or
 * an exception closes the port so the next cycle reopens it. changeYxPl may be called from other
 * threads, such as the serial event thread in JyListenerD; it shares this object's monitor with
 * the exchange in query and with closePort, so their frames do not interleave.
 */
package rtf;

import javax.comm.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.CommPortUtil;
import utils.Formular;
import utils.HexCoder;
import utils.SerialPortUtil;

/**
 * 单片机端的数据采集<p>
 * 获得实时运行数据<p>
 * 监控通信异常<p>
 */
public class M51ConnectorX implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(M51ConnectorX.class);
    private static final M51ConnectorX _inst = new M51ConnectorX();
    public static synchronized M51ConnectorX getInstance()
    {
        return _inst;
    }
    private M51ConnectorX(){}
    //
    public int jzs = 3;
    public int wkPeriodMills = 5000;
    //
    private byte[] _oBuf;
    private byte[] _iBuf;
    //
    SerialPort _serialPort;
    Thread _worker;
    volatile boolean _stop;

    public void run() {
        log.debug("工作线程启动，初始化...");
        //
        log.debug("设置工作线程属性...");
        _worker = Thread.currentThread();
        String tName = _worker.getName();
        _worker.setName("X");
        log.debug("业务功能-开始...");
        //
        long _tmNextWk = System.currentTimeMillis();
        //
        while (!_stop) { log.debug("W...");
            //
            if (null==_serialPort) {
                log.debug("连接单片机...{}", RTF.spName51X);
                try {
                    _serialPort = SerialPortUtil.open1("51X"
                    , RTF.spName51X, 16, 16, 500);
                    log.info("连接单片机成功:{}", _serialPort.getName());
                } catch (Exception e) {
                    log.error(String.format("打开串口[%s]失败:", RTF.spName51X), e);
                    // The port is reopened only here, and an open failure ends the whole JVM
                    // instead of retrying.
                    System.exit(1);
                }
            }
            try {
                //
                _tmNextWk = System.currentTimeMillis()/wkPeriodMills * wkPeriodMills + wkPeriodMills;
                Thread.sleep(_tmNextWk - System.currentTimeMillis());
                // Zero or a negative result means a bad reply; closing the port forces a reconnect
                // on the next pass.
                if (0>=query()) {
                    closePort();
                }
            } catch (Exception e) {
                log.error("通讯异常：", e);
                // 关闭串口
                closePort();
            }
        }// worker
        closePort();
        log.debug("业务功能-结束！");
        _worker.setName(tName);
        _worker = null;
        log.debug("工作线程停止！");
    }

    /** 关闭串口，与query、changeYxPl的发送互斥 */
    private synchronized void closePort() {
        SerialPortUtil.closeQuietly(_serialPort);
        _serialPort = null;
    }

    public void stop() {
        _stop=true;
        _worker.interrupt();
    }

    private int query() throws Exception {
        int idx=0, iv=0, ivh=0, ivl=0;// inValue,inValueHigh,inValueLow
        // 构造命令
        log.debug("构造命令...");
        // With jzs=3 this is 9 bytes: the command byte plus four two-byte words, which the writes
        // below fill exactly.
        _oBuf = new byte[jzs*2+3];
        _oBuf[idx++]=RTF.D_S_PL; // cmd
        // Words go out low byte first in the order cyPl[0], cyPl[2], cyPl[1], jyPl[1]; for example
        // 500 becomes 0xF4 0x01.
        iv = RTF.cyPl[0];// gdPl
        _oBuf[idx++]=(byte)(iv&0xFF); _oBuf[idx++]=(byte)((iv>>8)&0xFF);
        iv = RTF.cyPl[2];// gdPl
        _oBuf[idx++]=(byte)(iv&0xFF); _oBuf[idx++]=(byte)((iv>>8)&0xFF);
        iv = RTF.cyPl[1];// gdPl
        _oBuf[idx++]=(byte)(iv&0xFF); _oBuf[idx++]=(byte)((iv>>8)&0xFF);
        iv = RTF.jyPl[1];// siFanPl
        _oBuf[idx++]=(byte)(iv&0xFF); _oBuf[idx++]=(byte)((iv>>8)&0xFF);
        //
        int recvLen = Formular.calRunPkgBytes(jzs);
        // 发送命令
        synchronized (this) {
            log.debug("发送命令...");
            CommPortUtil.sendDat(_serialPort, _oBuf, 1000);
            // 接收回复
            log.debug("接收回复...");
            _iBuf = new byte[recvLen];
            iv = CommPortUtil.recvDat(_serialPort, _iBuf, 2000);
        }
        if (iv != recvLen) {
            log.warn("通信错误：数据长度不符[{}/{}]:{}", recvLen, iv, HexCoder.hexStr(_iBuf,0,iv));
            // The negated count is zero or negative, so run closes the port even when nothing
            // arrived.
            return -iv;
        }
        if (_iBuf[0] != jzs) {
            log.warn("通信错误：机组数不匹配[{}/{}]", _iBuf[0], jzs);
            return -iv;
        }
        // The reply is the unit count followed by low/high pairs; for jzs=3 the decoding below
        // consumes 1 + 2*28 = 57 bytes.
        idx = 0;
        // jzs
        RTF.setJzs(_iBuf[idx++]);
        // sw
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setSw((byte)ivh, (byte)ivl);
        // Units 2..jzs come first here; the value for unit 1 arrives later in the frame.
        for (int i=2; i<=jzs; ++i) {
            ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setHw1(i, (byte)ivh, (byte)ivl);
        }
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setGy1((byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setGw1((byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setHy1((byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setHw1(1, (byte)ivh, (byte)ivl);
        for (int i=1; i<=jzs; ++i) {
            ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setGy2(i, (byte)ivh, (byte)ivl);
            ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setGw2(i, (byte)ivh, (byte)ivl);
            ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setHy2(i, (byte)ivh, (byte)ivl);
            ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setHw2(i, (byte)ivh, (byte)ivl);
        }
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setCyFbbDl((byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setLl1((byte)ivh, (byte)ivl);
        //
        int i=1;
        // The pump-current pairs arrive for units 2, 1, 3 in that order, while the flow pairs use
        // units 1, 2, 3.
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setXhbDl(2, (byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setLl2(i, (byte)ivh, (byte)ivl);
        i=2;
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setXhbDl(1, (byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setLl2(i, (byte)ivh, (byte)ivl);
        i=3;
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setXhbDl(i, (byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setLl2(i, (byte)ivh, (byte)ivl);
        ivl=_iBuf[idx++]; ivh=_iBuf[idx++]; RTF.setBsbWarn((byte)ivh, (byte)ivl);

        // A positive length signals success to run.
        return recvLen;
    }

    /**
     * Splits the value into two bytes: 300 gives plH 0x01 and plL 0x2C.
     */
    public void changeYxPl(int jzh, int pl) throws Exception {
        byte plL = (byte) (pl & 0x00FF);
        byte plH = (byte) ((pl >> 8) & 0x00FF);
        changeYxPl(jzh, plH, plL);
    }
    /**
     * 更换运行频率<br>
     * @param jzh 机号<br>
     * @param plH 频率值高字节<br>
     * @param plL 频率值低字节<br>
     * @throws Exception<br>
     */
    public void changeYxPl(int jzh, byte plH, byte plL) throws Exception {
        // 构造命令
        log.debug("构造命令...");
        //
        int idx = 0;
        byte[] _oBuf = new byte[4];// 本地缓冲：X线程的query()同时在用字段_oBuf
        _oBuf[idx++] = RTF.D_C_PL;// 命令码
        _oBuf[idx++] = (byte) jzh;
        _oBuf[idx++] = plL;
        _oBuf[idx++] = plH;
        //
        synchronized (this) {// 当另一线程在读数据时会有问题
            if (null == _serialPort) {// 串口未打开或查询失败后已关闭
                log.warn("单片机串口未连接，未发送:{}", HexCoder.hexStr(_oBuf));
                return;
            }
            // Sent while holding the monitor, after the null check, so closePort cannot null the
            // port between the check and the send.
            CommPortUtil.sendDat(_serialPort, _oBuf, 1000);
        }
    }

    public static void main(String[] args) {
        new M51ConnectorX().run();
    }

}
