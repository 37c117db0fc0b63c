/*
 * Acts as a command-line launcher: the first argument picks an action and the second names a class
 * loaded by reflection. For start or run, extra arguments go to that class's static main, while no
 * extra arguments instantiate it as a Runnable and run it on the calling thread. stop prints a
 * line and ends the JVM, and any failure prints usage and exits with status 1.
 */
package gartelix.daemon;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Windows系统 注册服务工具
 * 
 */
public class WinService {

	static Runnable task;

	/**
	 * <pre>
	 *  start/run 带参数时调用 main_class.main(参数)，否则实例化 main_class 并作为 Runnable 运行
	 *  stop      终止jvm
	 * </pre>
	 */
	public static void main(String[] args) {
		try {
			String cmd, mcName;
			// Fewer than two arguments throw ArrayIndexOutOfBoundsException here, which the catch
			// turns into the usage text and exit 1.
			cmd = args[0];
			mcName = args[1];

			if ("start".equals(cmd)) {
				Class mainClass = Class.forName(mcName);
				if (args.length > 2) {
					Method mainMethod = mainClass.getMethod("main",
							String[].class);
					String[] mainArgs = Arrays
							.copyOfRange(args, 2, args.length);
					System.out.printf("%1$tF %1$tT\tStart %2$s.main(%3$s)\n",
							System.currentTimeMillis(), mcName,
							Arrays.toString(mainArgs));
					// The cast passes the array as the single String[] parameter instead of
					// letting varargs spread its elements as separate arguments.
					mainMethod.invoke(null, (Object) mainArgs);
				} else {
					Object obj = mainClass.newInstance();
					task = (Runnable) obj;
					System.out.printf("%1$tF %1$tT\tStart %2$s.run()\n",
							System.currentTimeMillis(), mcName);

					task.run();
				}
			} else if ("run".equals(cmd)) {
				// Same steps as the start branch, so both commands behave identically.
				Class mainClass = Class.forName(mcName);
				if (args.length > 2) {
					Method mainMethod = mainClass.getMethod("main",
							String[].class);
					String[] mainArgs = Arrays
							.copyOfRange(args, 2, args.length);
					System.out.printf("%1$tF %1$tT\tStart %2$s.main(%3$s)\n",
							System.currentTimeMillis(), mcName,
							Arrays.toString(mainArgs));
					mainMethod.invoke(null, (Object) mainArgs);
				} else {
					Object obj = mainClass.newInstance();
					task = (Runnable) obj;
					System.out.printf("%1$tF %1$tT\tStart %2$s.run()\n",
							System.currentTimeMillis(), mcName);

					task.run();
				}
			} else if ("stop".equals(cmd)) {
				System.out.printf("%1$tF %1$tT\tStop %2$s\n",
						System.currentTimeMillis(), mcName);
				// The class name only appears in the message; only this JVM is terminated.
				System.exit(0);
			} else {
				throw new IllegalArgumentException("暂不支持此参数：" + cmd);
			}

		} catch (Exception e) {
			e.printStackTrace(System.err);
			System.err.printf("Usage: %s <start|run|stop> <main_class> [main_class_args]\n",
					WinService.class.getName());
			System.err.printf("\tstart 运行main方法启动");
			System.err.printf("\trun 运行Runnable.run方法启动，要求main_class实现Runnable接口");
			System.err.printf("\tstop 运行System.exit(0)终止jvm");
			System.exit(1);
		}
	}
}
