package soltevan.calculator.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Looks for a newer version in the background.
 */
public class Updater {

	/**
	 * Looks in the background; when a newer version exists, offers the download page. A failure
	 * is only printed.
	 */
	public static void download() {
		Thread thread = new Thread(() -> {
			try {
				Version latest = newerVersion();
				if (latest != null && ButtonType.YES == Util.showAlertAndWait(Alert.AlertType.INFORMATION, "A new version of "
						+ License.productName() + " (" + latest + ") is available.\nWould you like to download it now?", ButtonType.YES,
						ButtonType.NO)) {
					License.openURL(License.FREE_DOWNLOAD_URL);
				}
			} catch (Exception e) {
				System.out.println("Update check failed: " + e);
			}
		}, "Updater");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Reads the latest version number from License.UPDATE_URL and returns it when it is newer than
	 * this one, else null.
	 */
	static Version newerVersion() throws IOException {
		URLConnection connection = new URL(License.UPDATE_URL).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		String text;
		try (InputStream in = connection.getInputStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Version latest = new Version(text);
		System.out.println("Latest version: " + latest);
		return latest.isGreaterThan(License.version()) ? latest : null;
	}
}
