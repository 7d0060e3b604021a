// Stands in for the macOS Java runtime's application API (com.apple.eawt), which cannot be had here.
package com.apple.eawt;

import java.awt.Image;

/**
 * A plain object whose methods do nothing.
 */
public class Application {
	private static final Application instance = new Application();

	public static Application getApplication() {
		return instance;
	}

	public void setDockIconImage(Image image) {
	}

	public void setOpenFileHandler(OpenFilesHandler handler) {
	}

	public void setAboutHandler(AboutHandler handler) {
	}

	public void setPreferencesHandler(PreferencesHandler handler) {
	}

	public void setQuitHandler(QuitHandler handler) {
	}

	public void addAppEventListener(AppEventListener listener) {
	}

	public void requestForeground(boolean allWindows) {
	}
}
