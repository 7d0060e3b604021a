/*
 * Drives the draw setup, axis setup, presets and multi-colour dialog against one 3D graph that
 * start() makes current. Private controls are read by reflection through field(), and every change
 * to controls or attributes runs on the FX thread through fx. The preset test saves, then clears
 * the static instance of Presets so that the next access reads the saved file; the axis test
 * returns the shared axis to the Default preset at its end.
 */
package soltevan.grapher.gui;

import static org.junit.jupiter.api.Assertions.*;
import static soltevan.FxTestSupport.fx;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javafx.scene.control.Button;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.jogamp.vecmath.Color3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.gui.GUIException;
import soltevan.grapher.MainPanel;
import soltevan.grapher.math.Axis;
import soltevan.grapher.math.AxisAttributes;
import soltevan.grapher.math.DrawAttributes;
import soltevan.grapher.math.Graph;
import soltevan.grapher.math.GraphManager;
import soltevan.grapher.util.Presets;

/** The draw and axis setup, their dialogs and presets, as the program joins them. */
class SetupJobsTest {

	private static Graph graph;

	/** A current 3D graph, shown in the draw setup. */
	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.loadMainView();
		// On the FX thread: inserts z=x*y, makes its panel current and refreshes both setups so
		// they show that graph.
		graph = fx(() -> {
			MainPanel.getInstance().insertEquation("z=x*y", true, null, false);
			EquationPanel panel = GraphManager.getInstance().getEqPanels().get(GraphManager.getInstance().getEqPanels().size() - 1);
			GraphManager.getInstance().setCurrentEqPanel(panel);
			DrawSetup.getInstance().updateFx(false);
			AxisSetup.getInstance().update();
			return GraphManager.getInstance().getCurrentGraph();
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	@Test
	void presetsSurviveAReloadAndDefaultIsFresh() throws Exception {
		Axis axis = GraphManager.getInstance().getCurrentSheet().getAxis();
		fx(() -> {
			axis.getAxisAttributes().setLabelX("time");
			// Axis index 0 is x; its start moves to -5.
			axis.getAxisAttributes().setFrom(0, BigDecimal.valueOf(-5), true, true);
			PresetAxis.getInstance().add("A");
			graph.getDrawAttributes().setDrawStyle(3);
			PresetDraw.getInstance().add("D");
			// Adds a colour to the colour presets; save then writes all the presets out.
			Presets.getInstance().getColors().add(new Color3f(1f, 0.5f, 0f));
			Presets.getInstance().save();
			return null;
		});
		Field instance = Presets.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // the next getInstance() reads the file, as a restart does
		// The reloaded presets hold the added colour at index 0.
		assertEquals(new Color3f(1f, 0.5f, 0f), Presets.getInstance().getColors().get(0));
		fx(() -> {
			PresetDraw.getInstance().select("Default");
			// The Default draw style for this 3D graph is 2, while D gives 3.
			assertEquals(2, graph.getDrawAttributes().getDrawStyle());
			PresetDraw.getInstance().select("D");
			assertEquals(3, graph.getDrawAttributes().getDrawStyle());

			axis.getAxisAttributes().setLabelX("edited");
			PresetAxis.getInstance().select("A");
			// Selecting A brings back its label, its start and a centre-axis appearance.
			assertEquals("time", axis.getAxisAttributes().getLabelX());
			assertEquals(-5, axis.getAxisAttributes().getFromX().intValue());
			assertNotNull(axis.getAxisAttributes().getCenterAxisAppearance());
			// Editing again and selecting again shows that A is kept apart from the live
			// attributes.
			axis.getAxisAttributes().setLabelX("edited");
			PresetAxis.getInstance().select("A");
			assertEquals("time", axis.getAxisAttributes().getLabelX(), "the preset is a copy");
			PresetAxis.getInstance().select("Default");
			// The Default preset is a fresh axis: label x and start -10.
			assertEquals("x", axis.getAxisAttributes().getLabelX());
			assertEquals(-10, axis.getAxisAttributes().getFromX().intValue());
			return null;
		});
	}

	@Test
	void axisRangesKeepFromBelowToAndDivisionsFollow() throws Exception {
		AxisSetup setup = AxisSetup.getInstance();
		AxisAttributes att = fx(() -> GraphManager.getInstance().getCurrentSheet().getAxis().getAxisAttributes());
		// Each pair names a private spinner of AxisSetup and the value set on it, in this order.
		for (String[] edit : new String[][] {{"fromX", "15"}, {"toY", "-20"}, {"divisionTotalX", "4"}}) {
			Spinner<Double> spinner = field(setup, edit[0]);
			fx(() -> {
				// Setting the value on the FX thread fires the spinner's listeners, as a user edit
				// does.
				spinner.getValueFactory().setValue(Double.valueOf(edit[1]));
				return null;
			});
		}
		// fromX 15 lies above toX, which moves to 16; toY -20 lies below fromY, which moves to
		// -21; compareTo ignores scale, where equals would not.
		assertEquals(0, BigDecimal.valueOf(15.0).compareTo(att.getFromX()));
		assertEquals(0, BigDecimal.valueOf(16.0).compareTo(att.getToX()));
		assertEquals(0, BigDecimal.valueOf(-21.0).compareTo(att.getFromY()));
		// 4 divisions over the x range 15 to 16 give a unit of 0.25, which divisionEachX also
		// shows.
		assertEquals(0, new BigDecimal("0.25").compareTo(att.getUnitX()));
		assertEquals(0.25, fx(() -> ((Spinner<Double>) field(setup, "divisionEachX")).getValue()));
		fx(() -> {
			// Back to Default so the shared axis leaves the test with its usual range.
			PresetAxis.getInstance().select("Default");
			return null;
		});
	}

	@Test
	void multiColorOkChecksItsRows() throws Exception {
		MultiColorDialog dialog = fx(MultiColorDialog::getInstance);
		DrawAttributes drawAtt = graph.getDrawAttributes();
		VBox rows = fx(() -> {
			// The dialog works on whatever attributes this field holds.
			dialog.drawAttributes = drawAtt;
			dialog.updateGUI(); // 5, 0, -5 and a blank row
			return field(dialog, "container");
		});
		// Each case gives the texts of rows 0 to 2 and a piece of the expected message; ok(false)
		// must throw for each.
		String[][] cases = {{"-10", "0", "-5", "sorted"}, {"x", "0", "-5", "Invalid number"}, {"5", "", "", "Not enough colors"},
				{"", "", "", "Missing value"}};
		for (String[] c : cases) {
			GUIException e = assertThrows(GUIException.class, () -> fx(() -> {
				// Child 1 of each row is its value field.
				for (int i = 0; i < 3; i++) {
					((TextField) ((Pane) rows.getChildren().get(i)).getChildren().get(1)).setText(c[i]);
				}
				dialog.ok(false);
				return null;
			}));
			assertTrue(e.getMessage().contains(c[3]), e.getMessage());
		}
		// None of the failed oks turned on multi colour.
		assertFalse(drawAtt.isColorMulti());
		fx(() -> {
			// Values 5, 0 and -5 go into rows 0 to 2.
			for (int i = 0; i < 3; i++) {
				((TextField) ((Pane) rows.getChildren().get(i)).getChildren().get(1)).setText(String.valueOf(5 - 5 * i));
			}
			dialog.ok(false);
			return null;
		});
		assertTrue(drawAtt.isColorMulti());
		// Stored ascending, so -5 comes first and 5 last.
		assertEquals(-5, drawAtt.getColorGradiens().get(0).value.intValue(), "kept ascending");
		assertEquals(5, drawAtt.getColorGradiens().get(2).value.intValue());
		// a value typed with spaces around it, and the blank entry row removed: no colour is lost
		fx(() -> {
			((TextField) ((Pane) rows.getChildren().get(0)).getChildren().get(1)).setText(" 7 ");
			((Button) ((Pane) rows.getChildren().get(3)).getChildren().get(3)).fire();
			dialog.ok(false);
			return null;
		});
		// Still three colours: -5, 0 and the trimmed 7, which sorts last.
		assertEquals(3, drawAtt.getColorGradiens().size());
		assertEquals(7, drawAtt.getColorGradiens().get(2).value.intValue());
	}
}
