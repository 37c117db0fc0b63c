/*
 * Starts a program in a separate JVM with the same classpath, collects its merged stdout and
 * stderr in a temporary log file, and lets tests wait for its exit or for text in that log.
 * stdoutOf instead runs code in this JVM and captures System.out.
 */
package testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 以子进程启动程序：java -cp [extraCp:]java.class.path -Dcomm.dir=... CLASS args
 */
public class Child implements AutoCloseable {
	public final Process proc;
	private final File log;

	public Child(File commDir, String extraCp, List<String> jvmArgs, String... mainAndArgs) throws Exception {
		// Output goes to a file rather than a pipe, so output() can reread all of it at any time.
		log = File.createTempFile("child", ".log");
		log.deleteOnExit();
		String cp = System.getProperty("java.class.path");
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", extraCp == null ? cp : extraCp + File.pathSeparator + cp));
		if (commDir != null) {
			cmd.add("-Dcomm.dir=" + commDir);
		}
		// JVM options must come before the main class; anything after it would be passed as
		// program arguments.
		cmd.addAll(jvmArgs);
		cmd.addAll(Arrays.asList(mainAndArgs));
		proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	public Child(File commDir, String... mainAndArgs) throws Exception {
		this(commDir, null, new ArrayList<String>(), mainAndArgs);
	}

	/** 等待结束，返回退出码；超时返回 null */
	public Integer waitFor(long seconds) throws Exception {
		return proc.waitFor(seconds, TimeUnit.SECONDS) ? proc.exitValue() : null;
	}

	/** 等待输出中出现 text */
	public boolean await(String text, long millis) throws Exception {
		// Rereads and decodes the whole log every 50 ms until text appears or millis have passed.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			if (output().contains(text)) {
				return true;
			}
		}
		return false;
	}

	public String output() throws Exception {
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	public interface Main {
		void run() throws Exception;
	}

	/** 在本JVM中运行并取其标准输出 */
	public static String stdoutOf(Main main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			main.run();
		} finally {
			// Restored in finally, so a main that throws does not leave System.out redirected.
			System.setOut(out);
		}
		return buf.toString();
	}

	@Override
	public void close() throws Exception {
		// Waits after the forced kill, so close returns only once the process has ended.
		proc.destroyForcibly().waitFor();
	}
}
