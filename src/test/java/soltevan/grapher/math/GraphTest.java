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

	/** Values of f on a (n+1) x (n+1) grid over [-5, 5]^2. */
	private static double[][] grid(int n, java.util.function.DoubleBinaryOperator f) {
		double[][] v = new double[n + 1][n + 1];
		for (int i = 0; i <= n; i++) {
			for (int j = 0; j <= n; j++) {
				v[i][j] = f.applyAsDouble(-5 + 10.0 * i / n, -5 + 10.0 * j / n);
			}
		}
		return v;
	}

	@Test
	void parabolaPoints() {
		float[] p = Graph.sampleGrid(11, 1, (i, j, q) -> {
			q[0] = i - 5;
			q[1] = q[0] * q[0];
			q[2] = 0;
			return i != 5;
		});
		assertEquals(33, p.length);
		for (int i = 0; i < 11; i++) {
			if (i == 5) {
				assertTrue(Float.isNaN(p[3 * i]));
			} else {
				assertEquals((i - 5) * (i - 5), p[3 * i + 1], 1e-6);
			}
		}
	}

	@Test
	void inequalityRegionArea() {
		FloatList out = new FloatList();
		MarchingSquares.fill(grid(80, (x, y) -> 9 - x * x - y * y), out);
		double area = 0, cell = 10.0 / 80;
		for (int k = 0; k < out.size; k += 6) {
			float[] a = out.a;
			area += Math.abs((a[k + 2] - a[k]) * (a[k + 5] - a[k + 1]) - (a[k + 4] - a[k]) * (a[k + 3] - a[k + 1])) / 2;
		}
		assertEquals(9 * Math.PI, area * cell * cell, 0.2);
	}

	@Test
	void sphereOutwardTriangles() {
		int n = 20;
		double[][][] v = new double[n + 1][n + 1][n + 1];
		for (int i = 0; i <= n; i++) {
			for (int j = 0; j <= n; j++) {
				for (int k = 0; k <= n; k++) {
					double x = -3 + 6.0 * i / n, y = -3 + 6.0 * j / n, z = -3 + 6.0 * k / n;
					v[i][j][k] = 4 - x * x - y * y - z * z;
				}
			}
		}
		FloatList out = new FloatList();
		MarchingTetrahedra.triangles(v, out);
		assertTrue(out.size > 900);
		float[] t = out.toArray();
		for (int k = 0; k < t.length; k += 9) {
			double[] c = new double[3], u = new double[3], w = new double[3];
			for (int a = 0; a < 3; a++) {
				c[a] = -3 + 6.0 / n * (t[k + a] + t[k + 3 + a] + t[k + 6 + a]) / 3;
				u[a] = t[k + 3 + a] - t[k + a];
				w[a] = t[k + 6 + a] - t[k + a];
			}
			assertEquals(2, Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]), 0.1);
			double dot = (u[1] * w[2] - u[2] * w[1]) * c[0] + (u[2] * w[0] - u[0] * w[2]) * c[1] + (u[0] * w[1] - u[1] * w[0]) * c[2];
			assertTrue(dot >= 0, "normal points outwards");
		}
	}

	@Test
	void polarAndSphericalPoints() {
		double[] p = new double[3];
		new Graph.Coordinates(new String[] {"θ", "r"}, Graph.POLAR).toXYZ(new double[] {Math.PI / 2, 3}, p);
		assertEquals(0, p[0], 1e-9);
		assertEquals(3, p[1], 1e-9);
		Graph.Coordinates s = new Graph.Coordinates(new String[] {"θ", "φ", "r"}, Graph.SPHERICAL);
		double[] v = new double[3];
		s.fromXYZ(1, 2, 2, v);
		assertEquals(3, v[2], 1e-9);
		s.toXYZ(v, p);
		assertEquals(1, p[0], 1e-9);
		assertEquals(2, p[1], 1e-9);
		assertEquals(2, p[2], 1e-9);
	}

	@Test
	void contourOnTriangle() {
		float[] tri = {0, 0, 0, 2, 0, 2, 0, 2, 0};
		FloatList out = new FloatList();
		MarchingSquares.levelSegments(tri, new double[] {-1, 1, -1}, out);
		assertEquals(6, out.size);
		assertEquals(1, out.a[2], 1e-6);
		assertEquals(1, out.a[5], 1e-6);
	}

	/** Draw attributes as auto detection sets them for the text as. */
	private static DrawAttributes att(String as) {
		DrawAttributes d = new DrawAttributes();
		d.detect(as);
		return d;
	}

	/** What Graph computes for the text, typed on a line detected as the text as. */
	private static Graph.Data data(String as, String text) {
		DrawAttributes d = att(as);
		return new Graph(new Sheet("t", d.is3D()), null, d).equation(text);
	}

	/** Every defined point (three floats each) makes f zero. */
	private static void onGraph(float[] p, Graph.Level f, double tolerance) {
		int n = 0;
		for (int i = 0; i + 2 < p.length; i += 3) {
			if (!Float.isNaN(p[i])) {
				assertEquals(0, f.at(p[i], p[i + 1], p[i + 2]), tolerance);
				n++;
			}
		}
		assertTrue(n > 20);
	}

	@Test
	void explicitGraphsLieOnTheirEquations() {
		onGraph(data("y=x^2", "y=x^2").grid, (x, y, z) -> y - x * x, 1e-3);
		onGraph(data("x=sin(y)", "x=sin(y)").grid, (x, y, z) -> x - Math.sin(y), 1e-5);
		onGraph(data("r=θ", "r=θ").grid, (x, y, z) -> x - Math.hypot(x, y) * Math.cos(Math.hypot(x, y)), 1e-4);
		onGraph(data("z=x^2-y^2", "z=x^2-y^2").grid, (x, y, z) -> z - x * x + y * y, 1e-3);
		onGraph(data("y=x+z", "y=x+z").grid, (x, y, z) -> y - x - z, 1e-4);
		onGraph(data("r=1+z^2/4", "r=1+z^2/4").grid, (x, y, z) -> Math.hypot(x, y) - 1 - z * z / 4, 1e-3);
		onGraph(data("r=φ", "r=2").grid, (x, y, z) -> Math.sqrt(x * x + y * y + z * z) - 2, 1e-5);
	}

	@Test
	void implicitGraphsAndRegions() {
		Graph.Data circle = data("x^2+y^2=9", "x^2+y^2=9"), sphere = data("x^2+y^2+z^2=9", "x^2+y^2+z^2=9");
		onGraph(circle.segs, (x, y, z) -> Math.hypot(x, y) - 3, 0.05);
		onGraph(sphere.tris, (x, y, z) -> Math.sqrt(x * x + y * y + z * z) - 3, 0.1);
		// the filled region (with its boundary) holds where the inequality does, up to a cell
		Graph.Data below = data("y<sin(x)", "y<sin(x)"), inside = data("z<x^2+y^2", "z<x^2+y^2");
		onGraph(below.fill, (x, y, z) -> Math.max(0, y - Math.sin(x) - 0.05), 0);
		onGraph(below.segs, (x, y, z) -> y - Math.sin(x), 0.01);
		onGraph(inside.tris, (x, y, z) -> Math.max(0, z - x * x - y * y - 0.5), 0);
	}

	@Test
	void parametricCurvesAndSurfaces() throws Exception {
		Graph.Data[] d = FxTestSupport.fx(() -> new Graph.Data[] {parametric("y=x", "cos(u)", "sin(u)"),
				parametric("z=x", "(3+cos(v))*cos(u)", "(3+cos(v))*sin(u)", "sin(v)"), parametric("z=x", "cos(u)", "sin(u)", "u/4")});
		onGraph(d[0].grid, (x, y, z) -> Math.hypot(x, y) - 1 + z, 1e-6);
		assertTrue(d[1].nv > 1);
		onGraph(d[1].grid, (x, y, z) -> Math.hypot(Math.hypot(x, y) - 3, z) - 1, 1e-5);
		assertEquals(1, d[2].nv);
		onGraph(d[2].grid, (x, y, z) -> x - Math.cos(4 * z), 1e-5);
	}

	private static Graph.Data parametric(String as, String... fields) {
		DrawAttributes d = att(as);
		d.setDataType(DrawAttributes.DataType.PARAMETRIC);
		d.setRegular();
		EquationPanel panel = new EquationPanel(fields[0]);
		for (int i = 1; i < fields.length; i++) {
			panel.getEqTextField(i + 1).setText(fields[i]);
		}
		return new Graph(new Sheet("t", d.is3D()), panel, d).parametric();
	}

	@Test
	void cancelStopsTheComputation() {
		BigMath.setCancel(true);
		try {
			assertThrows(CancellationException.class, () -> data("x^2+y^2+z^2=9", "x^2+y^2+z^2=9"));
		} finally {
			BigMath.setCancel(false);
		}
	}

	@Test
	void contourLevels() {
		DrawAttributes d = att("z=x^2-y^2");
		Graph g = new Graph(new Sheet("t", true), null, d);
		Graph.Data data = g.equation("z=x^2-y^2");
		assertEquals(-90, g.contourLevels(data).get(0), 1e-9);
		d.setClip(true); // over the part in the axis box
		assertEquals(List.of(-9.0, -7.0, -5.0, -3.0, -1.0, 1.0, 3.0, 5.0, 7.0, 9.0), g.contourLevels(data));
		d.setContoursCustom(true);
		d.setContours("1, 2.5\n-4");
		assertEquals(List.of(1.0, 2.5, -4.0), g.contourLevels(data));
	}

	@Test
	void intersectionLiesOnBothSurfaces() {
		Graph.Data a = data("z=x", "z=x"), b = data("z=-x", "z=-x");
		FloatList out = new FloatList();
		Graph.intersect(Graph.surface(a), a.level, b, out);
		onGraph(out.toArray(), (x, y, z) -> Math.abs(z - x) + Math.abs(z + x), 1e-4);
	}

	@Test
	void tablePointsWithColours() {
		DrawAttributes d = att("z=x");
		d.setDataType(DrawAttributes.DataType.TABLE_COLOR);
		ArrayList<Number[]> rows = new ArrayList<>();
		rows.add(new Number[] {1, 2, 3, 4});
		rows.add(new Number[] {5, null, 6, 7}); // incomplete: not drawn
		rows.add(new Number[] {-1, BigDecimal.ONE, 0.5, 2});
		d.setCoords(rows);
		Graph.Data t = new Graph(new Sheet("t", true), null, d).table();
		assertEquals(List.of(1f, 2f, 3f, -1f, 1f, 0.5f), toList(t.points));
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
