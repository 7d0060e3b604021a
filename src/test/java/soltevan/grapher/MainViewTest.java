/*
 * Loads the main view and checks that the Swing node and each setup singleton exist afterwards,
 * and that the equation container and GraphManager share one panel list.
 */
package soltevan.grapher;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.EquationContainer;
import soltevan.grapher.gui.AxisSetup;
import soltevan.grapher.gui.DrawSetup;
import soltevan.grapher.gui.PresetAxis;

/** The main view loads as MainApplication.init loads it, with every controller joined. */
class MainViewTest {

	@Test
	void mainViewJoinsItsControllers() throws Exception {
		assertNotNull(FxTestSupport.loadMainView());
		assertNotNull(MainPanel.getInstance().getSwingNode());
		assertNotNull(DecimalPanel.getInstance());
		assertNotNull(DrawSetup.getInstance());
		assertNotNull(AxisSetup.getInstance());
		assertNotNull(EquationContainer.getInstance());
		assertNotNull(PresetAxis.getInstance());
		// The same object, not just equal contents: a panel added through either one is seen by
		// the other.
		assertSame(EquationContainer.getInstance().getEqPanels(), soltevan.grapher.math.GraphManager.getInstance().getEqPanels());
	}
}
