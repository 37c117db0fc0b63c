/*
 * Rebuilds framed messages from a serial port across DATA_AVAILABLE events, keeping its progress
 * in fields of one shared instance. When the gap since the last read exceeds recvTimeout, a new
 * frame begins, and its first byte sets the expected length. A complete frequency-change frame
 * goes to M51ConnectorX. A pump-frequency frame fills RTF.cyPl and is answered with RTF.cyRundata,
 * and a heartbeat gets a one-byte reply at once. Frames that are too long or carry an unknown code
 * are logged and dropped.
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
 * 春缘串口监听：<br>
 * 0x71 变更机组频率；0x70 接收分部泵频率并回复运行数据；0xF0 心跳，回复 0xF2
 */
public class CyListenerB implements SerialPortEventListener {
	private static final Logger log = LoggerFactory
			.getLogger(CyListenerB.class);

	/**
	 * 机组数
	 */
	public static final int jzs = 2;

	public static final int recvBufSize = 16;

    public static final int recvTimeout = 100;

	public static final int sendBufSize = 48;

	private static final CyListenerB _inst = new CyListenerB();

	public synchronized static CyListenerB getInstance() {
		return _inst;
	}

	private CyListenerB() {
	}
	private byte[] _oBuf = new byte[CyListenerB.recvBufSize];
	private byte[] _iBuf = new byte[CyListenerB.sendBufSize];

	@Override
	public void serialEvent(SerialPortEvent event) {
		Thread.currentThread().setName("B");

		switch (event.getEventType()) {
		case SerialPortEvent.DATA_AVAILABLE:// 数据通知

			SerialPort serialPort = (SerialPort) event.getSource();
			InputStream is = null;
			OutputStream os = null;

			try {
				is = serialPort.getInputStream();
				// 距上次接收超时，按新报文处理
				if (System.currentTimeMillis() - tmLastRecv > recvTimeout) {
					// New frame: the function byte decides how many bytes complete it, e.g. 0x71
					// needs 4 and 0x70 needs 7.
					iLen = is.read(_iBuf, 0, _iBuf.length-iLen);
                    iFunc = _iBuf[0] & 0xFF;
                    if (RTF.D_C_PL == iFunc) {
                        iLenExp = 4;
                    }else if(RTF.D_S_PL == iFunc){
                        iLenExp = 7;
                    }else if (240 ==iFunc) {
                        // 心跳应答
                        os = serialPort.getOutputStream();
                        os.write(242);
                        log.info("T1:f2");
                        return;
                    }else {
                        log.info("RE{}:[{}]",iLen,HexCoder.hexStr(_iBuf,0,iLen));
                        iLen = 0;
                        return;
                    }
                }else {
					// Within recvTimeout of the last read, the bytes continue the current frame
					// and are appended after iLen.
					int iR = is.read(_iBuf, iLen, _iBuf.length - iLen);
					iLen += iR;
				}

				tmLastRecv = System.currentTimeMillis();

				if (iLen < iLenExp) {
					return;
				}
				if (iLen > iLenExp) {
					log.info("RE{}/{}:[{}]",iLen, iLenExp, HexCoder.hexStr(_iBuf, 0, iLen));
					iLen = 0;
					return;
				}
				log.info("R{}:[{}]", iLen, HexCoder.hexStr(_iBuf, 0, iLen));
				iLen = 0; // 报文完整，其后的数据为新报文
				// Zero makes the next event's gap exceed recvTimeout, so that event always starts
				// a new frame.
				tmLastRecv = 0;

				iFunc =(_iBuf[0]&0xFF);

				if (RTF.D_C_PL == iFunc) {
					log.debug("变更{}机组频率{},{}",_iBuf[1],(_iBuf[3]),(_iBuf[2]));
					if (_iBuf[1] <= jzs) {
						M51ConnectorX.getInstance()
								.changeYxPl(_iBuf[1], _iBuf[3], _iBuf[2]);
					}
				} else if (RTF.D_S_PL == iFunc){
					// Three 16-bit values, low byte first, come from bytes 1-6, e.g. 0x10 then
					// 0x27 give 0x2710 = 10000.
					int idx = 1;
					int ivl = _iBuf[idx++] & 0xFF;// L
					int ivh = _iBuf[idx++] & 0xFF;// H
					RTF.cyPl[0] = (ivh << 8 | ivl);
					ivl = _iBuf[idx++] & 0xFF;// L
					ivh = _iBuf[idx++] & 0xFF;// H
					RTF.cyPl[1] = (ivh << 8 | ivl);
					ivl = _iBuf[idx++] & 0xFF;// L
					ivh = _iBuf[idx++] & 0xFF;// H
					RTF.cyPl[2] = (ivh << 8 | ivl);

					_oBuf = RTF.cyRundata;
					os = serialPort.getOutputStream();
					os.write(_oBuf);
					log.info("T{}:[{}]", _oBuf.length, HexCoder.hexStr(_oBuf));
				}
			} catch (Exception e) {
				log.error("接收数据异常:" + serialPort.getName(), e);
				System.exit(1);
			} finally {
				// The finally also runs on the early returns above, so both streams are closed
				// after every event.
				IOUtil.closeQuietly(is);
				IOUtil.closeQuietly(os);
			}
			break;
		}
	}

	long tmLastRecv;
	int iLen, iLenExp, iFunc;
}
