package soltevan.grapher.math;

/**
 * Iso-surface v = 0 of a 3D grid of values: each cube cell is split into six tetrahedra, each
 * tetrahedron gives up to two triangles. Triangles come in index coordinates (i, j, k), nine floats a
 * triangle, wound so that their normal points to where v <= 0. NaN counts as undefined: such
 * tetrahedra are skipped.
 */
class MarchingTetrahedra {

	private static final int[][] CORNER = {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
	private static final int[][] TETRA = {{0, 6, 1, 2}, {0, 6, 2, 3}, {0, 6, 3, 7}, {0, 6, 7, 4}, {0, 6, 4, 5}, {0, 6, 5, 1}};

	static void triangles(double[][][] v, FloatList out) {
		double[][] p = new double[4][3];
		double[] val = new double[4];
		long[] id = new long[4];
		for (int i = 0; i + 1 < v.length; i++) {
			for (int j = 0; j + 1 < v[i].length; j++) {
				for (int k = 0; k + 1 < v[i][j].length; k++) {
					for (int[] t : TETRA) {
						int inside = 0;
						for (int m = 0; m < 4; m++) {
							int[] c = CORNER[t[m]];
							p[m][0] = i + c[0];
							p[m][1] = j + c[1];
							p[m][2] = k + c[2];
							val[m] = v[i + c[0]][j + c[1]][k + c[2]];
							id[m] = ((long) (i + c[0]) * v[i].length + j + c[1]) * v[i][j].length + k + c[2];
							if (val[m] > 0) {
								inside++;
							}
						}
						if (Double.isNaN(val[0] + val[1] + val[2] + val[3]) || inside == 0 || inside == 4) {
							continue;
						}
						double[] d = new double[3]; // from the inside vertices to the outside ones
						int[] in = new int[4], outV = new int[4];
						int ni = 0, no = 0;
						for (int m = 0; m < 4; m++) {
							double s = val[m] > 0 ? -1.0 / inside : 1.0 / (4 - inside);
							for (int c = 0; c < 3; c++) {
								d[c] += s * p[m][c];
							}
							if (val[m] > 0) {
								in[ni++] = m;
							} else {
								outV[no++] = m;
							}
						}
						double[][] q;
						if (ni == 1 || no == 1) {
							int l = ni == 1 ? in[0] : outV[0];
							int[] o = ni == 1 ? outV : in;
							q = new double[][] {edge(p, val, id, l, o[0]), edge(p, val, id, l, o[1]), edge(p, val, id, l, o[2])};
							emit(out, q[0], q[1], q[2], d);
						} else {
							q = new double[][] {edge(p, val, id, in[0], outV[0]), edge(p, val, id, in[0], outV[1]),
									edge(p, val, id, in[1], outV[1]), edge(p, val, id, in[1], outV[0])};
							emit(out, q[0], q[1], q[2], d);
							emit(out, q[0], q[2], q[3], d);
						}
					}
				}
			}
		}
	}

	/** The zero point on an edge, computed from its lower grid index so shared edges give equal points. */
	private static double[] edge(double[][] p, double[] val, long[] id, int a, int b) {
		if (id[a] > id[b]) {
			int s = a;
			a = b;
			b = s;
		}
		double t = val[a] / (val[a] - val[b]);
		return new double[] {p[a][0] + t * (p[b][0] - p[a][0]), p[a][1] + t * (p[b][1] - p[a][1]), p[a][2] + t * (p[b][2] - p[a][2])};
	}

	private static void emit(FloatList out, double[] a, double[] b, double[] c, double[] d) {
		double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
		double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
		double dot = (uy * vz - uz * vy) * d[0] + (uz * vx - ux * vz) * d[1] + (ux * vy - uy * vx) * d[2];
		if (dot < 0) {
			double[] s = b;
			b = c;
			c = s;
		}
		out.add(a[0], a[1], a[2]);
		out.add(b[0], b[1], b[2]);
		out.add(c[0], c[1], c[2]);
	}
}
