package soltevan.calculator.gui;

/**
 * A user input error; its message is shown to the user.
 */
public class GUIException extends Exception {
	private static final long serialVersionUID = 1L;

	public GUIException(String message) {
		super(message);
	}
}
