package soltevan.calculator.math;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import soltevan.calculator.util.Util;

/**
 * Watches the tenured (old generation) heap pool after collections and warns the user once when it passes the
 * threshold.
 */
public class MemoryWarningSystem extends Thread {
	private static final double THRESHOLD = 0.9;

	public MemoryWarningSystem() {
		super("Memory Warning");
		setDaemon(true);
	}

	@Override
	public void run() {
		MemoryPoolMXBean tenured = null;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			// the tenured pool is the heap pool with both usage thresholds
			if (pool.getType() == MemoryType.HEAP && pool.isUsageThresholdSupported() && pool.isCollectionUsageThresholdSupported()) {
				tenured = pool;
			}
		}
		if (tenured == null) {
			return;
		}
		long max = tenured.getUsage().getMax() > 0 ? tenured.getUsage().getMax() : Runtime.getRuntime().maxMemory();
		tenured.setCollectionUsageThreshold((long) (max * THRESHOLD));
		try {
			while (!tenured.isCollectionUsageThresholdExceeded()) {
				sleep(2000);
			}
		} catch (InterruptedException e) {
			return;
		}
		Platform.runLater(() -> Util.showMessageDialog(Alert.AlertType.WARNING,
				"Memory is running low.\nPlease save your work, and lower the resolution or the precision."));
	}
}
