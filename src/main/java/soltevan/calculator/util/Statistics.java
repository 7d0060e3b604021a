/*
 * Measures wall-clock time between start and stop and shows it as whole seconds in the main
 * panel's status bar. stop must follow start, because startTime is 0 until start runs.
 */
package soltevan.calculator.util;

import java.text.DecimalFormat;

import soltevan.calculator.MainPanel;

public class Statistics {
	protected static DecimalFormat format = new DecimalFormat();
	private static long startTime;
	private static long totalTime;

	public static void start() {
		startTime = System.currentTimeMillis();
	}

	public static void stop() {
		totalTime = (System.currentTimeMillis() - startTime);
		// Integer division drops the milliseconds, so 2750 ms shows as "2s".
		MainPanel.getInstance().setStatus("Time = " + format.format(totalTime / 1000L) + "s");
	}

	public static long getTotalTime() {
		return totalTime;
	}
}
