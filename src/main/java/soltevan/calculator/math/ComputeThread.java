package soltevan.calculator.math;

import javafx.application.Platform;

import soltevan.calculator.MainPanel;
import soltevan.calculator.util.Statistics;

/**
 * Runs the calculator's computations, one at a time, off the FX thread. A new computation cancels
 * the running one and starts when it has stopped.
 */
public class ComputeThread extends Thread {
	private static volatile boolean enabled;
	private static ComputeThread current;
	private final Thread previous;
	private final Runnable task;

	private ComputeThread(Thread previous, Runnable task) {
		// a large stack for deeply recursive user functions
		super(null, null, "Compute", 256L << 20);
		this.previous = previous;
		this.task = task;
		setDaemon(true);
	}

	/** false until the first edit or an opened file: nothing is computed before. */
	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		ComputeThread.enabled = enabled;
	}

	public static synchronized void compute(Runnable task) {
		cancel();
		current = new ComputeThread(current, task);
		current.start();
	}

	/** Stops the running computation. */
	public static synchronized void cancel() {
		if (current != null && current.isAlive()) {
			BigMath.setCancel(true);
		}
	}

	@Override
	public void run() {
		try {
			if (previous != null) {
				previous.join();
			}
			synchronized (ComputeThread.class) {
				if (current != this) {
					return; // a newer computation replaces this one
				}
				BigMath.setCancel(false);
			}
			MainPanel mainPanel = MainPanel.getInstance();
			if (mainPanel != null) {
				Platform.runLater(() -> mainPanel.toggleRefresh(true));
				Statistics.start();
			}
			task.run();
			if (mainPanel != null) {
				Statistics.stop();
				Platform.runLater(() -> mainPanel.toggleRefresh(false));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
