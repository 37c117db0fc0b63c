/*
 * Runs as a worker thread that, on each wall-clock boundary of wkPeriodMills, polls one Modbus RTU
 * slave over a serial port that is opened on first use. Each cycle first reads the current
 * register and publishes it through RTF.setJyFbbDl. It then reads the frequency register and, if
 * the value differs from RTF.getJyFbbPl() and the "gdpl" system property is not "false", writes
 * the wanted value with function 06. Any exception closes the streams and the port, and the next
 * cycle reconnects. stop() sets a volatile flag and interrupts the sleep, so the loop exits and
 * the port is closed.
 */
package rtf;

import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.HexCoder;
import utils.IOUtil;
import utils.ModbusUtil;
import utils.SerialPortUtil;

/**
 * 风泵通讯<p>
 * 读取电流、读取和设置给定频率的通信,使用ModbusRTU协议<p>
 */
public class FbbConnectorY implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(FbbConnectorY.class);
    /**
     * Created eagerly, so getInstance always returns this one object; main builds its own separate
     * instance.
     */
    private static final FbbConnectorY _inst = new FbbConnectorY();
    public static synchronized FbbConnectorY getInstance() { return _inst; }
    private FbbConnectorY(){}
    //
    public int slaveAddr = 9;
    public int gdPlAddr = 0x3000;// 风机频率
    public int gdPlFct = 100;
    public int scDlAddr = 0x0C03;// 风机电流
    public int scDlFct = 10;
    //
    public int wkPeriodMills = 2000;
    public int rtxDelayMills = 10;
    Thread _worker;
    /**
     * Volatile so that the loop sees a stop() issued from another thread.
     */
    volatile boolean _stop;
    //
    private int _yxPl;
    private int _yxDl;
    public int getYxPl() { return _yxPl; }
    /**
     * The next successful poll overwrites this value with the frequency read back from the slave.
     */
    public void setYxPl(int yxPl) { _yxPl = yxPl; }
    //
    public int getYxDl() { return _yxDl; }

    @Override
    public void run() {
        log.debug("工作线程启动，初始化...");
        //
        log.debug("设置工作线程属性...");
        // The thread is renamed "Y" for the logs and given back its old name when run ends.
        _worker = Thread.currentThread();
        String tName = _worker.getName();
        _worker.setName("Y");
        //
        SerialPort _ySerialPort = null;
        InputStream _yIs = null;
        OutputStream _yOs = null;
        //
        byte[] oBuf = new byte[64];
        byte[] iBuf = new byte[64];
        //
        int iLen = 0,iLenExp = 0,rLen = 0;
        long tmTx = System.currentTimeMillis(), tmRxExp=0,tmRx=tmTx+tmRxExp;
        long _tmNextWk = System.currentTimeMillis();
        log.debug("业务功能-开始...");
while (!_stop) { log.debug("W...");
        try {
            if (null==_ySerialPort) {// 重连
                log.debug("连接分部泵...{}", RTF.spNameJyfY);
                SerialPortUtil.closeQuietly(_ySerialPort);
                _ySerialPort = SerialPortUtil.open1("JyfY", RTF.spNameJyfY, 16, 16, 500);
                log.info("连接分部泵成功:{}", _ySerialPort.getName());
                //
                iBuf = new byte[_ySerialPort.getInputBufferSize()];
                // 重取流
                log.debug("打开输出流...");
                IOUtil.closeQuietly(_yOs);
                _yOs = _ySerialPort.getOutputStream();
                //
                log.debug("打开输入流...");
                IOUtil.closeQuietly(_yIs);
                _yIs = _ySerialPort.getInputStream();
            }
            //
            _tmNextWk = System.currentTimeMillis()/wkPeriodMills * wkPeriodMills + wkPeriodMills;
            Thread.sleep(_tmNextWk - System.currentTimeMillis());
            // At most three attempts with a 200 ms pause between them; if all three fail, the
            // previous current value stays and the cycle goes on to the frequency step.
            for (int tries=0; tries<3; tries++) {
                if (0<tries) { Thread.sleep(200); }
                log.debug("读取电流...");
                oBuf = ModbusUtil.enc03(slaveAddr, scDlAddr, 1);
                // Stale bytes are drained before sending, so they cannot be taken as the start of
                // this reply.
                while (0 < _yIs.available()) {// 清除垃圾数据
                    log.debug("清除垃圾数据...");
                    iLen = _yIs.read(iBuf, 0, iBuf.length);
                    log.warn("E:[{}]", HexCoder.hexStr(iBuf,0,iLen));
                }
                _yOs.write(oBuf);
                tmTx = System.currentTimeMillis();
                log.info("T{}:[{}]", oBuf.length, HexCoder.hexStr(oBuf));
                // fno 1 + fc 1 + bc 1 + data 2 + crc 2 = 7
                tmRxExp = 1000;
                iLenExp = 7; iLen = 0;
                tmRx = tmTx+tmRxExp;
                // Keeps reading until the 7 reply bytes are in or 1000 ms have passed since the
                // request was sent; a negative read counts as zero bytes.
                while (System.currentTimeMillis() < tmRx && iLen < iLenExp) {// 延时充分
                    log.debug("r...");
                    rLen = _yIs.read(iBuf, iLen, iBuf.length-iLen);
                    if (rLen<0) { rLen=0; }
                    iLen += rLen;
                }
                tmRx = System.currentTimeMillis();
                if (iLen < iLenExp) {
                    log.error("RT:{}ms/{}/{}:[{}]", tmRxExp, iLen, iLenExp, HexCoder.hexStr(iBuf,0,iLen));
                    continue;
                }
                log.info("R{}:[{}]", iLen, HexCoder.hexStr(iBuf,0,iLen));
                // Only the slave address byte is compared here; a mismatch counts as a failed
                // attempt.
                if (slaveAddr != (iBuf[0]&0xff)) {
                    log.error("回复地址或功能码不符:", iBuf);
                    continue;
                }
                // The two data bytes form a big-endian register value: 0x01 then 0x2C gives 300.
                _yxDl = (iBuf[3]&0xff)<<8 | iBuf[4]&0xff;
                RTF.setJyFbbDl(_yxDl);
                break;
            }
            //
            for (int tries=0; tries<3; tries++) {
                if (0<tries) { Thread.sleep(200); }
                log.debug("读取给定频率...");
                oBuf = ModbusUtil.enc03(slaveAddr, gdPlAddr, 1);
                while (0 < _yIs.available()) {// 清除垃圾数据
                    log.debug("清除垃圾数据...");
                    iLen = _yIs.read(iBuf, 0, iBuf.length);
                    log.warn("E:[{}]", HexCoder.hexStr(iBuf,0,iLen));
                }
                _yOs.write(oBuf);
                tmTx = System.currentTimeMillis();
                log.info("T{}:[{}]", oBuf.length, HexCoder.hexStr(oBuf));
                // fno 1 + fc 1 + bc 1 + data 2 + crc 2 = 7
                tmRxExp = 1000;
                iLenExp = 7;
                // IOUtil.read is given the expected length and the same 1000 ms limit, and its
                // result is used as the byte count received.
                iLen = IOUtil.read(_yIs, iBuf, 0, iLenExp, tmRxExp);
                tmRx = System.currentTimeMillis();
                if (iLen<iLenExp) {
                    log.error("RT:{}ms/{}/{}:[{}]", tmRxExp, iLen, iLenExp, HexCoder.hexStr(iBuf,0,iLen));
                    continue;
                }
                log.info("R{}:[{}]", iLen, HexCoder.hexStr(iBuf,0,iLen));
                if (slaveAddr != (iBuf[0]&0xff)) {
                    log.error("回复地址或功能码不符:", iBuf);
                    continue;
                }
                _yxPl = (iBuf[3]&0xff)<<8 | iBuf[4]&0xff;
                // 频率一致或禁止给定频率时不修改
                if (_yxPl == RTF.getJyFbbPl() || "false".equalsIgnoreCase(System.getProperty("gdpl"))) {
                    break;
                }
                // 修改频率
                log.debug("给定频率...");
                // A function-06 single-register write of the frequency taken from RTF to the same
                // register that was just read.
                oBuf = ModbusUtil.enc06(slaveAddr, gdPlAddr, RTF.getJyFbbPl());
                _yOs.write(oBuf);
                tmTx = System.currentTimeMillis();
                log.info("T{}:[{}]", oBuf.length, HexCoder.hexStr(oBuf));
                // The expected reply is as long as the request, because a write-single-register
                // reply echoes the request; the reply is only logged.
                iLenExp = oBuf.length;
                iLen = IOUtil.read(_yIs, iBuf, 0, iLenExp, tmRxExp);
                log.info("R{}:[{}]", iLen, HexCoder.hexStr(iBuf,0,iLen));
                break;
            }
            //
        } catch (Exception e) {
            // InterruptedException from stop() also lands here, after which the loop condition
            // sees _stop and ends.
            log.error("通讯异常：", e);
            // 关闭传输
            IOUtil.closeQuietly(_yIs);
            IOUtil.closeQuietly(_yOs);
            // 断开连接
            SerialPortUtil.closeQuietly(_ySerialPort);
            // Setting the port to null makes the next loop pass reopen it and fetch fresh streams.
            _ySerialPort = null;
        }
}
        SerialPortUtil.closeQuietly(_ySerialPort);
        log.debug("业务功能-结束！");
        _worker.setName(tName);
        _worker = null;
        log.debug("工作线程停止！");
    }// run

    public void stop() {
        _stop = true;
        // Needs run() to be active on some thread, since _worker is set only there; the interrupt
        // cuts short the period sleep or the retry pause.
        _worker.interrupt();
    }

    public static void main(String[] args){
        FbbConnectorY y = new FbbConnectorY();
        y.run();
    }
}
