package soltevan;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import soltevan.grapher.MainPanel;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Config;
import soltevan.grapher.util.LicenseGC3;

/**
 * Shared by the tests: one JavaFX toolkit and one program start-up per test run, with the settings
 * in a temporary home folder.
 */
public final class FxTestSupport {

	private static Parent root;

	private FxTestSupport() {
	}

	/** Starts the program's services in the order grapher/MainApplication.init does. */
	public static synchronized void initApp() throws Exception {
		if (System.getProperty("soltevan.test.home") == null) {
			String home = Files.createTempDirectory("home").toString();
			System.setProperty("soltevan.test.home", home);
			System.setProperty("user.home", home);
			Config.init();
			LicenseGC3.init();
			GraphManager.init();
		}
	}

	/** Loads the main view once, as MainApplication.init does, and returns its root. */
	public static synchronized Parent loadMainView() throws Exception {
		initApp();
		if (root == null) {
			root = fx(() -> {
				FXMLLoader loader = new FXMLLoader(soltevan.calculator.MainPanel.class.getResource("gui/MainPanel.fxml"));
				MainPanel.setLock(true);
				Parent parent = loader.load();
				MainPanel.setLock(false);
				return parent;
			});
		}
		return root;
	}

	public interface FxCall<T> {
		T call() throws Exception;
	}

	/** Runs the call on the FX thread (starting the toolkit once) and returns its result. */
	public static <T> T fx(FxCall<T> call) throws Exception {
		startFx();
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			} finally {
				latch.countDown();
			}
		});
		if (!latch.await(30, TimeUnit.SECONDS)) {
			throw new IllegalStateException("FX call timed out");
		}
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	private static synchronized void startFx() throws InterruptedException {
		try {
			CountDownLatch latch = new CountDownLatch(1);
			Platform.startup(latch::countDown);
			latch.await();
			Platform.setImplicitExit(false);
		} catch (IllegalStateException alreadyStarted) {
			// started by an earlier test
		}
	}
}
