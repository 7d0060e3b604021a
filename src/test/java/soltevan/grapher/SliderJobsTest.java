/*
 * All tests share one loaded view and append lines to the same equation list on the FX thread; the
 * list is cleared only after the last test. A redraw with EVENT_RECOMPUTE runs in the background,
 * so every check polls through await until a bound or a result text reaches its value. slider()
 * turns a variable line into a slider, waiting for detection before it sets a 0 to 5 range.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.*;
import static soltevan.FxTestSupport.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.math.GraphRenderer;

/** Variables with sliders and defined functions reach the graphs that use them; the All box turns every line off and on. */
class SliderJobsTest {

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.loadMainView();
	}

	@AfterAll
	static void clear() throws Exception {
		fx(() -> { // the variables defined here reach no later test
			MainPanel.getInstance().newFile(true);
			return null;
		});
	}

	/** Appends an equation line as the program inserts one. */
	private static EquationPanel line(String text) throws Exception {
		return fx(() -> {
			List<EquationPanel> panels = GraphManager.getInstance().getEqPanels();
			MainPanel.getInstance().insertEquation(text, true, panels.isEmpty() ? null : panels.get(panels.size() - 1), false);
			// The line just inserted is the last one in the list.
			return panels.get(panels.size() - 1);
		});
	}

	private static Graph graph(EquationPanel panel) {
		return (Graph) GraphManager.getInstance().get(panel);
	}

	/** The shown bound k of {xmin, xmax, ymin, ymax, zmin, zmax}, NaN while none is shown. */
	private static double bound(Graph graph, int k) {
		double[] b = graph.getBounds();
		// getBounds is null until the graph has been computed; NaN then fails every comparison, so
		// await keeps waiting.
		return b == null ? Double.NaN : b[k];
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 50 ms, for up to about 20 s.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}

	/** A new variable line becomes a slider between the given min and max. */
	private static EquationPanel slider(String text) throws Exception {
		EquationPanel panel = line(text);
		// The line is only known as a slider after a recompute, so the redraw comes before the
		// wait.
		MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
		DrawAttributes drawAtt = graph(panel).getDrawAttributes();
		await(drawAtt::isSlider);
		// A 0 to 5 range, which the play test relies on for its six values.
		drawAtt.setSliderMinValue("0");
		drawAtt.setSliderMaxValue("5");
		fx(() -> {
			// Refreshes the panel so it shows the slider with the new range.
			MainPanel.getInstance().updateEqPanel(panel);
			return null;
		});
		return panel;
	}

	@Test
	void movingTheSliderRedrawsTheSurface() throws Exception {
		EquationPanel variable = slider("b=1");
		Graph surface = graph(line("z=b*sin(x)"));
		MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
		// With b=1 the top of z=b*sin(x) is near 1, so passing 0.9 shows the first draw is done.
		await(() -> bound(surface, 5) > 0.9);
		double top = bound(surface, 5);
		fx(() -> {
			((Slider) variable.lookup(".slider")).setValue(3);
			return null;
		});
		assertEquals("b=3", variable.getEqTextField(1).getText());
		// Tripling b triples the top, e.g. 0.998 becomes 2.994.
		await(() -> Math.abs(bound(surface, 5) - 3 * top) < 1e-3);
	}

	@Test
	void playStepsFromMinToMaxAndStops() throws Exception {
		EquationPanel variable = slider("c=2");
		graph(variable).getDrawAttributes().setSliderSteps(2); // 5 steps
		// The delay is set through a static setter, so it also holds for later slider use.
		DrawAttributes.setSliderDelay(0);
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		// The play button is the first ToggleButton among the line's children.
		ToggleButton play = (ToggleButton) variable.getChildren().stream().filter(n -> n instanceof ToggleButton).findFirst().get();
		fx(() -> {
			variable.getEqTextField(1).textProperty().addListener((o, old, text) -> seen.add(text));
			play.fire();
			return null;
		});
		// Play is done once the button has turned itself off and the renderer reports no running
		// slider.
		await(() -> !play.isSelected() && !GraphRenderer.isSliderRunning());
		// Play starts from the minimum 0, not the current 2, and stops at the maximum 5: five
		// steps of 1.
		assertEquals(List.of("c=0", "c=1", "c=2", "c=3", "c=4", "c=5"), seen);
	}

	@Test
	void definedFunctionReachesTheGraph() throws Exception {
		EquationPanel definition = line("g(x)=x^2/4");
		Graph parabola = graph(line("y=g(x)+1"));
		MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
		// y=x^2/4+1 has its lowest y, 1, at x=0; its top of 26 needs x^2=100, an x range reaching
		// ±10.
		await(() -> Math.abs(bound(parabola, 2) - 1) < 1e-6 && Math.abs(bound(parabola, 3) - 26) < 1e-3);
		assertTrue(parabola.getDrawAttributes().is2D());
		fx(() -> {
			definition.getEqTextField(1).setText("g(x)=x^2/2");
			return null;
		});
		// With x^2/2 the top becomes 100/2+1 = 51 once the edit reaches the graph.
		await(() -> Math.abs(bound(parabola, 3) - 51) < 1e-3);
	}

	@Test
	void allBoxTurnsEveryLineOffAndOn() throws Exception {
		EquationPanel sum = line("2*3+1");
		line("z=x*y/10");
		line(""); // the blank line the program keeps last
		MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
		// Waits until the sum shows its result, so there is a result to clear.
		await(() -> sum.getEqResultTextField().getText().equals("7"));
		List<EquationPanel> panels = GraphManager.getInstance().getEqPanels();
		fx(() -> {
			MainPanel.getInstance().selectEquations(false);
			return null;
		});
		// Checked at once: every graph is disabled before selectEquations returns, while the
		// results clear later.
		assertTrue(panels.stream().noneMatch(p -> graph(p).isEnabled()));
		await(() -> panels.stream().allMatch(p -> p.getEqResultTextField().getText().isEmpty()));
		fx(() -> {
			MainPanel.getInstance().selectEquations(true);
			return null;
		});
		// Turning the lines back on brings the sum's result back.
		await(() -> sum.getEqResultTextField().getText().equals("7"));
	}
}
