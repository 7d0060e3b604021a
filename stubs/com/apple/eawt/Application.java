// Stands in for the macOS Java runtime's application API (com.apple.eawt), which cannot be had here.
package com.apple.eawt;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain object whose setters only keep what they are given.
 */
public class Application {
	private static final Application instance = new Application();
	private Image dockIconImage;
	private OpenFilesHandler openFileHandler;
	private AboutHandler aboutHandler;
	private PreferencesHandler preferencesHandler;
	private QuitHandler quitHandler;
	private final List<AppEventListener> listeners = new ArrayList<>();

	public static Application getApplication() {
		return instance;
	}

	public void setDockIconImage(Image image) {
		dockIconImage = image;
	}

	public void setOpenFileHandler(OpenFilesHandler handler) {
		openFileHandler = handler;
	}

	public void setAboutHandler(AboutHandler handler) {
		aboutHandler = handler;
	}

	public void setPreferencesHandler(PreferencesHandler handler) {
		preferencesHandler = handler;
	}

	public void setQuitHandler(QuitHandler handler) {
		quitHandler = handler;
	}

	public void addAppEventListener(AppEventListener listener) {
		listeners.add(listener);
	}

	public void requestForeground(boolean allWindows) {
	}
}
