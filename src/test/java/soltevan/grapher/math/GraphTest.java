/*
 * Checks what Graph computes from an equation, a parametric form or a table, using draw attributes
 * that DrawAttributes.detect sets for a sample line. Most checks go through onGraph. It walks a
 * flat x, y, z float array, skips points whose x is NaN, and asserts that a level function is near
 * zero at each point it keeps. The cancel test sets the shared BigMath cancel flag and must clear
 * it again, because any later computation would otherwise be cancelled.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;

class GraphTest {

	/** Draw attributes as auto detection sets them for the text as. */
	private static DrawAttributes att(String as) {
		DrawAttributes d = new DrawAttributes();
		d.detect(as);
		return d;
	}

	/** What Graph computes for the text, typed on a line detected as the text as. */
	private static Graph.Data data(String as, String text) {
		DrawAttributes d = att(as);
		// No equation panel is passed, since equation(text) takes the text itself. The sheet is 3D
		// exactly when detection marks the line as 3D.
		return new Graph(new Sheet(d.is3D()), null, d).equation(text);
	}

	/** Every defined point (three floats each) makes f zero. */
	private static void onGraph(float[] p, Graph.Level f, double tolerance) {
		int n = 0;
		// The bound i + 2 < p.length stops at the last whole triple, so a trailing partial point
		// is ignored.
		for (int i = 0; i + 2 < p.length; i += 3) {
			if (!Float.isNaN(p[i])) {
				assertEquals(0, f.at(p[i], p[i + 1], p[i + 2]), tolerance);
				n++;
			}
		}
		// An array of only NaN points would otherwise pass with no check made, so at least 21
		// defined points are required.
		assertTrue(n > 20);
	}

	@Test
	void explicitGraphsLieOnTheirEquations() {
		onGraph(data("y=x^2", "y=x^2").grid, (x, y, z) -> y - x * x, 1e-3);
		onGraph(data("x=sin(y)", "x=sin(y)").grid, (x, y, z) -> x - Math.sin(y), 1e-5);
		// In polar r=θ, r is hypot(x, y) and θ equals r, so x must equal r·cos(r).
		onGraph(data("r=θ", "r=θ").grid, (x, y, z) -> x - Math.hypot(x, y) * Math.cos(Math.hypot(x, y)), 1e-4);
		onGraph(data("z=x^2-y^2", "z=x^2-y^2").grid, (x, y, z) -> z - x * x + y * y, 1e-3);
		onGraph(data("y=x+z", "y=x+z").grid, (x, y, z) -> y - x - z, 1e-4);
		onGraph(data("r=1+z^2/4", "r=1+z^2/4").grid, (x, y, z) -> Math.hypot(x, y) - 1 - z * z / 4, 1e-3);
		// The line is detected as the spherical form r=φ but graphed as r=2, a sphere of radius 2
		// about the origin.
		onGraph(data("r=φ", "r=2").grid, (x, y, z) -> Math.sqrt(x * x + y * y + z * z) - 2, 1e-5);
	}

	@Test
	void implicitGraphsAndRegions() {
		Graph.Data circle = data("x^2+y^2=9", "x^2+y^2=9"), sphere = data("x^2+y^2+z^2=9", "x^2+y^2+z^2=9");
		onGraph(circle.segs, (x, y, z) -> Math.hypot(x, y) - 3, 0.05);
		onGraph(sphere.tris, (x, y, z) -> Math.sqrt(x * x + y * y + z * z) - 3, 0.1);
		// the filled region (with its boundary) holds where the inequality does, up to a cell
		Graph.Data below = data("y<sin(x)", "y<sin(x)"), inside = data("z<x^2+y^2", "z<x^2+y^2");
		// Fill points may stand up to 0.05 above the curve. The max with zero lets every point
		// below pass, and the zero tolerance fails any point further above.
		onGraph(below.fill, (x, y, z) -> Math.max(0, y - Math.sin(x) - 0.05), 0);
		onGraph(below.segs, (x, y, z) -> y - Math.sin(x), 0.01);
		// The same one-cell slack for the 3D region is 0.5 above the surface z = x^2 + y^2.
		onGraph(inside.tris, (x, y, z) -> Math.max(0, z - x * x - y * y - 0.5), 0);
	}

	@Test
	void parametricCurvesAndSurfaces() throws Exception {
		// The parametric helper builds an EquationPanel, so all three data sets are made inside
		// the callable that FxTestSupport.fx runs.
		Graph.Data[] d = FxTestSupport.fx(() -> new Graph.Data[] {parametric("y=x", "cos(u)", "sin(u)"),
				parametric("z=x", "(3+cos(v))*cos(u)", "(3+cos(v))*sin(u)", "sin(v)"), parametric("z=x", "cos(u)", "sin(u)", "u/4")});
		onGraph(d[0].grid, (x, y, z) -> Math.hypot(x, y) - 1 + z, 1e-6);
		// The torus has the two parameters u and v, so more than one variable is counted. The
		// helix below has only u.
		assertTrue(d[1].nv > 1);
		onGraph(d[1].grid, (x, y, z) -> Math.hypot(Math.hypot(x, y) - 3, z) - 1, 1e-5);
		assertEquals(1, d[2].nv);
		// Since z = u/4, u = 4z and so x = cos(4z).
		onGraph(d[2].grid, (x, y, z) -> x - Math.cos(4 * z), 1e-5);
	}

	private static Graph.Data parametric(String as, String... fields) {
		DrawAttributes d = att(as);
		d.setDataType(DrawAttributes.DataType.PARAMETRIC);
		d.setRegular();
		EquationPanel panel = new EquationPanel(fields[0]);
		// Field 0 goes to the panel's constructor and field i to text field i + 1, so the extra
		// coordinate expressions fill the fields after the first.
		for (int i = 1; i < fields.length; i++) {
			panel.getEqTextField(i + 1).setText(fields[i]);
		}
		return new Graph(new Sheet(d.is3D()), panel, d).parametric();
	}

	@Test
	void cancelStopsTheComputation() {
		BigMath.setCancel(true);
		try {
			// With the flag set, computing the sphere throws CancellationException instead of
			// returning data.
			assertThrows(CancellationException.class, () -> data("x^2+y^2+z^2=9", "x^2+y^2+z^2=9"));
		} finally {
			// Clearing the flag in finally keeps later tests from being cancelled as well.
			BigMath.setCancel(false);
		}
	}

	@Test
	void contourLevels() {
		DrawAttributes d = att("z=x^2-y^2");
		Graph g = new Graph(new Sheet(true), null, d);
		Graph.Data data = g.equation("z=x^2-y^2");
		// Unclipped, the levels span the whole surface, whose values over the -10..10 square reach
		// ±100, and the first level is -90.
		assertEquals(-90, g.contourLevels(data).get(0), 1e-9);
		d.setClip(true); // over the part in the axis box
		// Clipped to the axis box, whose z range is -10..10, ten levels run from -9 to 9 in steps
		// of 2.
		assertEquals(List.of(-9.0, -7.0, -5.0, -3.0, -1.0, 1.0, 3.0, 5.0, 7.0, 9.0), g.contourLevels(data));
		d.setContoursCustom(true);
		// Custom levels are split at commas and line breaks and kept in their written order.
		d.setContours("1, 2.5\n-4");
		assertEquals(List.of(1.0, 2.5, -4.0), g.contourLevels(data));
	}

	@Test
	void intersectionLiesOnBothSurfaces() {
		Graph.Data a = data("z=x", "z=x"), b = data("z=-x", "z=-x");
		FloatList out = new FloatList();
		Graph.intersect(Graph.surface(a), a.level, b, out);
		// The planes z=x and z=-x meet only where x = z = 0, and the sum of absolute residuals is
		// zero only there.
		onGraph(out.toArray(), (x, y, z) -> Math.abs(z - x) + Math.abs(z + x), 1e-4);
	}

	@Test
	void tablePointsWithColours() {
		DrawAttributes d = att("z=x");
		d.setDataType(DrawAttributes.DataType.TABLE_COLOR);
		ArrayList<Number[]> rows = new ArrayList<>();
		// Each row holds x, y, z and a colour value.
		rows.add(new Number[] {1, 2, 3, 4});
		rows.add(new Number[] {5, null, 6, 7}); // incomplete: not drawn
		rows.add(new Number[] {-1, BigDecimal.ONE, 0.5, 2});
		d.setCoords(rows);
		Graph.Data t = new Graph(new Sheet(true), null, d).table();
		// Only complete rows are kept, three floats each. BigDecimal.ONE becomes 1f just as the
		// Integer values do.
		assertEquals(List.of(1f, 2f, 3f, -1f, 1f, 0.5f), toList(t.points));
		// colorValues follows the kept rows, so index 1 holds the third row's colour, 2.
		assertEquals(4, t.colorValues[0]);
		assertEquals(2, t.colorValues[1]);
	}

	private static List<Float> toList(float[] a) {
		List<Float> l = new ArrayList<>();
		for (float f : a) {
			l.add(f);
		}
		return l;
	}
}
