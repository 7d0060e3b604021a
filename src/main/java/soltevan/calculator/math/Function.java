package soltevan.calculator.math;

import soltevan.calculator.gui.EquationPanel;

/**
 * The equations of one equation panel and the result of the last calculation.
 */
public class Function {
	protected final EquationPanel eqPanel;
	private final MathExpression[] equations = new MathExpression[3];
	protected volatile String resultStr = "";

	public Function(EquationPanel eqPanel) {
		this.eqPanel = eqPanel;
	}

	public EquationPanel getEqPanel() {
		return eqPanel;
	}

	/**
	 * @param i
	 *            the equation field, 1..3
	 * @return the parsed text of the field, or null when it is blank
	 */
	public synchronized MathExpression getEquation(int i) {
		String text = eqPanel.getEqTextField(i).getText();
		if (text == null || text.isBlank()) {
			return null;
		}
		if (equations[i - 1] == null || !equations[i - 1].getText().equals(text)) {
			equations[i - 1] = new MathExpression(text);
		}
		return equations[i - 1];
	}

	public String getResultStr() {
		return resultStr;
	}

	/**
	 * Calculates field 1 with the active library and keeps the result text; a definition is
	 * registered for the lines after it.
	 */
	public void calculate() {
		MathExpression equation = getEquation(1);
		resultStr = equation == null ? "" : equation.calculate();
	}
}
