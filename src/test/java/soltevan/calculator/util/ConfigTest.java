/*
 * Checks the settings file that Config reads at start. withSettings edits the stored properties,
 * has the grapher's Config read them by building a new instance, and runs the check. Whatever
 * happens, it then writes the saved bytes back and builds the settings again. The tests cover
 * values set before a restart, the defaults of an empty file with a new trial, and the four-slot
 * list of recent files.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import soltevan.FxTestSupport;

/** The settings file: what a start reads back, the defaults of a fresh install, the recent files. */
class ConfigTest {

	/**
	 * Edits the settings file as it lies on a user's machine, starts the settings from it, runs the
	 * check, then puts the file and the settings back.
	 */
	static void withSettings(Consumer<Properties> edit, Executable check) throws Throwable {
		FxTestSupport.initApp();
		Path file = Path.of(Util.getAppDataDir(), "config.properties");
		// The original bytes are kept so the finally step restores the file even when the edit or
		// the check throws.
		byte[] saved = Files.readAllBytes(file);
		try {
			Properties properties = new Properties();
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			}
			edit.accept(properties);
			try (OutputStream out = Files.newOutputStream(file)) {
				properties.store(out, null);
			}
			// A new instance is built so the edited file takes effect.
			soltevan.grapher.util.Config.init();
			check.execute();
		} finally {
			Files.write(file, saved);
			// Built again so later tests see the settings of the restored file, not those left by
			// the check.
			soltevan.grapher.util.Config.init();
		}
	}

	@Test
	void settingsSurviveARestart() throws Throwable {
		withSettings(p -> {
		}, () -> {
			Config config = Config.getInstance();
			config.setTheme(2);
			config.setThemeSmall(true);
			config.setPrecision(250);
			config.setMultipleInstance(true);
			config.setLastRunSuccessful(true);
			config.setTrialVersion(1.5f);
			long trialStart = config.getTrialStartDate();
			int used = config.getUsedTotal();
			// A second init acts as a restart: the new instance must read these values back, and
			// the use count grows by one per start.
			soltevan.grapher.util.Config.init();
			Config restarted = Config.getInstance();
			assertNotSame(config, restarted);
			// setTheme(2) is read back through getLookAndFeel.
			assertEquals(2, restarted.getLookAndFeel());
			assertTrue(restarted.isThemeSmall());
			assertEquals(250, restarted.getPrecision());
			assertTrue(restarted.isMultipleInstance());
			assertTrue(restarted.isLastRunSuccessful());
			assertEquals(1.5f, restarted.getTrialVersion());
			assertEquals(trialStart, restarted.getTrialStartDate());
			assertEquals(used + 1, restarted.getUsedTotal());
		});
	}

	@Test
	void freshInstallHasTheDefaultsAndStartsTheTrial() throws Throwable {
		// Taken before the settings are built, so a trial started by the empty file must be dated
		// at or after it.
		long before = System.currentTimeMillis();
		withSettings(Properties::clear, () -> {
			Config config = Config.getInstance();
			assertEquals(0, config.getTheme());
			assertEquals(1, config.getMathLibrary());
			assertEquals("", config.getFile(0));
			assertFalse(config.isLastRunSuccessful());
			assertFalse(config.isMultipleInstance());
			assertTrue(config.getTrialStartDate() >= before);
			assertTrue(License.isTrialEdition());
			assertEquals(License.TRIAL_DAYS, License.getTrialDaysRemaining());
		});
	}

	@Test
	void recentFilesKeepTheFourNewestFirst() throws Throwable {
		withSettings(p -> {
		}, () -> {
			Config config = Config.getInstance();
			for (String path : new String[] { "/a.gc3", "/b.gc3", "/c.gc3", "/d.gc3", "/e.gc3" }) {
				config.addFile(path);
			}
			// Five adds keep only e, d, c and b, newest first, and drop a. Adding c again moves it
			// to the front without a duplicate: c, e, d, b.
			config.addFile("/c.gc3");
			assertArrayEquals(new String[] { "/c.gc3", "/e.gc3", "/d.gc3", "/b.gc3" }, files(config));
			// Removing slot 1 drops e; the later entries move up and the last slot becomes empty.
			config.removeFile(1);
			assertArrayEquals(new String[] { "/c.gc3", "/d.gc3", "/b.gc3", "" }, files(config));
		});
	}

	private static String[] files(Config config) {
		return new String[] { config.getFile(0), config.getFile(1), config.getFile(2), config.getFile(3) };
	}
}
