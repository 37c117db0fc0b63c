/*
 * Serial event listener that assembles command frames across several DATA_AVAILABLE events,
 * keeping iLen, iLenExp and tmLastRecv between calls. A gap of more than recvTimeout ms starts a
 * new frame, and its first byte fixes the expected length: 4 for D_C_PL and 5 for D_S_PL. A 0xF0
 * byte is answered at once with 0xF1, and any other first byte discards the data. A complete
 * D_C_PL frame changes a frequency, either on FbbConnectorY when the unit byte is 0 or through
 * M51ConnectorX otherwise. A D_S_PL frame stores two words in RTF.jyPl and is answered with
 * RTF.jyRundata. Any exception ends the process.
 */
package rtf;

import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.HexCoder;
import utils.IOUtil;

/**
 * 码盘程序数据获取<br>
 * <br>
 * 询问主板：70 [1] maxPl[2] maxSiFan[2]<br>
 * 设定频率：71 [1] ring[1] pl[2]<br>
 * <br>
 */
public class JyListenerD implements SerialPortEventListener {
    private static final Logger log = LoggerFactory.getLogger(JyListenerD.class);
    //
    public static final int recvBufSize = 16;
    /**
     * Gap in ms that separates frames: bytes arriving within 100 ms of the previous ones are
     * appended to them.
     */
    public static final int recvTimeout = 100;
    public static final int sendBufSize = 32;
    //
    private static final JyListenerD _inst = new JyListenerD();
    public static synchronized JyListenerD getInstance()
    {
        return _inst;
    }
    private JyListenerD(){}

    private byte[] _oBuf = new byte[recvBufSize];
    private byte[] _iBuf = new byte[sendBufSize];
    long tmLastRecv;
    int iLen, iLenExp, iFunc;
    @Override
    public void serialEvent(SerialPortEvent event) {
        // Renames whichever thread delivers serial events to "D" for the logs.
        Thread.currentThread().setName("D");
        if (SerialPortEvent.DATA_AVAILABLE == event.getEventType()) {
            SerialPort serialPort = (SerialPort) event.getSource();
            InputStream is = null; OutputStream os = null;
            try {
                is = serialPort.getInputStream();
                // Example: bytes at t=0 and then at t=50 are one frame; bytes arriving at t=200
                // begin a new one.
                if ((System.currentTimeMillis() - tmLastRecv) > recvTimeout) {
                    iLen = is.read(_iBuf, 0, _iBuf.length-iLen);
                    iFunc = _iBuf[0]&0xff;
                         // The lengths count the command byte: D_C_PL carries unit, low byte and
                         // high byte; D_S_PL carries two low-first words.
                         if (RTF.D_C_PL==iFunc) { iLenExp = 4; }
                    else if (RTF.D_S_PL==iFunc) { iLenExp = 5; }
                    else if (0xF0==iFunc) {
                        // 心跳
                        os = serialPort.getOutputStream();
                        os.write(0xF1);
                        log.info("T1:f1");
                        return;
                    }
                    else {
                        // 没有可用命令，清除数据重新接收
                        log.info("RE{}:[{}]", iLen, HexCoder.hexStr(_iBuf, 0, iLen));
                        iLen=0; return;
                    }
                } else {
                    iLen += is.read(_iBuf, iLen, _iBuf.length-iLen);
                }
                // Refreshed on every accepted read, so a frame split over several events stays
                // within the 100 ms window.
                tmLastRecv = System.currentTimeMillis();
                if (iLen < iLenExp) { return; }// 等下次接收
                if (iLen > iLenExp) {
                    // 接收超长，清除数据重新接收
                    log.info("RE{}/{}:[{}]", iLen, iLenExp, HexCoder.hexStr(_iBuf, 0, iLen));
                    iLen=0; return;
                }
                // 至此提取到了命令内容
                log.info("R{}:[{}]", iLen, HexCoder.hexStr(_iBuf, 0, iLen));
                // Zeroing tmLastRecv forces the next event to be treated as the start of a frame.
                iLen=0; tmLastRecv=0;// 命令完整，其后的数据为新命令
                iFunc = _iBuf[0]&0xff;// 命令码
                if (RTF.D_C_PL==iFunc) {
                    log.debug("变更{}机组频率{},{}", _iBuf[1], _iBuf[3], _iBuf[2]);
                    if (0==_iBuf[1]) {// 还原分部泵的当前频率
                        // Low byte first: _iBuf[2]=0x2C and _iBuf[3]=0x01 give 300.
                        int yxPl = (_iBuf[3]&0xff)<<8 | _iBuf[2]&0xff;
                        FbbConnectorY.getInstance().setYxPl(yxPl);
                    } else {
                        M51ConnectorX.getInstance().changeYxPl(0x03, _iBuf[3], _iBuf[2]);
                    }
                }
                else if (RTF.D_S_PL==iFunc) {
                    // 询问主板：70 [1] maxPl[2] maxSiFan[2]<br>
                    int idx=1, ivl=0, ivh=0;
                    // Both words are decoded low byte first, in the same way as the frequency
                    // above.
                    ivl=_iBuf[idx++]&0xff; ivh=_iBuf[idx++]&0xff; RTF.jyPl[0] = ivh<<8 | ivl;
                    ivl=_iBuf[idx++]&0xff; ivh=_iBuf[idx++]&0xff; RTF.jyPl[1] = ivh<<8 | ivl;
                    //
                    _oBuf = RTF.jyRundata;
                    os = serialPort.getOutputStream();
                    os.write(_oBuf);
                    log.info("T{}:[{}]", _oBuf.length, HexCoder.hexStr(_oBuf));
                }
            } catch (Exception e) {
                log.error("接收数据异常:"+serialPort.getName(), e);
                // Any I/O error here stops the whole JVM with status 1.
                System.exit(1);
            }
            finally {
                IOUtil.closeQuietly(is);
                IOUtil.closeQuietly(os);
            }
        }
    }

}
