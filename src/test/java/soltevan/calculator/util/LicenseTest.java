/*
 * Checks the editions through License's static state. In the temporary home the trial is running,
 * so no feature is limited and the standard precision applies. withTrialStart writes a start date
 * into the settings, so the rebuilt Config sees either an expired trial or one dated ahead of the
 * clock. The update check is pointed at a local file to test the version comparison.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.grapher.util.LicenseGC3;

/** Editions, the trial and its limits, the refused serial and the update check. */
class LicenseTest {
	/**
	 * One day in milliseconds, 86,400,000. The long literal keeps the products below in long
	 * arithmetic, where an int would overflow past about 24 days.
	 */
	private static final long DAY = 1000L * 60 * 60 * 24;

	@BeforeAll
	static void init() throws Exception {
		FxTestSupport.initApp();
	}

	private static void withTrialStart(long start, org.junit.jupiter.api.function.Executable check) throws Throwable {
		ConfigTest.withSettings(p -> p.setProperty("trialStartDate", "" + start), check);
	}

	/** Types MAX_FREE_EQ lines, each into the blank last line, and returns the number of lines. */
	private static int linesAfterTyping() throws Exception {
		FxTestSupport.loadMainView();
		MainPanel panel = MainPanel.getInstance();
		List<EquationPanel> panels = FunctionManager.getInstance().getEqPanels();
		boolean computing = ComputeThread.isEnabled();
		return FxTestSupport.fx(() -> {
			panel.newFile(true);
			for (int i = 0; i < License.MAX_FREE_EQ; i++) {
				// The count shows whether each typed line brought a new blank line after it:
				// MAX_FREE_EQ + 1 in the trial, MAX_FREE_EQ once it has expired.
				panels.get(panels.size() - 1).getEqTextFieldCurrent().setText("a" + i + "=1");
			}
			int size = panels.size();
			panel.newFile(true);
			// The second newFile leaves an empty sheet, and the compute switch read before is put
			// back, so later tests find it as it was.
			ComputeThread.setEnabled(computing);
			return size;
		});
	}

	@Test
	void expiredTrialGivesTheFreeEditionAndItsLimits() throws Throwable {
		assertTrue(License.isTrialEdition());
		assertEquals(License.MAX_PRECISION_STANDARD, License.getMaxPrecision());
		for (License.Feature feature : License.Feature.values()) {
			assertFalse(License.isLimitedEdition(feature, false), feature.name());
		}
		assertEquals(License.MAX_FREE_EQ + 1, linesAfterTyping());
		long now = System.currentTimeMillis();
		// A start TRIAL_DAYS + 1 days back lies past the trial's end.
		withTrialStart(now - (License.TRIAL_DAYS + 1) * DAY, () -> {
			assertTrue(License.isFreeEdition());
			assertEquals("Free Edition", License.getEdition());
			assertEquals(0, License.getTrialDaysRemaining());
			assertEquals(License.MAX_PRECISION_FREE, License.getMaxPrecision());
			assertEquals(License.MAX_FREE_EQ, linesAfterTyping());
		});
		// a start date ahead of the clock, as when the clock was set back, ends the trial too
		withTrialStart(now + DAY, () -> assertTrue(License.isFreeEdition()));
		// withSettings has restored the file, so the trial is back.
		assertTrue(License.isTrialEdition());
	}

	@Test
	void everySerialIsRefused() throws Throwable {
		assertFalse(License.checkSerial("GC3-1234-5678-9ABC"));
		// a serial found in the settings at start is checked the same way and changes nothing
		ConfigTest.withSettings(p -> p.setProperty("serialNumber", "GC3-1234-5678-9ABC"), () -> {
			LicenseGC3.init();
			assertTrue(License.isTrialEdition());
			assertFalse(License.isStandardEdition());
		});
	}

	@Test
	void updateCheckReportsOnlyANewerVersion() throws Exception {
		String updateUrl = License.UPDATE_URL;
		Path text = Files.createTempFile("version", ".txt");
		try {
			// A file URI lets Updater read the version text from disk.
			License.UPDATE_URL = text.toUri().toString();
			Files.writeString(text, "9.5\n");
			// 9.5 is above the 1.0 that LicenseGC3 sets, so it is returned, while the program's
			// own version gives null.
			assertEquals(new Version(9, 5), Updater.newerVersion());
			Files.writeString(text, License.version().toString());
			assertNull(Updater.newerVersion());
			Files.writeString(text, "<html>");
			assertThrows(NumberFormatException.class, Updater::newerVersion);
		} finally {
			License.UPDATE_URL = updateUrl;
			Files.delete(text);
		}
	}
}
