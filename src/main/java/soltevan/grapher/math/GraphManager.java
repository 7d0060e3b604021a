package soltevan.grapher.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.FunctionManager;
import soltevan.grapher.MainPanel;

/**
 * The grapher's FunctionManager: every Function is a Graph. Also owns the two sheets, "0" (2D) and
 * "1" (3D), and the current one. The sheets exist from init() on; their Java 3D scenes are shown
 * once Sheet.initJava3DAndSheets() has run.
 */
public class GraphManager extends FunctionManager {

	private final Map<String, Sheet> sheets = new LinkedHashMap<>();
	private volatile Sheet currentSheet;

	private GraphManager() {
		sheets.put("0", new Sheet(false));
		sheets.put("1", new Sheet(true));
		currentSheet = sheets.get("1");
	}

	public static void init() {
		setInstance(new GraphManager());
	}

	public static GraphManager getInstance() {
		return (GraphManager) FunctionManager.getInstance();
	}

	@Override
	public Graph getCurrentGraph() {
		return (Graph) super.getCurrentGraph();
	}

	/** Graph lines are drawn, not calculated. */
	@Override
	protected boolean isCalculation(EquationPanel eqPanel) {
		Function f = get(eqPanel);
		return !(f instanceof Graph) || !((Graph) f).getDrawAttributes().isGraph();
	}

	/** The results are calculated with the graphs, on the render thread. */
	@Override
	public void calculateAll(boolean refresh, boolean recompute, boolean isEnter) {
		if (MainPanel.getInstance() != null && ComputeThread.isEnabled()) {
			MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
		}
	}

	/** Calculates the panel's result, when it is a calculation, and renders. */
	public void calculate(EquationPanel eqPanel, boolean isEnter) {
		if (isEnter) {
			MainPanel.getInstance().draw(MainPanel.EVENT_SHEET_ENTER);
			return;
		}
		Function f = get(eqPanel);
		if (f != null && isCalculation(eqPanel)) {
			f.calculate();
			MainPanel.getInstance().updateMainResult();
		}
		Sheet.render();
	}

	/** Removes the panel's Graph and its geometry. */
	@Override
	public void remove(EquationPanel eqPanel) {
		removeFromSheetOnly(eqPanel);
		super.remove(eqPanel);
	}

	@Override
	public void clear() {
		for (Function f : getAll()) {
			((Graph) f).detach();
		}
		super.clear();
	}

	/** Removes the panel's geometry from its sheet; the Graph stays. */
	public void removeFromSheetOnly(EquationPanel eqPanel) {
		Function f = get(eqPanel);
		if (f instanceof Graph) {
			((Graph) f).detach();
		}
	}

	public boolean hasMultipleTransparentGraphs() {
		int count = 0;
		for (Function f : getAll()) {
			DrawAttributes drawAtt = ((Graph) f).getDrawAttributes();
			if (drawAtt.isGraph() && drawAtt.isEnabled() && drawAtt.isTransparent() && drawAtt.is3D() == currentSheet.is3D()) {
				count++;
			}
		}
		return count > 1;
	}

	public Sheet getSheet(String name) {
		return sheets.get(name);
	}

	public Sheet getSheet2D() {
		return sheets.get("0");
	}

	public Sheet getSheet3D() {
		return sheets.get("1");
	}

	public Collection<Sheet> getSheets() {
		return sheets.values();
	}

	public Sheet getCurrentSheet() {
		return currentSheet;
	}

	public void setCurrentSheet(Sheet sheet) {
		currentSheet = sheet;
	}

	/**
	 * Divides (in) or multiplies (out) every axis range of the current sheet by factor, about its
	 * centre.
	 */
	public void zoom(BigDecimal factor, boolean in) {
		AxisAttributes att = currentSheet.getAxis().getAxisAttributes();
		MathContext mc = MathContext.DECIMAL64;
		for (int i = 0; i < (currentSheet.is3D() ? 3 : 2); i++) {
			BigDecimal from = att.getFrom(i), to = att.getTo(i);
			BigDecimal centre = from.add(to).divide(BigMath.TWO, mc);
			BigDecimal half = to.subtract(from).divide(BigMath.TWO, mc);
			half = in ? half.divide(factor, mc) : half.multiply(factor, mc);
			setRange(att, i, centre.subtract(half, mc), centre.add(half, mc));
		}
	}

	/** Fits the axis ranges of the current sheet to its enabled graphs. */
	public void zoomAll() {
		int n = currentSheet.is3D() ? 3 : 2;
		double[] min = new double[n], max = new double[n];
		Arrays.fill(min, Double.POSITIVE_INFINITY);
		Arrays.fill(max, Double.NEGATIVE_INFINITY);
		for (Function f : new ArrayList<>(getAll())) {
			Graph graph = (Graph) f;
			DrawAttributes drawAtt = graph.getDrawAttributes();
			double[] bounds = graph.getBounds();
			if (bounds == null || !drawAtt.isGraph() || !drawAtt.isEnabled() || drawAtt.is3D() != currentSheet.is3D()) {
				continue;
			}
			for (int i = 0; i < n; i++) {
				if (Double.isFinite(bounds[2 * i]) && Double.isFinite(bounds[2 * i + 1])) {
					min[i] = Math.min(min[i], bounds[2 * i]);
					max[i] = Math.max(max[i], bounds[2 * i + 1]);
				}
			}
		}
		AxisAttributes att = currentSheet.getAxis().getAxisAttributes();
		for (int i = 0; i < n; i++) {
			if (min[i] > max[i]) {
				continue;
			}
			if (max[i] - min[i] < 1e-9) {
				min[i] -= 1;
				max[i] += 1;
			}
			setRange(att, i, new BigDecimal(min[i]).round(new MathContext(3, RoundingMode.FLOOR)),
					new BigDecimal(max[i]).round(new MathContext(3, RoundingMode.CEILING)));
		}
	}

	private static void setRange(AxisAttributes att, int i, BigDecimal from, BigDecimal to) {
		from = from.stripTrailingZeros();
		to = to.stripTrailingZeros();
		if (from.compareTo(att.getTo(i)) < 0) {
			att.setFrom(i, from, true, true);
			att.setTo(i, to, true, true);
		} else {
			att.setTo(i, to, true, true);
			att.setFrom(i, from, true, true);
		}
	}
}
