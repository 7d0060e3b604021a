/*
 * Drives the running program's GraphManager and its 2D and 3D sheets through zooming, view modes
 * and rotation, dragging, zoom all, and writing graphs out as an ASCII STL model. All tests share
 * the one manager and main view loaded in start. So each test restores, in finally, the axis
 * attributes, current sheet or view it changed, and removes any graph added through addGraph.
 * Before each test, awaitRenderer waits until GraphRenderer reports no drawing.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static soltevan.FxTestSupport.fx;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;

import org.jogamp.vecmath.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.grapher.math.Sheet.ViewMode;

/** Moving around the sheets (zoom, view modes, pan) and the model export, through GraphManager and Sheet. */
class SheetJobsTest {

	/**
	 * The program's single GraphManager, shared by every test.
	 */
	private static GraphManager manager;

	@BeforeAll
	static void start() throws Exception {
		FxTestSupport.loadMainView();
		manager = GraphManager.getInstance();
		fx(() -> { // the models written below hold only this test's graphs
			soltevan.grapher.MainPanel.getInstance().newFile(true);
			return null;
		});
	}

	@BeforeEach
	void awaitRenderer() throws InterruptedException {
		do { // drawing asked for earlier must not run beside a test's own computations
			// It sleeps at least once and then polls every 300 ms, with no upper bound on the
			// wait.
			Thread.sleep(300);
		} while (GraphRenderer.isDrawing());
	}

	private static void assertRange(AxisAttributes att, int i, double from, double to) {
		// The BigDecimal ends are compared as doubles with 1e-9 slack, and the axis index is named
		// in the failure message.
		assertEquals(from, att.getFrom(i).doubleValue(), 1e-9, "from " + i);
		assertEquals(to, att.getTo(i).doubleValue(), 1e-9, "to " + i);
	}

	@Test
	void zoomHalvesAndDoublesTheRangesAboutTheirCentres() {
		Sheet old = manager.getCurrentSheet(), sheet = manager.getSheet3D();
		AxisAttributes att = new AxisAttributes(true);
		try {
			manager.setCurrentSheet(sheet);
			// Fresh attributes put x, y and z at -10..10, as the expected ranges below show, and
			// the zoom acts on them.
			sheet.getAxis().setAxisAttributes(att);
			att.setTo(0, new BigDecimal(30), true, true); // x: -10..30, centre 10
			// Zooming in by two halves each width about its centre. The 40-wide x range about 10
			// becomes 0..20, and the 20-wide z range about 0 becomes -5..5.
			manager.zoom(BigMath.TWO, true);
			assertRange(att, 0, 0, 20);
			assertRange(att, 2, -5, 5);
			// Two zooms out double the widths twice. The x range goes from 20 to 80 wide about 10,
			// giving -30..50, and y goes from -5..5 to -20..20.
			manager.zoom(BigMath.TWO, false);
			manager.zoom(BigMath.TWO, false);
			assertRange(att, 0, -30, 50);
			assertRange(att, 1, -20, 20);
		} finally {
			// Restoring fresh attributes and the old current sheet leaves the shared manager as
			// the other tests expect it.
			sheet.getAxis().setAxisAttributes(new AxisAttributes(true));
			manager.setCurrentSheet(old);
		}
	}

	@Test
	void viewModesFaceTheirSideAndRotateTurnsAboutTheLineOfSight() {
		Sheet sheet = manager.getSheet3D();
		Object[][] sides = { { ViewMode.FRONT, 0, -1, 0 }, { ViewMode.BACK, 0, 1, 0 }, { ViewMode.LEFT, -1, 0, 0 },
				{ ViewMode.RIGHT, 1, 0, 0 }, { ViewMode.TOP, 0, 0, 1 }, { ViewMode.BOTTOM, 0, 0, -1 } };
		try {
			for (Object[] side : sides) {
				sheet.setViewMode((ViewMode) side[0]);
				Vector3d out = new Vector3d((Integer) side[1], (Integer) side[2], (Integer) side[3]);
				sheet.rotation.transform(out);
				// After the mode's rotation, that side's vector must point at the viewer, which is
				// +z in view space.
				assertEquals(1, out.z, 1e-9, side[0] + " faces the viewer");
				Vector3d up = new Vector3d(0, 0, 1);
				sheet.rotation.transform(up);
				// Side views keep the z axis pointing up the screen. From top or bottom, z lies
				// along the line of sight, so its y part is zero.
				assertEquals(side[0] == ViewMode.TOP || side[0] == ViewMode.BOTTOM ? 0 : 1, up.y, 1e-9, side[0] + " has z up");
			}
			sheet.setViewMode(ViewMode.FRONT);
			// rotateView turns the front view 90° about the line of sight. The front still faces
			// the viewer, and the z axis now points along -x.
			sheet.rotateView();
			Vector3d out = new Vector3d(0, -1, 0), up = new Vector3d(0, 0, 1);
			sheet.rotation.transform(out);
			sheet.rotation.transform(up);
			assertEquals(1, out.z, 1e-9);
			assertEquals(-1, up.x, 1e-9);
		} finally {
			sheet.resetView();
		}
	}

