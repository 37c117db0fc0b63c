/*
 * javax.comm 替身：Java Communications API（无仓库提供其 jar）的串口，读写一个 tty 文件。
 * 打开时对 tty 文件加独占锁（其他进程打开同一串口得 PortInUseException），关闭时释放；
 * 读取遵守接收超时（禁用时阻塞到有数据）；关闭流不关闭串口；
 * notifyOnDataAvailable(true) 且有监听器时，由非守护线程在有数据等待时发出 DATA_AVAILABLE。
 */
package javax.comm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int PARITY_NONE = 0;

	private final String name;
	private final File file;
	private final FileInputStream in;
	private final FileOutputStream out;

	private int baudRate = 9600, dataBits = DATABITS_8, stopBits = STOPBITS_1, parity = PARITY_NONE;
	private int inputBufferSize = 1024;
	/** 接收超时(毫秒)，小于0为禁用 */
	private volatile int receiveTimeout = -1;
	private volatile boolean notify, closed;
	private volatile SerialPortEventListener listener;
	private Thread eventThread;

	SerialPort(String name, File file) throws IOException {
		this.name = name;
		this.file = file;
		this.in = new FileInputStream(file);
		this.out = new FileOutputStream(file);
		// 独占锁：串口已被其他程序（进程）打开时取不到；关闭文件即释放
		if (out.getChannel().tryLock() == null) {
			in.close();
			out.close();
			throw new IOException("已被其他程序占用");
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * The values are only stored, unlike javax.comm, which applies them to the line; the tty keeps
	 * whatever settings it already has.
	 */
	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity) {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getStopBits() {
		return stopBits;
	}

	public int getParity() {
		return parity;
	}

	public void enableReceiveTimeout(int rcvTimeout) {
		receiveTimeout = rcvTimeout;
	}

	public void disableReceiveTimeout() {
		receiveTimeout = -1;
	}

	public int getReceiveTimeout() {
		return receiveTimeout;
	}

	/**
	 * The size is only stored, and reads here do not depend on it.
	 */
	public void setInputBufferSize(int size) {
		inputBufferSize = size;
	}

	public int getInputBufferSize() {
		return inputBufferSize;
	}

	/**
	 * The size is ignored here.
	 */
	public void setOutputBufferSize(int size) {
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int timeout = receiveTimeout;
				long end = System.currentTimeMillis() + timeout;
				while (len > 0 && in.available() <= 0) {
					if (closed) {
						throw new IOException(name + " 已关闭");
					}
					if (timeout >= 0 && System.currentTimeMillis() >= end) {
						return 0;
					}
					pause();
				}
				return in.read(b, off, Math.min(len, in.available()));
			}

			@Override
			public int available() throws IOException {
				return in.available();
			}

			@Override
			public void close() {
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() {
			}
		};
	}

	/**
	 * Replaces any earlier listener, whereas javax.comm throws TooManyListenersException when one
	 * is already registered.
	 */
	public void addEventListener(SerialPortEventListener lsnr) {
		listener = lsnr;
		startEvents();
	}

	public void notifyOnDataAvailable(boolean enable) {
		notify = enable;
		startEvents();
	}

	private synchronized void startEvents() {
		if (eventThread != null || closed || !notify || listener == null) {
			return;
		}
		eventThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (!closed) {
						if (in.available() > 0) {
							listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
						}
						pause();
					}
				} catch (IOException e) {
					// 串口已关闭
				}
			}
		}, "comm-" + name);
		eventThread.start();
	}

	private static void pause() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			// ignore
		}
		CommPortIdentifier.release(file);
	}
}
