/*
 * Fills the shared License fields for the calculator product (version, name, file extension,
 * codes, per-OS store IDs, precision limits and web links) and then calls initLicense. The call
 * comes last so that the base-class setup runs only after every field here has been assigned.
 */
package soltevan.calculator.util;

public class LicenseSMC extends License {

	public static void init() {
		System.out.println("Initiating License...");
		version = new Version(5, 1);
		versionMajor = false;
		productName = "Smart Math Calculator";
		fileExtension = "smc";
		pCode = "P0742";
		sCode = "S6057";

		// On Windows only the free store ID is set. On macOS the free, standard and professional
		// IDs are set. On any other OS none of them is assigned here.
		if (isWinOS()) {
			storeID_free = "STORE_ID_FREE_WIN";
		} else if (isMacOS()) {
			storeID_free = "STORE_ID_FREE_MAC";
			storeID_standard = "STORE_ID_STANDARD_MAC";
			storeID_professional = "STORE_ID_PROFESSIONAL_MAC";
		}

		MAX_PRECISION_FREE = 100;
		MAX_PRECISION_STANDARD = 1000;

		setHasProVersion(true);
		executableName = "calculator";

		// Query suffix appended to most of the links below, carrying the value returned by
		// getUserID(false).
		final String code = "?app=" + Config.getInstance().getUserID(false);

		CONTACT_URL = "https://www.vendor.example/contact.htm" + code;
		UPDATE_URL = "https://www.vendor.example/app/calculator_version.txt";
		PRODUCT_URL = "https://www.vendor.example/math-calculator/" + code;
		BUY_URL = "https://www.vendor.example/math-calculator/buy.htm" + code;
		HELP_URL = "https://www.vendor.example/math-calculator/help.htm" + code;
		FACEBOOK_URL = "https://www.facebook.com/example.page";
		COMPARE_URL = "https://www.vendor.example/math-calculator/compare.htm" + code;
		FREE_DOWNLOAD_URL = "https://www.vendor.example/math-calculator/download.htm" + code;
		WHATS_NEW_BLOG_URL = "https://www.vendor.example/math-calculator/new.htm" + code; 

		prefix = "SMC";

		initLicense();
	}

}
