/*
 * Closes streams without exceptions, and reads in a loop until len bytes have arrived, the stream
 * ends or the deadline passes.
 */
package utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class IOUtil {

	public static void closeQuietly(Closeable c) {
		IOUtils.closeQuietly(c);
	}

	/**
	 * 读取数据，直到读满len个字节或超时
	 * @return 实际读取的字节数
	 */
	public static int read(InputStream is, byte[] buf, int off, int len, long timeoutMillis) throws IOException {
		int n = 0;
		// The deadline is checked only between reads, so a blocking read can overrun it. A timeout
		// of zero or less, or a len of 0, reads nothing.
		for (long end = System.currentTimeMillis() + timeoutMillis; n < len && System.currentTimeMillis() < end;) {
			int r = is.read(buf, off + n, len - n);
			if (r < 0)
				break;
			n += r;
		}
		return n;
	}
}
