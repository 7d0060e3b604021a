package soltevan.calculator.gui;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.math.FunctionManager;

/**
 * On-screen keyboard: its keys type into the current equation field. Placed in the FXML as
 * {@code <Keyboard/>}; the constructor sets the instance.
 */
public class Keyboard extends GridPane {
	private static final String[] VARIABLES = { "x", "y", "z" };
	private static final int COLUMNS = 9;
	private static Keyboard instance;
	private final Button[] variableButtons = new Button[VARIABLES.length];

	public static Keyboard getInstance() {
		return instance;
	}

	public Keyboard() {
		instance = this;
		String[][] rows = { { "7", "8", "9", "/", "(", ")", "sin", "cos", "tan" },
				{ "4", "5", "6", "*", "^", "\u221A", "asin", "acos", "atan" },
				{ "1", "2", "3", "-", null, null, null, "ln", "log" },
				{ "0", ".", ",", "+", "=", "<", ">", "pi", "e" } };
		for (int row = 0; row < rows.length; row++) {
			for (int column = 0; column < COLUMNS; column++) {
				String key = rows[row][column];
				if (key != null) {
					// a function name gets its opening bracket
					String text = key.length() > 1 && !key.equals("pi") ? key + "(" : key;
					add(button(key, () -> insert(text)), column, row);
				}
			}
		}
		for (int i = 0; i < VARIABLES.length; i++) {
			Button button = button(VARIABLES[i], null);
			button.setOnAction(e -> insert(button.getText()));
			variableButtons[i] = button;
			add(button, 4 + i, 2);
		}
		add(button("\u2190", () -> edit(TextField::backward)), 0, 4);
		add(button("\u2192", () -> edit(TextField::forward)), 1, 4);
		add(button("\u232B", () -> edit(TextField::deletePreviousChar)), 2, 4);
		add(button("C", () -> edit(TextField::clear)), 3, 4);
		add(button("Enter", () -> fire(DialogEvent.ENTER_PRESSED)), 4, 4);
		add(button("Example", this::example), 5, 4, 2, 1);
		if (MainPanel.getInstance() != null) {
			add(button(MainPanel.getInstance().getGo(), () -> MainPanel.getInstance().refresh()), 7, 4, 2, 1);
		}
		for (int i = 0; i < COLUMNS; i++) {
			ColumnConstraints constraints = new ColumnConstraints();
			constraints.setPercentWidth(100.0 / COLUMNS);
			constraints.setHgrow(Priority.ALWAYS);
			getColumnConstraints().add(constraints);
		}
		setHgap(4);
		setVgap(4);
		setPadding(new Insets(8));
	}

	/**
	 * Relabels the variable keys with the given names; null or none gives x, y, z. Keys beyond the
	 * names are hidden.
	 */
	public void setVariablesKeys(String[] names) {
		boolean none = names == null || names.length == 0;
		for (int i = 0; i < variableButtons.length; i++) {
			boolean shown = none || i < names.length;
			variableButtons[i].setText(none ? VARIABLES[i] : shown ? names[i] : "");
			variableButtons[i].setVisible(shown);
		}
	}

	/**
	 * Keys do not take the focus, so the equation field keeps its caret.
	 */
	private static Button button(String label, Runnable action) {
		Button button = new Button(label);
		button.setFocusTraversable(false);
		button.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		if (action != null) {
			button.setOnAction(e -> action.run());
		}
		return button;
	}

	/**
	 * Types text at the caret of the current field; the field reports the change as a key press.
	 */
	private void insert(String text) {
		edit(field -> field.replaceSelection(text));
	}

	private void edit(Consumer<TextField> action) {
		EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
		if (eqPanel != null) {
			TextField field = eqPanel.getEqTextFieldCurrent();
			action.accept(field);
			int caret = field.getCaretPosition();
			field.requestFocus();
			field.positionCaret(caret);
		}
	}

	/**
	 * Puts MainPanel's next example into the current equation. showExample() is protected in
	 * another package, so it is called by reflection.
	 */
	private void example() {
		if (MainPanel.getInstance() != null && FunctionManager.getInstance().getCurrentEqPanel() != null) {
			try {
				Method showExample = MainPanel.class.getDeclaredMethod("showExample");
				showExample.setAccessible(true);
				showExample.invoke(MainPanel.getInstance());
			} catch (ReflectiveOperationException e) {
				e.printStackTrace();
			}
		}
	}

	private void fire(DialogEvent event) {
		EquationPanel eqPanel = FunctionManager.getInstance().getCurrentEqPanel();
		if (eqPanel != null && MainPanel.getInstance() != null) {
			MainPanel.getInstance().eqContainerChanged(eqPanel, event);
		}
	}
}
