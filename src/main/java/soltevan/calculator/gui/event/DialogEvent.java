package soltevan.calculator.gui.event;

/**
 * Events an equation panel reports to MainPanel.eqContainerChanged.
 */
public enum DialogEvent {
	GAINED_FOCUS, CHECK_MARK, ENTER_PRESSED, KEY_PRESSED
}
