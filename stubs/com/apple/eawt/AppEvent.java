// Stands in for the macOS Java runtime's application API (com.apple.eawt), which cannot be had here.
package com.apple.eawt;

import java.io.File;
import java.util.EventObject;
import java.util.List;

public abstract class AppEvent extends EventObject {
	AppEvent() {
		super(Application.getApplication());
	}

	public abstract static class FilesEvent extends AppEvent {
		private List<File> files;

		public List<File> getFiles() {
			return files;
		}
	}

	public static class OpenFilesEvent extends FilesEvent {
	}

	public static class AboutEvent extends AppEvent {
	}

	public static class PreferencesEvent extends AppEvent {
	}

	public static class QuitEvent extends AppEvent {
	}

	public static class AppReOpenedEvent extends AppEvent {
	}
}
