package soltevan.calculator.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.UUID;

import javafx.application.Platform;

import soltevan.calculator.MainPanel;
import soltevan.calculator.math.Evaluator;

/**
 * The user's settings, kept in a properties file in Util.getAppDataDir() and saved on every
 * change. Every getter has a default for a fresh install.
 */
public class Config {
	private static final long DAY = 1000L * 60L * 60L * 24L;
	private static final int FILES = 4;
	/** The settings of the decimal panel, the ones resetSettings() goes back to the defaults. */
	private static final String[] SETTINGS = { "mathLibrary", "precision", "numberFormat", "comma", "decimalPlaces",
			"limitDecimalPlaces", "fixDecimalPlaces", "showScientific", "scientificMaxE", "multipleInstance" };
	protected static Config instance;
	private final Properties properties = new Properties();
	private final File file = new File(Util.getAppDataDir() + "config.properties");

	public static void init() {
		instance = new Config();
	}

	public static Config getInstance() {
		return instance;
	}

	/**
	 * Loads the file, sets the trial start date on the first run and counts this use.
	 */
	protected Config() {
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		long now = System.currentTimeMillis();
		if (getLong("trialStartDate", 0) == 0) {
			properties.setProperty("trialStartDate", "" + now);
		}
		properties.setProperty("usedTotal", "" + (getUsedTotal() + 1));
		long today = now / DAY;
		if (today > getLastUsedDay()) {
			properties.setProperty("usedDays", "" + (getUsedDays() + 1));
			properties.setProperty("lastUsedDay", "" + today);
		}
		save();
	}

	private synchronized void save() {
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void set(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, String.valueOf(value));
		}
		save();
	}

	private String get(String key, String def) {
		return properties.getProperty(key, def);
	}

	private int getInt(String key, int def) {
		try {
			return Integer.parseInt(get(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private long getLong(String key, long def) {
		try {
			return Long.parseLong(get(key, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(get(key, "" + def));
	}

	/**
	 * Puts the decimal panel's settings back to their defaults. The trial, usage and recent files
	 * are kept.
	 */
	public synchronized void resetSettings() {
		for (String key : SETTINGS) {
			properties.remove(key);
		}
		save();
	}

	/**
	 * Hands the math library and precision to the Evaluator. The precision never passes the
	 * edition's maximum.
	 */
	public void updateMathLibrary() {
		int precision = getPrecision();
		int max = License.getMaxPrecision();
		if (precision > max) {
			precision = max;
		}
		Evaluator.getInstance().setMathLibrary(getMathLibrary(), precision);
	}

	/** 1 = Double, 2 = Apfloat. */
	public int getMathLibrary() {
		return getInt("mathLibrary", 1);
	}

	public void setMathLibrary(int mathLibrary) {
		set("mathLibrary", mathLibrary);
	}

	/** Digits of the Apfloat library. */
	public int getPrecision() {
		return getInt("precision", 30);
	}

	public void setPrecision(int precision) {
		set("precision", precision);
	}

	/** Index 0..3 of the decimal panel's number format choice. */
	public int getNumberFormat() {
		return getInt("numberFormat", 0);
	}

	public void setNumberFormat(int numberFormat) {
		set("numberFormat", numberFormat);
	}

	/** Thousands separator on or off. */
	public boolean isComma() {
		return getBoolean("comma", true);
	}

	public void setComma(boolean comma) {
		set("comma", comma);
	}

	public int getDecimalPlaces() {
		return getInt("decimalPlaces", 10);
	}

	public void setDecimalPlaces(int decimalPlaces) {
		set("decimalPlaces", decimalPlaces);
	}

	public boolean isLimitDecimalPlaces() {
		return getBoolean("limitDecimalPlaces", true);
	}

	public void setLimitDecimalPlaces(boolean limit) {
		set("limitDecimalPlaces", limit);
	}

	public boolean isFixDecimalPlaces() {
		return getBoolean("fixDecimalPlaces", false);
	}

	public void setFixDecimalPlaces(boolean fix) {
		set("fixDecimalPlaces", fix);
	}

	/** 1 = never, 2 = always, 3 = when the exponent passes getScientificMaxE(). */
	public int getShowScientific() {
		return getInt("showScientific", 3);
	}

	public void setShowScientific(int showScientific) {
		set("showScientific", showScientific);
	}

	public int getScientificMaxE() {
		return getInt("scientificMaxE", 10);
	}

	public void setScientificMaxE(int scientificMaxE) {
		set("scientificMaxE", scientificMaxE);
	}

	/** 0 = classic, 1 = light, 2 = dark. */
	public int getTheme() {
		return getInt("theme", 0);
	}

	public void setTheme(int theme) {
		set("theme", theme);
	}

	/** The look and feel is the theme. */
	public int getLookAndFeel() {
		return getTheme();
	}

	public boolean isThemeSmall() {
		return getBoolean("themeSmall", false);
	}

	public void setThemeSmall(boolean small) {
		set("themeSmall", small);
	}

	public boolean isMultipleInstance() {
		return getBoolean("multipleInstance", false);
	}

	public void setMultipleInstance(boolean multipleInstance) {
		set("multipleInstance", multipleInstance);
	}

	/** The folder of the last file chosen, or null. */
	public String getPath() {
		return get("path", null);
	}

	public void setPath(String path) {
		set("path", path);
	}

	/** Recent file i = 0..3, newest first, or "" for an empty slot. */
	public String getFile(int i) {
		return get("file" + i, "");
	}

	/** Puts the path first in the recent files, without duplicates, keeping four. */
	public synchronized void addFile(String path) {
		String previous = path;
		for (int i = 0; i < FILES && !previous.isEmpty(); i++) {
			String current = getFile(i);
			properties.setProperty("file" + i, previous);
			previous = current.equals(path) ? "" : current;
		}
		save();
		updateRecentFilesMenus();
	}

	public synchronized void removeFile(int index) {
		for (int i = index; i < FILES; i++) {
			properties.setProperty("file" + i, i + 1 < FILES ? getFile(i + 1) : "");
		}
		save();
		updateRecentFilesMenus();
	}

	/** Shows the changed recent files in the File menu of the running program. */
	private static void updateRecentFilesMenus() {
		if (MainPanel.getInstance() != null) {
			Platform.runLater(() -> MainPanel.getInstance().updateRecentFilesMenus());
		}
	}

	public String getSerialNumber() {
		return get("serialNumber", "");
	}

	public boolean isLastRunSuccessful() {
		return getBoolean("lastRunSuccessful", false);
	}

	public void setLastRunSuccessful(boolean successful) {
		set("lastRunSuccessful", successful);
	}

	/** The last version run, 0 when none is recorded. */
	public float getTrialVersion() {
		try {
			return Float.parseFloat(get("trialVersion", "0"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setTrialVersion(float version) {
		set("trialVersion", version);
	}

	/** Milliseconds of the first run. */
	public long getTrialStartDate() {
		return getLong("trialStartDate", 0);
	}

	public int getUsedTotal() {
		return getInt("usedTotal", 0);
	}

	public int getUsedDays() {
		return getInt("usedDays", 0);
	}

	/** The latest day (days since 1970) the program ran. */
	public long getLastUsedDay() {
		return getLong("lastUsedDay", 0);
	}

	/**
	 * A random ID of this installation, made on first use or when create is true.
	 */
	public synchronized String getUserID(boolean create) {
		String id = get("userID", "");
		if (create || id.isEmpty()) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			set("userID", id);
		}
		return id;
	}
}
