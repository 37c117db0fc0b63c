/*
 * javax.comm 替身：Java Communications API（无仓库提供其 jar）的串口标识。
 * 串口即 tty 文件：名为 N 的串口是系统属性 comm.dir（默认 /dev）目录下的文件 N，绝对路径原样使用。
 */
package javax.comm;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	/** 本JVM中已打开的串口文件 */
	private static final Set<String> opened = new HashSet<>();

	private final String name;
	private final File file;

	private CommPortIdentifier(String name, File file) {
		this.name = name;
		this.file = file;
	}

	private static File dir() {
		return new File(System.getProperty("comm.dir", "/dev"));
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		File f = new File(name);
		if (!f.isAbsolute()) {
			f = new File(dir(), name);
		}
		if (!f.exists()) {
			throw new NoSuchPortException(f.getPath());
		}
		return new CommPortIdentifier(name, f);
	}

	/**
	 * comm.dir 目录下以 COM 或 tty 开头的文件
	 */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<>();
		String[] names = dir().list();
		if (names != null) {
			Arrays.sort(names);
			for (String n : names) {
				if (n.startsWith("COM") || n.startsWith("tty")) {
					ports.add(new CommPortIdentifier(n, new File(dir(), n)));
				}
			}
		}
		return ports.elements();
	}

	public String getName() {
		return name;
	}

	/**
	 * Always serial here, whereas javax.comm also reports parallel ports.
	 */
	public int getPortType() {
		return PORT_SERIAL;
	}

	/**
	 * The owner and timeout are ignored and a taken port fails at once, whereas javax.comm waits
	 * up to timeout milliseconds for the owner to give it up.
	 */
	public SerialPort open(String owner, int timeout) throws PortInUseException {
		String key = file.getAbsolutePath();
		synchronized (opened) {
			if (!opened.add(key)) {
				throw new PortInUseException(name + " 已被打开");
			}
		}
		try {
			return new SerialPort(name, file);
		} catch (IOException e) {
			release(file);
			throw new PortInUseException(name + ": " + e.getMessage());
		}
	}

	static void release(File file) {
		synchronized (opened) {
			opened.remove(file.getAbsolutePath());
		}
	}
}
