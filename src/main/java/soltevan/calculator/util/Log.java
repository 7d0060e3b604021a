/*
 * Sends standard output and standard error to a platform-specific log file, unless debug mode is
 * on. It then writes a header to that file with the product title, usage counts and selected JVM
 * properties. init reads License.productName, so the License fields must be set before it runs.
 * getLogString reads the file back and relies on init having assigned file.
 */
package soltevan.calculator.util;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * Redirects System.out and System.err to a log file.
 */
public class Log {
	/**
	 * Assigned only by a non-debug init, and read by getLogString.
	 */
	private static File file;

	public static void init() {
		System.out.println("Initiating Log...");
		// Returning here also skips the header, and file stays null.
		if (Util.DEBUG) {
			System.out.println("disabled!");
			return;
		}
		try {
			String fileStr;
			if (License.isWinOS()) {
				fileStr = Util.getAppDataDir() + "Events.log";
			} else if (License.isMacOS()) {
				fileStr = System.getProperty("user.home") + "/Library/Logs/" + License.productName + ".log";
			} else {
				fileStr = System.getProperty("java.io.tmpdir") + "/" + License.productName + ".log";
			}
			file = new File(fileStr);
			// This line still reaches the original console. The same line is printed again after
			// the redirect so that it also lands in the file.
			System.out.println("Redirecting System.out to " + file.getAbsolutePath());
			PrintStream out = new PrintStream(file, "UTF-8");
			System.setOut(out);
			// Both streams share one PrintStream, so normal output and errors appear in the file
			// in the order they were written.
			System.setErr(out);
			System.out.println("Redirecting System.out to " + file.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}

		String title = License.productName() + " " + License.version();
		title += " " + Config.getInstance().getSerialNumber();
		System.out.println(title);

		printUsageStatistics();
		printJavaProperties();
	}

	private static void printUsageStatistics() {
		Config config = Config.getInstance();
		long now = System.currentTimeMillis();
		long millsInDay = 1000L * 60L * 60L * 24L;
		System.out.println("Total uses: " + config.getUsedTotal());
		System.out.println("Total days used: " + config.getUsedDays());
		// Installed days count from 1, and integer division drops partial days. For example, a
		// trial start 36 hours ago gives 1 + 1 = 2.
		long installDays = 1L + (now - config.getTrialStartDate()) / millsInDay;
		System.out.println("Total installed days: " + installDays);
	}

	private static void pLog(String key) {
		System.out.println(key + " = " + System.getProperty(key));
	}

	public static void printProperties(Map<?, ?> properties) {
		// Arrays.sort on an Object[] uses natural ordering, so the keys must be mutually
		// Comparable or a ClassCastException is thrown.
		Object[] keys = properties.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			System.out.println(key + " = " + properties.get(key));
		}
		System.out.println("-------------------------------------------------");
	}

	private static void printJavaProperties() {
		try {
			System.out.println("---Java Properties--------------------------------");
			pLog("os.name");
			pLog("os.version");
			pLog("os.arch");
			pLog("java.version");
			pLog("java.vendor");
			pLog("java.vm.name");
			pLog("java.home");
			pLog("java.io.tmpdir");
			pLog("user.dir");
			pLog("user.home");
			pLog("user.language");
			pLog("java.class.path");
			pLog("java.ext.dirs");
			pLog("java.library.path");
			System.out.println("--------------------------------------------------");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getLogString() throws Exception {
		// Decodes as UTF-8, the same encoding the PrintStream in init writes.
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");

	}
}
