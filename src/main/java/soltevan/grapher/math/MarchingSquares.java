package soltevan.grapher.math;

/**
 * Zero sets on grids of values: boundary segments and filled regions of a 2D grid (marching squares),
 * and the segments where a value crosses zero on triangles. Grid results are in index coordinates
 * (i, j), two floats a point; NaN counts as outside.
 */
class MarchingSquares {

	/** Point on the edge between corners a and b where the values va, vb cross zero. */
	private static void cross(FloatList out, double ia, double ja, double va, double ib, double jb, double vb) {
		double t = Double.isNaN(va) || Double.isNaN(vb) ? 0.5 : va / (va - vb);
		out.add(ia + t * (ib - ia));
		out.add(ja + t * (jb - ja));
	}

	private static boolean in(double v) {
		return v > 0;
	}

	/** Segments (two points each) where v[i][j] crosses zero; cells with an undefined corner are skipped. */
	static void segments(double[][] v, FloatList out) {
		FloatList p = new FloatList();
		for (int i = 0; i + 1 < v.length; i++) {
			for (int j = 0; j + 1 < v[i].length; j++) {
				double[] c = {v[i][j], v[i + 1][j], v[i + 1][j + 1], v[i][j + 1]};
				int[][] ij = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
				if (Double.isNaN(c[0] + c[1] + c[2] + c[3])) {
					continue;
				}
				p.size = 0;
				for (int k = 0; k < 4; k++) {
					int l = (k + 1) % 4;
					if (in(c[k]) != in(c[l])) {
						cross(p, ij[k][0], ij[k][1], c[k], ij[l][0], ij[l][1], c[l]);
					}
				}
				if (p.size == 4) {
					add(out, p, 0, 1);
				} else if (p.size == 8) { // saddle: the centre decides which corners are cut off
					boolean centre = in((c[0] + c[1] + c[2] + c[3]) / 4) == in(c[0]);
					add(out, p, centre ? 0 : 3, centre ? 1 : 0);
					add(out, p, centre ? 2 : 1, centre ? 3 : 2);
				}
			}
		}
	}

	private static void add(FloatList out, FloatList p, int a, int b) {
		out.add(p.a[2 * a]);
		out.add(p.a[2 * a + 1]);
		out.add(p.a[2 * b]);
		out.add(p.a[2 * b + 1]);
	}

	/** Triangles (three points each) covering the part of the grid where v > 0. */
	static void fill(double[][] v, FloatList out) {
		FloatList p = new FloatList();
		for (int i = 0; i + 1 < v.length; i++) {
			for (int j = 0; j + 1 < v[i].length; j++) {
				double[] c = {v[i][j], v[i + 1][j], v[i + 1][j + 1], v[i][j + 1]};
				int[][] ij = {{i, j}, {i + 1, j}, {i + 1, j + 1}, {i, j + 1}};
				p.size = 0;
				int crossings = 0;
				for (int k = 0; k < 4; k++) {
					int l = (k + 1) % 4;
					if (in(c[k])) {
						p.add(ij[k][0]);
						p.add(ij[k][1]);
					}
					if (in(c[k]) != in(c[l])) {
						cross(p, ij[k][0], ij[k][1], c[k], ij[l][0], ij[l][1], c[l]);
						crossings++;
					}
				}
				if (crossings == 4 && !in((c[0] + c[1] + c[2] + c[3]) / 4)) {
					// saddle with an outside centre: two separate corner triangles
					int off = in(c[0]) ? 5 : 0;
					for (int k = 0; k < 6; k++) {
						out.add(p.a[2 * ((k + off) % 6)]);
						out.add(p.a[2 * ((k + off) % 6) + 1]);
					}
					continue;
				}
				for (int k = 1; k + 1 < p.size / 2; k++) { // fan
					out.add(p.a[0]);
					out.add(p.a[1]);
					out.add(p.a[2 * k]);
					out.add(p.a[2 * k + 1]);
					out.add(p.a[2 * k + 2]);
					out.add(p.a[2 * k + 3]);
				}
			}
		}
	}

	/**
	 * Segments (two 3D points each) where the values l (one a vertex) cross zero on the triangles tris
	 * (nine floats a triangle).
	 */
	static void levelSegments(float[] tris, double[] l, FloatList out) {
		for (int t = 0; t + 2 < l.length; t += 3) {
			int n = 0;
			for (int k = 0; k < 3; k++) {
				int a = t + k, b = t + (k + 1) % 3;
				double va = l[a], vb = l[b];
				if (Double.isNaN(va) || Double.isNaN(vb) || in(va) == in(vb)) {
					continue;
				}
				double s = va / (va - vb);
				for (int c = 0; c < 3; c++) {
					out.add(tris[3 * a + c] + s * (tris[3 * b + c] - tris[3 * a + c]));
				}
				n++;
			}
			if (n == 1) {
				out.size -= 3;
			}
		}
	}
}