	@Test
	void dragPansTheTwoDRangesByTheDraggedAmount() {
		Sheet sheet = manager.getSheet2D();
		AxisAttributes att = new AxisAttributes(false);
		try {
			sheet.resetView();
			sheet.getAxis().setAxisAttributes(att);
			// the canvas is not laid out here (1 px): a pixel is 2 view units, 20 / (2 * halfSize) per unit
			double step = 2 * 20 / (2 * sheet.getAxis().getHalfSize(0));
			sheet.drag(1, -1); // right and up: the view window moves left and down
			// Both ends of x move by -step, so the width is kept.
			assertEquals(-10 - step, att.getFrom(0).doubleValue(), .01);
			assertEquals(10 - step, att.getTo(0).doubleValue(), .01);
			assertEquals(-10 - step, att.getFrom(1).doubleValue(), .01);
			sheet.rotateView(); // turned 90°: dragging right now moves along y
			sheet.drag(1, 0);
			assertEquals(-10 - step, att.getFrom(0).doubleValue(), .01);
			// After the turn, the rightward drag moves the y window up by step, back to -10, and
			// leaves x unchanged.
			assertEquals(-10, att.getFrom(1).doubleValue(), .01);
		} finally {
			sheet.getAxis().setAxisAttributes(new AxisAttributes(false));
			sheet.resetView();
		}
	}

	/** A graph of the equation on the sheet, joined to the manager as the program joins one. */
	private static Graph addGraph(String eq, Sheet sheet) throws Exception {
		EquationPanel panel = fx(() -> new EquationPanel(eq));
		DrawAttributes drawAtt = new DrawAttributes();
		drawAtt.setEquation1(eq);
		// Graph type 1 marks a 3D graph and 0 a 2D one, matching the sheet.
		drawAtt.setGraphType(sheet.is3D() ? 1 : 0);
		drawAtt.applyGraphDefaults();
		Graph graph = new Graph(sheet, panel, drawAtt);
		// manager.add registers the panel and graph with the shared manager, so each caller
		// removes it again in finally.
		manager.add(panel, graph);
		return graph;
	}

	@Test
	void surfaceFitsZoomAllAndItsModelLiesOnIt() throws Exception {
		Graph graph = addGraph("z=x^2-y^2", manager.getSheet3D());
		DrawAttributes drawAtt = graph.getDrawAttributes();
		Sheet old = manager.getCurrentSheet();
		try {
			manager.setCurrentSheet(manager.getSheet3D());
			graph.compute();
			// zoomAll fits the axes to the graph. Here x and y stay -10..10 and z becomes
			// -100..100, the range of x^2 - y^2 over that square.
			manager.zoomAll();
			AxisAttributes att = manager.getSheet3D().getAxis().getAxisAttributes();
			assertRange(att, 0, -10, 10);
			assertRange(att, 1, -10, 10);
			assertRange(att, 2, -100, 100);

			StringWriter stl = new StringWriter();
			Sheet.writeModel(manager.getSheet3D(), new PrintWriter(stl));
			String[] lines = stl.toString().split("\\R");
			assertEquals("solid graph", lines[0]);
			assertEquals("endsolid graph", lines[lines.length - 1]);
			int facets = 0, n = drawAtt.getResolution().intValue();
			for (String line : lines) {
				// Lines are trimmed and split at single spaces, so w[0] is the keyword and a
				// vertex line carries x, y and z after it.
				String[] w = line.trim().split(" ");
				facets += w[0].equals("facet") ? 1 : 0;
				if (w[0].equals("vertex")) {
					double x = Double.parseDouble(w[1]), y = Double.parseDouble(w[2]);
					// Each vertex must lie on z = x^2 - y^2.
					assertEquals(x * x - y * y, Double.parseDouble(w[3]), 1e-3, line);
				}
			}
			// At resolution n the grid has n² cells, each written as two triangles.
			assertEquals(2 * n * n, facets);
		} finally {
			manager.remove(graph.getEqPanel());
			manager.getSheet3D().getAxis().setAxisAttributes(new AxisAttributes(true));
			manager.setCurrentSheet(old);
		}
	}

	@Test
	void curveIsWrittenAsAThinStripAlongIt() throws Exception {
		Graph graph = addGraph("y=x^2", manager.getSheet2D());
		DrawAttributes drawAtt = graph.getDrawAttributes();
		try {
			graph.compute();
			StringWriter stl = new StringWriter();
			Sheet.writeModel(manager.getSheet2D(), new PrintWriter(stl));
			int facets = 0, k = 0;
			// v holds the six vertices of one segment's two triangles, filled in turn by k.
			double[][] v = new double[6][];
			for (String line : stl.toString().split("\\R")) {
				String[] w = line.trim().split(" ");
				facets += w[0].equals("facet") ? 1 : 0;
				if (w[0].equals("vertex")) {
					v[k++ % 6] = new double[] { Double.parseDouble(w[1]), Double.parseDouble(w[2]) };
					if (k % 6 == 0) { // a segment's triangles c0 c1 c2, c0 c2 c3: 20 / 200 wide about the curve
						// The pairs v[0], v[5] and v[1], v[2] are the strip's two cross edges,
						// c0–c3 and c1–c2. Each must have its midpoint on y = x^2 and be 0.1 long.
						for (double[][] e : new double[][][] { { v[0], v[5] }, { v[1], v[2] } }) {
							double x = (e[0][0] + e[1][0]) / 2, y = (e[0][1] + e[1][1]) / 2;
							assertEquals(x * x, y, 1e-3, line);
							assertEquals(0.1, Math.hypot(e[0][0] - e[1][0], e[0][1] - e[1][1]), 1e-4, line);
						}
					}
				}
			}
			// Each segment gives two facets, and there is one segment per resolution step.
			assertEquals(2 * drawAtt.getResolution().intValue(), facets);
		} finally {
			// Removing the graph keeps it out of the models that other tests write.
			manager.remove(graph.getEqPanel());
		}
	}
}
