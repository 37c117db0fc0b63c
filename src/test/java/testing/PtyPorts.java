/*
 * Creates linked pseudo serial port pairs by running stubs/ports.sh with a temp directory and port
 * names. Programs under test open NAME through comm.dir, while tests read and write NAME.dev
 * through dev(). close closes those streams and then stops the script's process.
 */
package testing;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * stubs/ports.sh 建立的串口对；测试在 NAME.dev 端扮演设备
 */
public class PtyPorts implements Closeable {
	public final File dir;
	private final Process socat;
	private final List<Closeable> opened = new ArrayList<>();

	public PtyPorts(String... names) throws Exception {
		dir = Files.createTempDirectory("pty").toFile();
		dir.deleteOnExit();
		List<String> cmd = new ArrayList<>(Arrays.asList("bash", "stubs/ports.sh", dir.getPath()));
		cmd.addAll(Arrays.asList(names));
		socat = new ProcessBuilder(cmd).inheritIO().start();
		for (String n : names) {
			// Waits up to 100 × 50 ms = 5 s per name; if the files never appear, the constructor
			// returns anyway.
			for (int i = 0; i < 100 && !(new File(dir, n).exists() && new File(dir, n + ".dev").exists()); i++) {
				Thread.sleep(50);
			}
		}
	}

	/** 各值取低8位 */
	public static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			// Only the low 8 bits are kept: 0x1388 becomes 0x88.
			b[i] = (byte) v[i];
		}
		return b;
	}

	/** 设备端 */
	public Dev dev(String name) throws IOException {
		Dev d = new Dev(new File(dir, name + ".dev"));
		opened.add(d);
		return d;
	}

	@Override
	public void close() throws IOException {
		for (Closeable c : opened) {
			c.close();
		}
		socat.destroy();
	}

	public static class Dev implements Closeable {
		private final FileInputStream in;
		private final FileOutputStream out;

		Dev(File f) throws IOException {
			in = new FileInputStream(f);
			out = new FileOutputStream(f);
		}

		public void write(int... v) throws IOException {
			write(bytes(v));
		}

		public void write(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		/** 读满 n 个字节或超时，返回读到的字节 */
		public byte[] read(int n, long timeoutMillis) throws Exception {
			byte[] b = new byte[n];
			int len = 0;
			for (long end = System.currentTimeMillis() + timeoutMillis; len < n && System.currentTimeMillis() < end;) {
				if (in.available() > 0) {
					// Reads only what available() reports, so the loop never blocks past the
					// deadline and returns a shorter array on timeout.
					len += in.read(b, len, Math.min(n - len, in.available()));
				} else {
					Thread.sleep(5);
				}
			}
			return Arrays.copyOf(b, len);
		}

		/** 丢弃已到达的数据 */
		public void drain() throws IOException {
			while (in.available() > 0) {
				// Reading into a throwaway buffer sized by available() discards the bytes.
				in.read(new byte[in.available()]);
			}
		}

		@Override
		public void close() throws IOException {
			in.close();
			out.close();
		}
	}
}
