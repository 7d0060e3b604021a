package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.EquationPanel;

/**
 * Keeps the equation panels (the one list that EquationContainer edits), their Functions and the
 * current panel, and calculates the results.
 */
public class FunctionManager {
	private static FunctionManager instance;
	private final ArrayList<EquationPanel> eqPanels = new ArrayList<>();
	private final Map<EquationPanel, Function> functions = new ConcurrentHashMap<>();
	private volatile EquationPanel currentEqPanel;

	public static FunctionManager getInstance() {
		return instance;
	}

	public static void init() {
		setInstance(new FunctionManager());
	}

	protected static void setInstance(FunctionManager functionManager) {
		instance = functionManager;
	}

	/** The live list: EquationContainer adds and removes the panels, never replace it. */
	public ArrayList<EquationPanel> getEqPanels() {
		return eqPanels;
	}

	/** Records the panel's Function; the panel itself is already in the list. */
	public void add(EquationPanel eqPanel, Function function) {
		functions.put(eqPanel, function);
	}

	public Function get(EquationPanel eqPanel) {
		return eqPanel == null ? null : functions.get(eqPanel);
	}

	/** Forgets the panel's Function; the list and the current panel are left as they are. */
	public void remove(EquationPanel eqPanel) {
		if (eqPanel != null) {
			functions.remove(eqPanel);
		}
	}

	public void clear() {
		functions.clear();
	}

	public Collection<Function> getAll() {
		return functions.values();
	}

	public EquationPanel getCurrentEqPanel() {
		return currentEqPanel;
	}

	public void setCurrentEqPanel(EquationPanel eqPanel) {
		currentEqPanel = eqPanel;
	}

	public void focusCurrentEqPanel() {
		EquationPanel eqPanel = currentEqPanel;
		if (eqPanel != null) {
			Platform.runLater(() -> eqPanel.getEqTextFieldCurrent().requestFocus());
		}
	}

	/** @return the current panel's Function, or null */
	public Function getCurrentGraph() {
		return get(currentEqPanel);
	}

	/**
	 * Calculates every result on the compute thread, once the first edit has enabled it. The
	 * calculator recalculates everything whatever the flags say.
	 */
	public void calculateAll(boolean refresh, boolean recompute, boolean isEnter) {
		if (ComputeThread.isEnabled()) {
			ComputeThread.compute(this::calculateResults);
		}
	}

	/** @return whether the panel's equation is a calculation (not a graph) */
	protected boolean isCalculation(EquationPanel eqPanel) {
		return true;
	}

	/**
	 * Calculates each enabled calculation in list order, so that definitions reach the lines after
	 * them, and shows the results. Callable from any thread.
	 */
	public void calculateResults() {
		MathExpression.newPass();
		for (EquationPanel eqPanel : new ArrayList<>(eqPanels)) {
			if (BigMath.isCancel()) {
				break;
			}
			Function function = get(eqPanel);
			if (function == null) {
				continue;
			}
			// a line that is no calculation (a graph) keeps no result of an earlier calculation
			if (isCalculation(eqPanel) && eqPanel.getEqCheckBox().isSelected()) {
				function.calculate();
			} else {
				function.resultStr = "";
			}
			String result = function.getResultStr();
			Platform.runLater(() -> eqPanel.getEqResultTextField().setText(result));
		}
		if (MainPanel.getInstance() != null) {
			MainPanel.getInstance().updateMainResult();
		}
	}
}
