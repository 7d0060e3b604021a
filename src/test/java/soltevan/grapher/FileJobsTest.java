/*
 * Saves, clears and reopens equation files through the shared MainPanel, and reopens them as a
 * later start or a restart would. The panel list is fetched once from GraphManager; type() builds
 * a new file on the FX thread, drawAtt() reads a line's attributes and lines() reads back the
 * non-empty texts. Start is a MainApplication without a window that exposes openFileLater and the
 * single-instance check; tests using it call end() in a finally block to clear its statics. The
 * save-and-open tests remove the recent-file entry their open adds to Config.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.javafx.application.ParametersImpl;

import javafx.application.Platform;
import javafx.stage.Stage;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.etc.oneinstance.OneInstance;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/** Save, new and open of a .gc3 file, and the temp file a start reopens. */
class FileJobsTest {
	private static MainPanel panel;
	/**
	 * Read once; the helpers rely on it following every insert and new file, since they take sizes
	 * and indexes from it each time.
	 */
	private static List<EquationPanel> panels;

	/** The program at start, without its window: openFileLater runs as start() calls it. */
	private static class Start extends MainApplication {
		/**
		 * Builds a Stage, so it must run on the FX thread; the tests create it through
		 * FxTestSupport.fx.
		 */
		Start() throws Exception {
			// Registers empty parameters, so getParameters() on this instance returns no
			// arguments.
			ParametersImpl.registerParameters(this, new ParametersImpl(new String[0]));
			stage = new Stage();
		}

		void later() {
			openFileLater();
		}

		/** Registers as the running window, as init() does. */
		static void registerFirst() throws InterruptedException {
			checkSingleInstance(FileJobsTest.class, new String[0]);
			// Polls every 50 ms, with no time limit, until the check has finished.
			while (!isSingleInstanceCheckComplete) {
				Thread.sleep(50);
			}
		}

		static void end() {
			// Clears the statics that start-up set, so later tests see no running window.
			instance = null;
			stage = null;
		}
	}

	@BeforeAll
	static void load() throws Exception {
		FxTestSupport.loadMainView();
		panel = MainPanel.getInstance();
		panels = GraphManager.getInstance().getEqPanels();
	}

	@AfterAll
	static void clear() throws Exception {
		// Leaves an empty file for the test classes that run after this one.
		FxTestSupport.fx(() -> {
			panel.newFile(true);
			return null;
		});
	}

	private static DrawAttributes drawAtt(int line) {
		return ((Graph) GraphManager.getInstance().get(panels.get(line))).getDrawAttributes();
	}

	/** A new file with the lines typed, each taking the type its text gives it. */
	private static void type(String... lines) throws Exception {
		FxTestSupport.fx(() -> {
			panel.newFile(false);
			for (String line : lines) {
				// Each line goes after the last panel, or with null while the list is empty.
				panel.insertEquation(line, true, panels.isEmpty() ? null : panels.get(panels.size() - 1), false);
				// Sets the graph type from the text, as typing does.
				drawAtt(panels.size() - 1).detect(line);
			}
			return null;
		});
	}

	private static List<String> lines() {
		// Field 1 holds the equation text; blank lines are dropped.
		return panels.stream().map(p -> p.getEqTextField(1).getText()).filter(t -> !t.isEmpty()).toList();
	}

	@Test
	void savedFileComesBackTheSameAfterNew() throws Exception {
		File file = File.createTempFile("three", ".gc3");
		file.deleteOnExit();
		type("y=x^2", "z=sin(x)*cos(y)", "a=2");
		FxTestSupport.fx(() -> {
			// Style 3 and font size 3 differ from the defaults (font size is 2 after new), so
			// their return shows they were saved.
			drawAtt(1).setDrawStyle(3);
			GraphManager.getInstance().getSheet3D().getAxis().getAxisAttributes().setFontSize(3);
			panel.saveFile(file);
			panel.newFile(true);
			return null;
		});
		assertEquals(List.of(), lines());
		assertEquals(2, GraphManager.getInstance().getSheet3D().getAxis().getAxisAttributes().getFontSize());
		panel.openFile(file, true); // what File > Open runs
		assertEquals(List.of("y=x^2", "z=sin(x)*cos(y)", "a=2"), lines());
		// y=x^2, z=sin(x)*cos(y) and a=2 come back as types 0, 1 and 3, the types detect gave them
		// when typed.
		assertEquals(List.of(0, 1, 3), List.of(drawAtt(0).getGraphType(), drawAtt(1).getGraphType(), drawAtt(2).getGraphType()));
		assertEquals(3, drawAtt(1).getDrawStyle());
		assertEquals(3, GraphManager.getInstance().getSheet3D().getAxis().getAxisAttributes().getFontSize());
		// Opening puts the file first in the recent list; the next line takes it out again.
		assertEquals(file.getAbsolutePath(), Config.getInstance().getFile(0));
		Config.getInstance().removeFile(0);
	}

