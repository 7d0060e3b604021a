/*
 * Opens each file of the Examples menu through MainPanel.openFile and checks the equations it
 * leaves in GraphManager, then presses the example button on a parametric line. open() calls
 * loadMainView before each open and collects the texts itself, so each result lists the panels
 * left after that one open.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;

/** Each file of the Examples menu opens through MainPanel.openFile and yields its equations. */
class ExamplesTest {

	private static List<String> open(String name) throws Exception {
		FxTestSupport.loadMainView();
		URL url = MainApplication.class.getResource("examples/" + name + ".gc3");
		// A missing resource fails here with the example's name as the message.
		assertNotNull(url, name);
		MainPanel.getInstance().openFile(url, false);
		List<String> equations = new ArrayList<>();
		for (EquationPanel panel : GraphManager.getInstance().getEqPanels()) {
			// Field 1 holds the equation text; empty panels are left out, so the counts hold only
			// typed lines.
			String text = panel.getEqTextField(1).getText();
			if (!text.isEmpty()) {
				equations.add(text);
			}
		}
		return equations;
	}

	@Test
	void examplesOpenWithTheirEquations() throws Exception {
		assertEquals(List.of("x^2+y^2+z^2=9"), open("implicit"));
		assertEquals(List.of("z<x^2+y^2"), open("inequality"));
		assertTrue(open("condition").get(0).contains("if("));
		assertEquals(3, open("recursive").size());
		assertEquals(2, open("series").size());
		assertEquals(2, open("polar").size());
		assertEquals(List.of("r=2+sin(z)"), open("revolution"));
		assertEquals(2, open("parametric").size());
		// The last file opened is parametric, so panel 0 is its first line, and the graph on it is
		// drawn as parametric.
		EquationPanel torus = GraphManager.getInstance().getEqPanels().get(0);
		assertEquals("sin(v)", torus.getEqTextField(3).getText());
		assertTrue(((Graph) GraphManager.getInstance().get(torus)).getDrawAttributes().isParametric());
	}

	@Test
	void exampleButtonFitsAParametricExampleWhereverTheCountStands() throws Exception {
		open("implicit");
		FxTestSupport.fx(() -> {
			MainPanel.getInstance().showExample(); // one entry of another kind: the count is off the parametric triples
			return null;
		});
		open("parametric");
		EquationPanel torus = GraphManager.getInstance().getEqPanels().get(0);
		FxTestSupport.fx(() -> {
			// The torus line is made current before the button is pressed six times.
			GraphManager.getInstance().setCurrentEqPanel(torus);
			for (int i = 0; i < 6; i++) {
				MainPanel.getInstance().showExample(); // the sixth would read past the 18 entries
			}
			return null;
		});
		// After six presses, including the one past the last entry, field 3 still holds text.
		assertFalse(torus.getEqTextField(3).getText().isEmpty());
	}
}
