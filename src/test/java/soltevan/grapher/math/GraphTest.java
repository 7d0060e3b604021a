package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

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
	void circleAtRadiusThree() {
		FloatList out = new FloatList();
		MarchingSquares.segments(grid(50, (x, y) -> x * x + y * y - 9), out);
		assertTrue(out.size > 100);
		for (int k = 0; k < out.size; k += 2) {
			double x = -5 + 10.0 * out.a[k] / 50, y = -5 + 10.0 * out.a[k + 1] / 50;
			assertEquals(3, Math.hypot(x, y), 0.03);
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
}