	@Test
	void fileThatCannotBeReadIsReportedAndKeepsTheEquations() throws Exception {
		File other = File.createTempFile("other", ".gc3");
		other.deleteOnExit();
		// Two lists written straight to an ObjectOutputStream.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
			out.writeObject(new ArrayList<>(List.of("y=x^2")));
			out.writeObject(new ArrayList<>());
		}
		// The IOException from openFile reaches here through fx.
		assertThrows(IOException.class, () -> FxTestSupport.fx(() -> { // not the lists of a saved file
			panel.openFile(other, true);
			return null;
		}));
		// A failed open adds nothing to the recent list.
		assertNotEquals(other.getAbsolutePath(), Config.getInstance().getFile(0));
		type("y=x^2", "a=2");
		assertThrows(FileNotFoundException.class, () -> FxTestSupport.fx(() -> {
			panel.openFile(new File(other.getPath() + ".gone"), true);
			return null;
		}));
		assertEquals(List.of("y=x^2", "a=2"), lines());
	}

	@Test
	void laterStartOpensItsFileInTheRunningWindow() throws Exception {
		File file = File.createTempFile("later", ".gc3");
		file.deleteOnExit();
		type("y=x^2");
		List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
		// Made on the FX thread because it builds a Stage.
		Start start = FxTestSupport.fx(Start::new);
		try {
			FxTestSupport.fx(() -> {
				panel.saveFile(file);
				panel.newFile(true);
				// A result text is set now, so that its clearing can be seen.
				panel.getResultTextArea().setText("7");
				MainApplication.getStage().setIconified(true);
				// Both listeners record whether each change arrives on the FX thread.
				MainApplication.getStage().iconifiedProperty().addListener(o -> onFxThread.add(Platform.isFxApplicationThread()));
				panel.getResultTextArea().textProperty().addListener(o -> onFxThread.add(Platform.isFxApplicationThread()));
				return null;
			});
			// This start becomes the running window; the register below then returns false, as a
			// later start does, and hands over the file path.
			Start.registerFirst();
			assertFalse(OneInstance.getInstance().register(FileJobsTest.class, new String[] { file.getPath() }));
			// Waits up to about 10 s for the handed-over file to load.
			for (int i = 0; i < 100 && !lines().equals(List.of("y=x^2")); i++) {
				Thread.sleep(100);
			}
			// An empty FX task: once it returns, the work queued before it has run.
			FxTestSupport.fx(() -> null);
			assertEquals(List.of("y=x^2"), lines());
			assertFalse(MainApplication.getStage().isIconified());
			// Also fails when nothing was recorded, since an empty set differs from Set.of(true).
			assertEquals(Set.of(true), Set.copyOf(onFxThread)); // window restored and result cleared on the FX thread
		} finally {
			// Closed before end(), so the port is freed and the statics are cleared even when an
			// assert fails.
			OneInstance.getInstance().close();
			Start.end();
			Config.getInstance().removeFile(0);
		}
	}

	@Test
	void startReopensTheTempFileOnlyAfterASuccessfulExit() throws Exception {
		Config config = Config.getInstance();
		// Both settings are kept so they can be restored at the end.
		boolean successful = config.isLastRunSuccessful(), computing = ComputeThread.isEnabled();
		File tempFile = new File(Util.getAppDataDir() + "Temp Saved.smc");
		Start start = FxTestSupport.fx(Start::new);
		try {
			type("y=x^2", "a=2");
			panel.stopSaveTempFileThread(); // what exit does: save the temp file once more
			// Marks the last run as ended well, the case in which a start reopens the temp file.
			config.setLastRunSuccessful(true);
			// Empties the equations so the reopened lines can be told apart.
			type();
			start.later();
			// Lets the FX work that openFileLater queued finish.
			FxTestSupport.fx(() -> null);
			assertEquals(List.of("y=x^2", "a=2"), lines());
			// Reopening clears the mark, so only a later successful exit sets it again.
			assertFalse(config.isLastRunSuccessful());
			// no successful exit since: the next start begins a new file
			start.later();
			FxTestSupport.fx(() -> null);
			assertEquals(List.of(), lines());
			// The new file holds just one blank panel.
			assertEquals(1, panels.size());
		} finally {
			panel.stopSaveTempFileThread();
			FxTestSupport.fx(() -> null);
			Start.end();
			config.setLastRunSuccessful(successful);
			// ComputeThread's enabled state goes back to what it was before the test.
			ComputeThread.setEnabled(computing);
			// Removes the temp file so no later start reopens these lines.
			tempFile.delete();
		}
	}
}
