/*
 * Asks for a serial number in a text dialog on the FX thread. When the dialog is hidden, the
 * trimmed entry goes to License.checkSerial, and a message dialog then shows either the product
 * name and edition or an error. A lazily created single instance serves every caller.
 */
package soltevan.calculator.gui;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextInputDialog;

import soltevan.calculator.MainApplication;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Asks for a serial number and has License check it.
 */
public class SerialDialog {
	private static SerialDialog instance;

	public static SerialDialog getInstance() {
		if (instance == null) {
			instance = new SerialDialog();
		}
		return instance;
	}

	/**
	 * @param wait true to return only after the dialog is closed
	 */
	public void show(boolean wait) {
		// Calls from other threads are re-posted to the FX thread and return at once, so wait only
		// holds the caller when it is already on the FX thread.
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> show(wait));
			return;
		}
		TextInputDialog dialog = new TextInputDialog();
		dialog.setTitle(License.productName());
		dialog.setHeaderText("Enter your serial number");
		if (MainApplication.getStage() != null) {
			dialog.initOwner(MainApplication.getStage());
		}
		Util.applyJMetro(dialog.getDialogPane().getScene());
		// The hidden handler runs for both show() and showAndWait(); a cancelled dialog gives a
		// null result, and a blank entry also shows no message.
		dialog.setOnHidden(e -> {
			String serial = dialog.getResult();
			if (serial != null && !serial.trim().isEmpty()) {
				if (License.checkSerial(serial.trim())) {
					Util.showMessageDialog(Alert.AlertType.INFORMATION, License.productName() + "\n" + License.getEdition());
				} else {
					Util.showMessageDialog(Alert.AlertType.ERROR, "The serial number is not valid.");
				}
			}
		});
		if (wait) {
			dialog.showAndWait();
		} else {
			dialog.show();
		}
	}
}
