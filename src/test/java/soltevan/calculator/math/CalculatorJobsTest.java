package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/** Typed lines give their results in the result fields, as the grapher's calculation pass runs them. */
class CalculatorJobsTest {
	private final List<EquationPanel> panels = new ArrayList<>();

	@BeforeAll
	static void init() throws Exception {
		FxTestSupport.initApp();
		FxTestSupport.fx(() -> null); // the toolkit that the panels' controls need
	}

	@AfterEach
	void removeLinesAndSettings() {
		GraphManager manager = GraphManager.getInstance();
		for (EquationPanel panel : panels) {
			manager.getEqPanels().remove(panel);
			manager.remove(panel);
		}
		Config.getInstance().resetSettings();
		Config.getInstance().updateMathLibrary();
		Util.updateDecimalFormatter();
	}

	/** Adds a typed line as the grapher does: its panel with a Graph whose type follows the text. */
	private EquationPanel line(String text) {
		EquationPanel panel = new EquationPanel(text);
		DrawAttributes drawAtt = new DrawAttributes();
		drawAtt.detect(text);
		GraphManager manager = GraphManager.getInstance();
		manager.getEqPanels().add(panel);
		manager.add(panel, new Graph(manager.getSheet3D(), panel, drawAtt));
		panels.add(panel);
		return panel;
	}

	/** Runs one calculation pass and returns the result fields once the FX thread has shown them. */
	private List<String> results() throws Exception {
		BigMath.setCancel(false);
		GraphManager.getInstance().calculateResults();
		return FxTestSupport.fx(() -> panels.stream().map(p -> p.getEqResultTextField().getText()).toList());
	}

	@Test
	void typedLinesGiveResultsInOrder() throws Exception {
		for (String text : new String[] { "b+1", "a=2", "b=a*3", "f(x)=x^2", "f(3)", "g(n)=if(n<=1, 1, n*g(n-1))", "g(5)", "5+",
				"// 1+", "10+5", "7*7" }) {
			line(text);
		}
		panels.get(10).getEqCheckBox().setSelected(false);
		List<String> results = results();
		// a name defined on a later line is unknown before it; a disabled line has no result
		assertEquals(List.of("Error: unknown name b", "2", "6", "", "9", "", "120"), results.subList(0, 7));
		assertTrue(results.get(7).startsWith("Error: "));
		assertEquals(List.of("", "15", ""), results.subList(8, 11));
	}

	@Test
	void lineThatBecomesAGraphDropsItsResult() throws Exception {
		EquationPanel panel = line("z");
		assertEquals("Error: unknown name z", results().get(0));
		MainPanel.setLock(true);
		panel.getEqTextField(1).setText("z=x^2-y^2");
		MainPanel.setLock(false);
		Graph graph = (Graph) GraphManager.getInstance().get(panel);
		graph.getDrawAttributes().detect("z=x^2-y^2");
		assertEquals("", results().get(0));
		assertEquals("", graph.getResultStr());
	}

	@Test
	void apfloatShowsTheConfigPrecision() throws Exception {
		Config config = Config.getInstance();
		config.setMathLibrary(2);
		config.setPrecision(50);
		config.setLimitDecimalPlaces(false);
		config.updateMathLibrary();
		Util.updateDecimalFormatter();
		line("10/3");
		assertEquals("3." + "3".repeat(49), results().get(0));
	}
}
