package soltevan.calculator.util;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import soltevan.calculator.MainApplication;

/**
 * Product data and editions. LicenseSMC or the grapher's LicenseGC3 fills the static fields, then
 * calls initLicense(). A fresh install runs the Trial edition (every feature) for TRIAL_DAYS days
 * from Config's trial start date, then the Free edition with its limits.
 */
public class License {

	/** Features that the Free edition lacks; professional ones the Standard edition lacks too. */
	public enum Feature {
		COPY_GRAPH("Copying the graph", false), SAVE_GRAPH("Saving the graph as an image", false),
		PRINT_GRAPH("Printing the graph", false), PRINT_EQUATIONS("Printing the equations", false),
		PRECISION("A higher precision", false), RESOLUTION("A higher resolution", true),
		SAVE_MODEL("Saving the 3D model", true);

		private final String text;
		private final boolean professional;

		Feature(String text, boolean professional) {
			this.text = text;
			this.professional = professional;
		}
	}

	private enum Edition {
		TRIAL, FREE, STANDARD, PROFESSIONAL;

		@Override
		public String toString() {
			return name().charAt(0) + name().substring(1).toLowerCase() + " Edition";
		}
	}

	public static final int TRIAL_DAYS = 30;
	private static final long DAY = 1000L * 60L * 60L * 24L;
	public static int MAX_FREE_EQ = 10;
	protected static int MAX_PRECISION_FREE;
	protected static int MAX_PRECISION_STANDARD;

	protected static Version version;
	protected static boolean versionMajor;
	protected static String productName;
	protected static String fileExtension;
	protected static String pCode;
	protected static String sCode;
	protected static String storeID_free;
	protected static String storeID_standard;
	protected static String storeID_professional;
	protected static String executableName;
	protected static String prefix;
	protected static boolean gc3;
	private static boolean hasProVersion;
	private static boolean trialPrompted;

	protected static String CONTACT_URL;
	protected static String UPDATE_URL;
	protected static String PRODUCT_URL;
	protected static String BUY_URL;
	protected static String HELP_URL;
	protected static String FACEBOOK_URL;
	protected static String COMPARE_URL;
	protected static String FREE_DOWNLOAD_URL;
	protected static String WHATS_NEW_BLOG_URL;

	/**
	 * Called last by the init of LicenseSMC or LicenseGC3. A stored serial number is checked like a
	 * typed one, and is refused.
	 */
	protected static void initLicense() {
		String serial = Config.getInstance().getSerialNumber();
		if (!serial.isEmpty() && !checkSerial(serial)) {
			System.out.println("Stored serial number refused.");
		}
		System.out.println(productName + " " + version + ": " + getEdition());
	}

	/**
	 * No key scheme exists in this project and no serial is valid, so every serial is refused.
	 */
	public static boolean checkSerial(String serial) {
		return false;
	}

	/** The editions reachable without a valid serial: Trial, then Free. */
	private static Edition edition() {
		return getTrialDaysRemaining() > 0 ? Edition.TRIAL : Edition.FREE;
	}

	/**
	 * Days left of the trial, 0 when it ended. A start date in the future, or a clock set back
	 * behind the last day of use, ends it.
	 */
	public static long getTrialDaysRemaining() {
		long now = System.currentTimeMillis();
		long start = Config.getInstance().getTrialStartDate();
		if (start > now || now / DAY < Config.getInstance().getLastUsedDay()) {
			return 0;
		}
		return Math.max(0, TRIAL_DAYS - (now - start) / DAY);
	}

	public static String getEdition() {
		return edition().toString();
	}

	public static boolean isTrialEdition() {
		return edition() == Edition.TRIAL;
	}

	public static boolean isFreeEdition() {
		return edition() == Edition.FREE;
	}

	public static boolean isStandardEdition() {
		return edition() == Edition.STANDARD;
	}

	public static int getMaxPrecision() {
		return isFreeEdition() ? MAX_PRECISION_FREE : MAX_PRECISION_STANDARD;
	}

	public static boolean isLimitedEdition(Feature feature, boolean wait) {
		return isLimitedEdition(feature, null, wait);
	}

	/**
	 * True when the feature is beyond the edition; then the message (or a default one) is shown
	 * with an offer to buy. With wait the call returns after the message is closed, otherwise it
	 * returns at once and the message follows on the FX thread.
	 */
	public static boolean isLimitedEdition(Feature feature, String message, boolean wait) {
		Edition edition = edition();
		boolean limited = edition == Edition.FREE || edition == Edition.STANDARD && feature.professional;
		if (limited) {
			String text = (message != null ? message : feature.text + " is not available in the " + edition + ".\nYou need to upgrade to "
					+ (edition == Edition.STANDARD ? "" : hasProVersion ? "Standard or " : "Standard ")
					+ (hasProVersion ? "Professional " : "") + "Edition for this feature.") + "\n\nWould you like to buy it now?";
			if (wait) {
				offerPurchase(text);
			} else {
				try {
					Platform.runLater(() -> offerPurchase(text));
				} catch (IllegalStateException e) {
					System.err.println(text);
				}
			}
		}
		return limited;
	}

	private static void offerPurchase(String text) {
		ButtonType buy = new ButtonType("Buy Now", ButtonBar.ButtonData.YES);
		if (buy == Util.showAlertAndWait(Alert.AlertType.INFORMATION, text, buy, ButtonType.CLOSE)) {
			purchase();
		}
	}

	/**
	 * Once per start: tells the trial days left, or that the trial ended.
	 */
	public static void promptTrial() {
		if (trialPrompted) {
			return;
		}
		trialPrompted = true;
		String text;
		if (isTrialEdition()) {
			long days = getTrialDaysRemaining();
			text = "You are using the Trial Edition of " + productName + " with all features.\n" + days + " day" + (days == 1 ? "" : "s")
					+ " of the trial remain.";
		} else if (isFreeEdition()) {
			text = "Your trial has ended. You are now using the Free Edition of " + productName + ", with limited features.";
		} else {
			return;
		}
		offerPurchase(text + "\n\nWould you like to buy the full version now?");
	}

	public static void setHasProVersion(boolean hasPro) {
		hasProVersion = hasPro;
	}

	public static boolean isGC3() {
		return gc3;
	}

	public static Version version() {
		return version;
	}

	public static boolean isVersionMajor() {
		return versionMajor;
	}

	public static String productName() {
		return productName;
	}

	public static String fileExtension() {
		return fileExtension;
	}

	public static boolean isWinOS() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * Opens the page in the user's browser through the application's HostServices, or prints the
	 * address when there is no application.
	 */
	public static void openURL(String url) {
		System.out.println("Opening " + url);
		MainApplication application = MainApplication.getInstance();
		if (application != null && url != null) {
			application.getHostServices().showDocument(url);
		}
	}

	public static void purchase() {
		openURL(BUY_URL);
	}

	public static void showHelp() {
		openURL(HELP_URL);
	}

	public static void showProductPage() {
		openURL(PRODUCT_URL);
	}

	public static void showContact() {
		openURL(CONTACT_URL);
	}

	public static void showWhatsNewBlog() {
		openURL(WHATS_NEW_BLOG_URL);
	}
}
