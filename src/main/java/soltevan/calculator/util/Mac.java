/*
 * Registers macOS application-event handlers through com.apple.eawt: the dock icon, opening files
 * from the system, About, Preferences, Quit and reopening from the dock. Each handler delegates to
 * the MainApplication or MainPanel singletons. License must be initialized before init, since the
 * icon choice reads isGC3, and the singletons must exist by the time events arrive.
 */
package soltevan.calculator.util;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.AppReOpenedListener;
import com.apple.eawt.Application;
import com.apple.eawt.OpenFilesHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;

import java.awt.Toolkit;
import java.io.File;

import soltevan.calculator.MainApplication;
import soltevan.calculator.MainPanel;

public class Mac {

	public static void init() {
		System.out.println("Adding mac os x file handler...");
		Application application = Application.getApplication();
		// Uses the grapher icon when isGC3 is true, and the calculator icon otherwise.
		application.setDockIconImage(Toolkit.getDefaultToolkit().getImage(Mac.class
				.getResource(License.isGC3() ? "/soltevan/grapher/icons/x512.png" : "/soltevan/calculator/icons/mainBig.png")));

		application.setOpenFileHandler(new OpenFilesHandler() {
			@Override
			public void openFiles(AppEvent.OpenFilesEvent e) {
				System.out.println("OpenFileHandler()");
				// The flag is set before the file is opened. Only the first file of the event is
				// opened; any further files in the list are left unopened.
				MainApplication.isMacOpeningFile = true;
				File file = e.getFiles().get(0);
				MainPanel.getInstance().openFile(file);
			}
		});

		application.setAboutHandler(new AboutHandler() {

			@Override
			public void handleAbout(AppEvent.AboutEvent e) {
				System.out.println("AboutHandler()");
			}
		});

		application.setPreferencesHandler(new PreferencesHandler() {

			@Override
			public void handlePreferences(AppEvent.PreferencesEvent e) {
				// Brings the window forward before showing preferences, so the dialog appears over
				// an active window.
				MainApplication.getInstance().showAndBringToFront();
				MainApplication.getInstance().showPreferences();
			}
		});

		application.setQuitHandler(new QuitHandler() {

			@Override
			public void handleQuitRequestWith(AppEvent.QuitEvent e, QuitResponse r) {
				// Quitting takes the same MainPanel.exit path that the grapher uses for a window
				// close request.
				MainPanel.getInstance().exit();
			}
		});

		application.addAppEventListener(new AppReOpenedListener() {

			@Override
			public void appReOpened(AppEvent.AppReOpenedEvent e) {
				// Clicking the dock icon after the window was hidden shows the primary stage
				// again.
				MainApplication.getStage().show();
			}
		});

	}

	public static void bringToFront() {
		// The true argument asks the system to bring all of the application's windows forward.
		Application.getApplication().requestForeground(true);
	}

}
