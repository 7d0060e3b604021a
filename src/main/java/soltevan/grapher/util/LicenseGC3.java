package soltevan.grapher.util;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Version;

/**
 * The grapher's product data, filled like LicenseSMC's.
 */
public class LicenseGC3 extends License {

	/** The highest resolution of the editions without the RESOLUTION feature. */
	private static final int MAX_RESOLUTION = 50;

	/**
	 * Fills License's static product fields, then calls initLicense() last.
	 */
	public static void init() {
		System.out.println("Initiating License...");
		gc3 = true;
		version = new Version(1, 0);
		versionMajor = false;
		productName = "Graphing Calculator 3D";
		fileExtension = "gc3";

		MAX_PRECISION_FREE = 100;
		MAX_PRECISION_STANDARD = 1000;

		setHasProVersion(true);

		final String code = "?app=" + Config.getInstance().getUserID(false);

		CONTACT_URL = "https://www.vendor.example/contact.htm" + code;
		UPDATE_URL = "https://www.vendor.example/app/grapher_version.txt";
		PRODUCT_URL = "https://www.vendor.example/graphing-calculator/" + code;
		BUY_URL = "https://www.vendor.example/graphing-calculator/buy.htm" + code;
		HELP_URL = "https://www.vendor.example/graphing-calculator/help.htm" + code;
		FREE_DOWNLOAD_URL = "https://www.vendor.example/graphing-calculator/download.htm" + code;
		WHATS_NEW_BLOG_URL = "https://www.vendor.example/graphing-calculator/new.htm" + code;

		initLicense();
	}

	public static int getMaxResolution() {
		return MAX_RESOLUTION;
	}
}
