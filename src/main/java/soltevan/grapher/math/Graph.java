package soltevan.grapher.math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

import javafx.application.Platform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Behavior;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PointArray;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.WakeupCriterion;
import org.jogamp.java3d.WakeupOnElapsedFrames;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import soltevan.calculator.gui.EquationPanel;
import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.Function;
import soltevan.calculator.math.MathExpression;
import soltevan.grapher.MainPanel;
import soltevan.grapher.gui.ContourDialog;

/**
 * The graph of one equation panel. compute() (render thread) samples the equation as its
 * DrawAttributes say and keeps the result; build() turns that into Java 3D geometry in one detachable
 * BranchGroup of the sheet's graph group, in math coordinates.
 */
public class Graph extends Function {

	/** Bumped on every recompute of all graphs. */
	public static int counter;

	private static final int POINTS = 0, LINES = 1, SURFACE = 2, LINE_COLOR = 3, FILL = 4, MARK = 5;
	static final int CARTESIAN = 0, POLAR = 1, CYLINDRICAL = 2, SPHERICAL = 3;
	private static final Color3f MARK_COLOR = new Color3f(1f, 0.1f, 0.1f);
	private static final Color3f[] PALETTE = {new Color3f(0, 0, 0), new Color3f(1, 0, 0), new Color3f(0, 0.7f, 0),
			new Color3f(0, 0, 1), new Color3f(1, 0.6f, 0), new Color3f(0.6f, 0, 0.8f), new Color3f(0, 0.7f, 0.7f),
			new Color3f(0.6f, 0.6f, 0.6f)};

	private Sheet sheet;
	private final DrawAttributes drawAtt;
	private BranchGroup branch;
	private volatile Data data;
	private volatile String error;
	private volatile Number[] selectedPoint;
	private volatile List<Object[]> appearances = new ArrayList<>();
	private List<Object[]> building;
	private String appearanceKey;

	/** What compute() found, in math coordinates; never changed afterwards. */
	static final class Data {
		boolean is2D, table;
		float[] grid; // sampled curve (nv == 1) or surface (nu x nv), NaN where undefined
		int nu, nv;
		float[] tris, fill, segs, points; // implicit surfaces, filled regions, boundary segments, table points
		double[] colorValues; // table colour column
		double[] bounds;
		Level level; // zero on the graph, for intersections
		float[] surface; // triangles of grid or tris, made on demand
	}

	/** A signed function of a point whose zero set is the graph. */
	interface Level {
		double at(double x, double y, double z);
	}

	/** Gives the point (i, j) of a grid; false where undefined. */
	interface PointFunction {
		boolean at(int i, int j, double[] p);
	}

	public Graph(Sheet sheet, EquationPanel eqPanel, DrawAttributes drawAtt) {
		super(eqPanel);
		this.sheet = sheet;
		this.drawAtt = drawAtt;
	}

	public DrawAttributes getDrawAttributes() {
		return drawAtt;
	}

	public boolean isEnabled() {
		return drawAtt.isEnabled();
	}

	public boolean usesAxisRange() {
		return drawAtt.isUseAxis();
	}

	@Override
	public String getResultStr() {
		return error != null ? error : drawAtt.isGraph() ? "" : super.getResultStr();
	}

	/** {xmin, xmax, ymin, ymax, zmin, zmax} of the shown points, or null. */
	public double[] getBounds() {
		Data d = data;
		return branch != null && d != null ? d.bounds : null;
	}

	/** The table rows (x, y (z), and the colour index of a Table+Color). */
	public ArrayList<Number[]> getCoordinates() {
		ArrayList<Number[]> coords = drawAtt.getCoords();
		return coords != null ? coords : new ArrayList<>();
	}

	public ArrayList<String> getLabels() {
		ArrayList<String> labels = drawAtt.getLabels();
		return labels != null ? labels : new ArrayList<>();
	}

	/** Marks one table point on the canvas at the next build; null clears the mark. */
	public void setSelectedPoint(Number[] point) {
		selectedPoint = point == null ? null : point.clone();
	}

	/** True for a 3D parametric graph whose fields use both u and v. */
	public boolean isParamatricDrawableAsSurface() {
		if (!drawAtt.is3D() || !drawAtt.isParametric()) {
			return false;
		}
		for (int i = 1; i <= 3; i++) {
			try {
				MathExpression.compile(side(text(i)), "u");
			} catch (RuntimeException e) {
				return true;
			}
		}
		return false;
	}

	public synchronized void setSheet(Sheet sheet) {
		if (sheet != this.sheet) {
			replace(null);
			data = null;
			this.sheet = sheet;
		}
	}

	/** Removes the geometry from the sheet and forgets it. */
	public void detach() {
		synchronized (this) {
			replace(null);
			data = null;
		}
		updateIntersections();
	}

	/** Rebuilds the other shown graphs of the sheet that draw their intersections with this one. */
	private void updateIntersections() {
		for (Function f : GraphManager.getInstance().getAll()) {
			Graph g = f instanceof Graph && f != this ? (Graph) f : null;
			if (g != null && g.sheet == sheet && g.branch != null && g.drawAtt.getDrawStyle() == 6) {
				g.build();
			}
		}
	}

	/**
	 * Shows or hides the graph and rebuilds its geometry from the kept points for the current draw
	 * style, colours and clipping. Returns true when the points must be computed first.
	 */
	public boolean updateVisibility() {
		synchronized (this) {
			if (drawAtt.isGraph() && isEnabled() && data == null) { // never computed, or dropped while hidden
				MainPanel.getInstance().draw(MainPanel.EVENT_RECOMPUTE);
				return true;
			}
			build();
		}
		updateIntersections();
		return false;
	}

	/** Recomputes the points from the equation and rebuilds the geometry (render thread). */
	public void compute() {
		String text = text(1);
		if (drawAtt.isAuto() && drawAtt.detect(text)) {
			GraphManager manager = GraphManager.getInstance();
			setSheet(drawAtt.is3D() ? manager.getSheet3D() : drawAtt.is2D() ? manager.getSheet2D() : sheet);
			EquationPanel eqPanel = getEqPanel();
			Platform.runLater(() -> {
				MainPanel.getInstance().updateEqPanel(eqPanel);
				if (drawAtt.isGraph()) { // a variable or function leaves the shown sheet as it is
					MainPanel.getInstance().syncSheet(eqPanel);
				}
			});
		}
		if (!drawAtt.isGraph() || !isEnabled() || sheet == null) {
			error = null;
			detach();
			return;
		}
		Data d;
		try {
			d = drawAtt.isTable() ? table() : drawAtt.isParametric() ? parametric() : equation(text);
			setError(null);
		} catch (CancellationException e) {
			return;
		} catch (RuntimeException e) {
			setError(e.getMessage() != null ? e.getMessage() : e.toString());
			d = null;
		}
		synchronized (this) {
			data = d;
			build();
		}
		updateIntersections();
	}

	private void setError(String message) {
		String old = error;
		error = message;
		if (message == null ? old != null : !message.equals(old)) {
			EquationPanel eqPanel = getEqPanel();
			Platform.runLater(() -> { // the error shows in the panel's result field and the result area
				eqPanel.getEqResultTextField().setText(message == null ? "" : message);
				eqPanel.setResultVisible(message != null);
			});
			MainPanel.getInstance().updateMainResult();
		}
	}

	private String text(int i) {
		String s = getEqPanel().getEqTextField(i).getText();
		return s == null ? "" : s;
	}

	/** The expression of a parametric field; "x = ..." gives its right side. */
	private static String side(String text) {
		String[] r = MathExpression.splitRelation(text);
		return r[1] != null && r[1].equals("=") && r[0].trim().matches("[xyz]") ? r[2] : text;
	}

	private static void checkCancel() {
		if (BigMath.isCancel()) {
			throw new CancellationException();
		}
	}

	// SAMPLING

	private int resolution() {
		return Math.max(2, drawAtt.getResolution().intValue());
	}

	private double[] axisRange(int axis) {
		AxisAttributes a = sheet.getAxis().getAxisAttributes();
		return new double[] {a.getFrom(axis).doubleValue(), a.getTo(axis).doubleValue()};
	}

	/**
	 * Range of a variable: the axis range for x, y, z (and up to the farthest axis end for r) when the
	 * axis is used, else the graph's own range of that variable.
	 */
	private double[] range(String name) {
		int axis = name.length() == 1 ? "xyz".indexOf(name) : -1;
		boolean useAxis = drawAtt.isUseAxis();
		String[] vars = drawAtt.getGraphVariables();
		for (int i = 0; i < vars.length && !(useAxis && (axis >= 0 || name.equals("r"))); i++) {
			if (vars[i].equals(name)) {
				return new double[] {drawAtt.getFrom(i).doubleValue(), drawAtt.getTo(i).doubleValue()};
			}
		}
		if (axis >= 0) {
			return axisRange(Math.min(axis, sheet.is3D() ? 2 : 1));
		}
		if (name.equals("r")) {
			double max = 0;
			for (int a = 0; a < (sheet.is3D() ? 3 : 2); a++) {
				for (double v : axisRange(a)) {
					max = Math.max(max, Math.abs(v));
				}
			}
			return new double[] {0, max};
		}
		return new double[] {0, name.equals("φ") ? Math.PI : 2 * Math.PI};
	}

	Data equation(String text) {
		if (text.trim().isEmpty() || MathExpression.isComment(text)) {
			return null;
		}
		String[] vars = drawAtt.getParamVariables(); // all coordinate variables
		Coordinates c = new Coordinates(vars, !drawAtt.isPolar() ? CARTESIAN : drawAtt.is2D() ? POLAR : drawAtt.isCylindrical() ? CYLINDRICAL : SPHERICAL);
		String[] rel = MathExpression.splitRelation(text);
		String left = rel[0], op = rel[1], right = rel[2];
		int lone;
		if (op == null) {
			right = left;
			lone = Math.max(0, Math.min(drawAtt.getEquationEqual(), vars.length - 1));
		} else if (op.equals("=")) {
			lone = lone(vars, left, right);
			if (lone < 0 && (lone = lone(vars, right, left)) >= 0) {
				right = left;
			}
		} else {
			lone = -1;
		}
		Data d = new Data();
		d.is2D = drawAtt.is2D();
		if (lone >= 0) {
			explicit(d, c, lone, MathExpression.compile(right, vars));
		} else {
			MathExpression.Compiled l = MathExpression.compile(left, vars), r = MathExpression.compile(right, vars);
			boolean less = op.startsWith("<");
			Level g = (x, y, z) -> {
				double[] v = new double[vars.length];
				c.fromXYZ(x, y, z, v);
				return op.equals("=") || !less ? l.eval(v) - r.eval(v) : r.eval(v) - l.eval(v);
			};
			implicit(d, c, g, !op.equals("="));
			if (op.equals("=")) {
				d.level = g;
			}
		}
		d.bounds = bounds(d.grid, d.tris, d.fill, d.segs);
		return d;
	}

	/** Index of the variable named by the text a when b is a function of the other variables, else -1. */
	private static int lone(String[] vars, String a, String b) {
		String name = a.trim();
		for (int i = 0; i < vars.length; i++) {
			if (vars[i].equals(name)) {
				String[] others = new String[vars.length - 1];
				for (int k = 0, m = 0; k < vars.length; k++) {
					if (k != i) {
						others[m++] = vars[k];
					}
				}
				try {
					MathExpression.compile(b, others);
					return i;
				} catch (IllegalArgumentException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/** lone = f(other variables), sampled over the ranges of the others. */
	private void explicit(Data d, Coordinates c, int lone, MathExpression.Compiled f) {
		String[] vars = c.vars;
		int a = lone == 0 ? 1 : 0, b = vars.length > 2 ? (lone == 2 ? 1 : 2) : -1;
		int n = resolution();
		double[] ra = range(vars[a]), rb = b >= 0 ? range(vars[b]) : null;
		double[] v = new double[vars.length];
		d.nu = n + 1;
		d.nv = b >= 0 ? n + 1 : 1;
		d.grid = sampleGrid(d.nu, d.nv, (i, j, p) -> {
			v[a] = ra[0] + i * (ra[1] - ra[0]) / n;
			if (b >= 0) {
				v[b] = rb[0] + j * (rb[1] - rb[0]) / n;
			}
			v[lone] = f.eval(v);
			c.toXYZ(v, p);
			return true;
		});
		d.level = (x, y, z) -> {
			double[] w = new double[vars.length];
			c.fromXYZ(x, y, z, w);
			return w[lone] - f.eval(w);
		};
	}

	/** The zero set of g (or, for an inequality, the region g > 0 and its boundary) in the axis box. */
	private void implicit(Data d, Coordinates c, Level g, boolean region) {
		int dim = d.is2D ? 2 : 3;
		double[][] box = new double[dim][];
		for (int a = 0; a < dim; a++) {
			box[a] = c.kind == CARTESIAN ? range("xyz".substring(a, a + 1)) : axisRange(a);
		}
		int n = d.is2D ? resolution() : Math.min(resolution(), 100);
		double[] step = new double[dim];
		for (int a = 0; a < dim; a++) {
			step[a] = (box[a][1] - box[a][0]) / n;
		}
		FloatList out = new FloatList();
		if (d.is2D) {
			double[][] v = new double[n + 1][n + 1];
			for (int i = 0; i <= n; i++) {
				checkCancel();
				for (int j = 0; j <= n; j++) {
					v[i][j] = g.at(box[0][0] + i * step[0], box[1][0] + j * step[1], 0);
				}
			}
			MarchingSquares.segments(v, out);
			d.segs = map(out, 2, new int[] {0, 1, -1}, box, step, 0);
			if (region) {
				out.size = 0;
				MarchingSquares.fill(v, out);
				d.fill = map(out, 2, new int[] {0, 1, -1}, box, step, -0.001);
			}
			return;
		}
		double[][][] v = new double[n + 1][n + 1][n + 1];
		for (int i = 0; i <= n; i++) {
			checkCancel();
			for (int j = 0; j <= n; j++) {
				for (int k = 0; k <= n; k++) {
					v[i][j][k] = g.at(box[0][0] + i * step[0], box[1][0] + j * step[1], box[2][0] + k * step[2]);
				}
			}
		}
		MarchingTetrahedra.triangles(v, out);
		if (region) { // close the region with the parts of the box faces where it holds
			for (int axis = 0; axis < 3; axis++) {
				int a = (axis + 1) % 3, b = (axis + 2) % 3;
				for (int side = 0; side <= n; side += n) {
					double[][] face = new double[n + 1][n + 1];
					for (int i = 0; i <= n; i++) {
						for (int j = 0; j <= n; j++) {
							int[] ijk = new int[3];
							ijk[axis] = side;
							ijk[a] = i;
							ijk[b] = j;
							face[i][j] = v[ijk[0]][ijk[1]][ijk[2]];
						}
					}
					FloatList f = new FloatList();
					MarchingSquares.fill(face, f);
					for (int p = 0; p < f.size; p += 2) {
						double[] q = new double[3];
						q[axis] = side;
						q[a] = f.a[p];
						q[b] = f.a[p + 1];
						out.add(q[0], q[1], q[2]);
					}
				}
			}
		}
		d.tris = map(out, 3, new int[] {0, 1, 2}, box, step, 0);
	}

	/** Grid index coordinates (dim floats a point) to math coordinates; axis -1 takes the value z. */
	private static float[] map(FloatList in, int dim, int[] axes, double[][] box, double[] step, double z) {
		float[] r = new float[in.size / dim * 3];
		for (int p = 0, q = 0; p < in.size; p += dim) {
			for (int a : axes) {
				r[q++] = (float) (a < 0 ? z : box[a][0] + in.a[p + a] * step[a]);
			}
		}
		return r;
	}

	Data parametric() {
		boolean is3D = drawAtt.is3D();
		String[] uv = is3D ? new String[] {"u", "v"} : new String[] {"u"};
		MathExpression.Compiled[] f = new MathExpression.Compiled[is3D ? 3 : 2];
		boolean surface = false;
		for (int k = 0; k < f.length; k++) {
			String s = side(text(k + 1));
			if (s.trim().isEmpty()) {
				return null;
			}
			f[k] = MathExpression.compile(s, uv);
			if (is3D) {
				try {
					MathExpression.compile(s, "u");
				} catch (IllegalArgumentException e) {
					surface = true;
				}
			}
		}
		int n = resolution();
		double[] ru = {drawAtt.getFrom(0).doubleValue(), drawAtt.getTo(0).doubleValue()};
		double[] rv = is3D ? new double[] {drawAtt.getFrom(1).doubleValue(), drawAtt.getTo(1).doubleValue()} : null;
		double[] v = new double[uv.length];
		Data d = new Data();
		d.is2D = !is3D;
		d.nu = n + 1;
		d.nv = surface ? n + 1 : 1;
		d.grid = sampleGrid(d.nu, d.nv, (i, j, p) -> {
			v[0] = ru[0] + i * (ru[1] - ru[0]) / n;
			if (is3D) {
				v[1] = rv[0] + j * (rv[1] - rv[0]) / n;
			}
			for (int k = 0; k < 3; k++) {
				p[k] = k < f.length ? f[k].eval(v) : 0;
			}
			return true;
		});
		d.bounds = bounds(d.grid);
		return d;
	}

	Data table() {
		ArrayList<Number[]> rows = getCoordinates();
		boolean is3D = drawAtt.is3D();
		int colorColumn = drawAtt.isTableColorIndex() ? (is3D ? 3 : 2) : -1;
		FloatList p = new FloatList();
		double[] colors = new double[rows.size()];
		int count = 0;
		for (Number[] row : rows) {
			double x = value(row, 0), y = value(row, 1), z = is3D ? value(row, 2) : 0;
			if (Double.isFinite(x + y + z)) {
				p.add(x, y, z);
				colors[count++] = colorColumn >= 0 ? value(row, colorColumn) : 0;
			}
		}
		Data d = new Data();
		d.is2D = !is3D;
		d.table = true;
		d.points = p.toArray();
		d.colorValues = colorColumn >= 0 ? java.util.Arrays.copyOf(colors, count) : null;
		d.bounds = bounds(d.points);
		return d;
	}

	private static double value(Number[] row, int i) {
		return row != null && i < row.length && row[i] != null ? row[i].doubleValue() : Double.NaN;
	}

	/** Points of an nu x nv grid (three floats each), NaN where f gives false or a non-finite point. */
	static float[] sampleGrid(int nu, int nv, PointFunction f) {
		float[] r = new float[nu * nv * 3];
		double[] p = new double[3];
		for (int i = 0; i < nu; i++) {
			checkCancel();
			for (int j = 0; j < nv; j++) {
				boolean ok = f.at(i, j, p) && Double.isFinite(p[0] + p[1] + p[2]);
				for (int k = 0; k < 3; k++) {
					r[(i * nv + j) * 3 + k] = ok ? (float) p[k] : Float.NaN;
				}
			}
		}
		return r;
	}

	private static double[] bounds(float[]... arrays) {
		double[] b = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		boolean any = false;
		for (float[] a : arrays) {
			for (int i = 0; a != null && i + 2 < a.length; i += 3) {
				if (Float.isFinite(a[i] + a[i + 1] + a[i + 2])) {
					any = true;
					for (int k = 0; k < 3; k++) {
						b[2 * k] = Math.min(b[2 * k], a[i + k]);
						b[2 * k + 1] = Math.max(b[2 * k + 1], a[i + k]);
					}
				}
			}
		}
		return any ? b : null;
	}

	/** Converts between the graph variables (found by name: x y z r, the other names are θ then φ) and points. */
	static final class Coordinates {
		final String[] vars;
		final int kind;
		final int ix, iy, iz, ir, it, ip;

		Coordinates(String[] vars, int kind) {
			this.vars = vars;
			this.kind = kind;
			ix = indexOf("x");
			iy = indexOf("y");
			iz = indexOf("z");
			ir = indexOf("r");
			int[] angles = {-1, -1};
			for (int i = 0, a = 0; i < vars.length; i++) {
				if (i != ix && i != iy && i != iz && i != ir && a < 2) {
					angles[a++] = i;
				}
			}
			it = angles[0];
			ip = angles[1];
		}

		int indexOf(String name) {
			for (int i = 0; i < vars.length; i++) {
				if (vars[i].equals(name)) {
					return i;
				}
			}
			return -1;
		}

		void toXYZ(double[] v, double[] p) {
			if (kind == CARTESIAN) {
				p[0] = ix >= 0 ? v[ix] : 0;
				p[1] = iy >= 0 ? v[iy] : 0;
				p[2] = iz >= 0 ? v[iz] : 0;
			} else {
				double r = v[ir], t = v[it], s = kind == SPHERICAL ? Math.sin(v[ip]) : 1;
				p[0] = r * s * Math.cos(t);
				p[1] = r * s * Math.sin(t);
				p[2] = kind == SPHERICAL ? r * Math.cos(v[ip]) : kind == CYLINDRICAL ? v[iz] : 0;
			}
		}

		void fromXYZ(double x, double y, double z, double[] v) {
			if (kind == CARTESIAN) {
				set(v, ix, x);
				set(v, iy, y);
				set(v, iz, z);
				return;
			}
			double t = Math.atan2(y, x);
			set(v, it, t < 0 ? t + 2 * Math.PI : t);
			if (kind == SPHERICAL) {
				double r = Math.sqrt(x * x + y * y + z * z);
				set(v, ir, r);
				set(v, ip, r == 0 ? 0 : Math.acos(z / r));
			} else {
				set(v, ir, Math.hypot(x, y));
				set(v, iz, z);
			}
		}

		private static void set(double[] v, int i, double value) {
			if (i >= 0) {
				v[i] = value;
			}
		}
	}

	// GEOMETRY

	/** Builds the geometry of the kept data for the current draw attributes and shows it. */
	private synchronized void build() {
		Data d = data;
		if (d == null || sheet == null || !drawAtt.isGraph() || !isEnabled()) {
			replace(null);
			return;
		}
		building = new ArrayList<>();
		BranchGroup bg = new BranchGroup();
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		int style = drawAtt.getDrawStyle();
		if (d.table) {
			float[] p = d.points;
			if (style == POINTS) {
				add(bg, p, d.colorValues, 1, POINTS);
			} else if (style == 7) { // vectors
				add(bg, arrows(p), null, 2, LINES);
			} else if (style == LINES || d.is2D) {
				float[][] s = strip(p, d.colorValues);
				add(bg, s[0], toDouble(s[1]), 2, LINES);
			} else { // planes: triangles through consecutive points
				FloatList t = new FloatList();
				for (int i = 0; i + 8 < p.length; i += 3) {
					for (int k = 0; k < 9; k++) {
						t.add(p[i + k]);
					}
				}
				addSurface(bg, t.toArray(), style, d);
			}
		} else if (d.grid != null && d.nv == 1) {
			if (style == POINTS) {
				add(bg, finite(d.grid), null, 1, POINTS);
			} else {
				add(bg, gridLines(d.grid, d.nu, 1, true), null, 2, LINES);
			}
		} else if (d.grid != null || d.tris != null) {
			float[] tris = surface(d);
			if (style == POINTS) {
				add(bg, d.grid != null ? finite(d.grid) : tris, null, 1, POINTS);
			} else if (style == LINES) {
				add(bg, d.grid != null ? gridLines(d.grid, d.nu, d.nv, true) : edges(tris), null, 2, LINES);
			} else {
				addSurface(bg, tris, style, d);
			}
		}
		if (d.fill != null) {
			add(bg, d.fill, null, 3, FILL);
		}
		if (d.segs != null) {
			add(bg, d.segs, null, style == POINTS ? 1 : 2, style == POINTS ? POINTS : LINES);
		}
		if (d.table && drawAtt.isTableLabel()) {
			addLabels(bg, d.points);
		}
		Number[] mark = selectedPoint;
		if (mark != null && d.table) {
			double z = d.is2D ? 0.001 : value(mark, 2);
			add(bg, new float[] {(float) value(mark, 0), (float) value(mark, 1), (float) z}, null, 1, MARK);
		}
		appearances = building;
		appearanceKey = null;
		syncAppearance();
		Behavior sync = new Behavior() {
			private final WakeupOnElapsedFrames wakeup = new WakeupOnElapsedFrames(0, true);

			@Override
			public void initialize() {
				wakeupOn(wakeup);
			}

			@Override
			public void processStimulus(Iterator<WakeupCriterion> criteria) {
				syncAppearance();
				wakeupOn(wakeup);
			}
		};
		sync.setSchedulingBounds(new BoundingSphere(new Point3d(), 1e30));
		bg.addChild(sync);
		replace(bg);
	}

	/** The labels of a Table+Label at their points, facing the viewer, sized against the axis box. */
	private void addLabels(BranchGroup bg, float[] p) {
		List<String> labels = getLabels();
		Axis axis = sheet.getAxis();
		double[] scale = new double[3];
		for (int a = 0; a < 3; a++) { // undo the axis box mapping of the sheet
			double h = axis.getHalfSize(a), w = a < 2 || sheet.is3D() ? axisRange(a)[1] - axisRange(a)[0] : 0;
			scale[a] = 0.8 * axis.getHalfSize(0) * (h > 0 && w > 0 ? w / (2 * h) : 1);
		}
		for (int i = 0, k = 0; k < labels.size() && i + 2 < p.length; i += 3, k++) {
			String label = labels.get(k);
			if (label == null || label.trim().isEmpty() || drawAtt.isClip() && clip(java.util.Arrays.copyOfRange(p, i, i + 3), null, 1)[0].length == 0) {
				continue;
			}
			Text2D text = new Text2D(label, drawAtt.getColorLine(), "SansSerif", 24, java.awt.Font.PLAIN);
			Transform3D t = new Transform3D();
			t.setScale(new Vector3d(scale));
			t.setTranslation(new Vector3f(p[i], p[i + 1], p[i + 2]));
			TransformGroup tg = new TransformGroup(t);
			tg.addChild(new OrientedShape3D(text.getGeometry(), text.getAppearance(), OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f()));
			bg.addChild(tg);
		}
	}

	/** Surface styles: the surface, plus wire lines, contour lines or intersection lines in the line colour. */
	private void addSurface(BranchGroup bg, float[] tris, int style, Data d) {
		boolean lines = style == 3 || style == 4 || style == 6;
		add(bg, tris, null, 3, -SURFACE); // behind its own lines and the lines of other graphs on it
		if (!lines) {
			return;
		}
		FloatList out = new FloatList();
		if (style == 3) {
			add(bg, d.grid != null ? gridLines(d.grid, d.nu, d.nv, false) : edges(tris), null, 2, LINE_COLOR);
			return;
		} else if (style == 4) {
			for (double level : contourLevels(d)) {
				double[] l = new double[tris.length / 3];
				for (int i = 0; i < l.length; i++) {
					l[i] = tris[3 * i + 2] - level;
				}
				MarchingSquares.levelSegments(tris, l, out);
			}
		} else {
			for (Function f : GraphManager.getInstance().getAll()) {
				Data o = f instanceof Graph && f != this && ((Graph) f).sheet == sheet && ((Graph) f).isEnabled() ? ((Graph) f).data : null;
				intersect(tris, d.level, o, out);
			}
		}
		add(bg, out.toArray(), null, 2, LINE_COLOR);
	}

	/** Adds the segments where the triangles (whose zero set is level) meet the surface of o, when o is one. */
	static void intersect(float[] tris, Level level, Data o, FloatList out) {
		if (o == null || o.is2D) {
			return;
		}
		if (o.level != null) {
			MarchingSquares.levelSegments(tris, levels(tris, o.level), out);
		} else if (level != null && (o.grid != null && o.nv > 1 || o.tris != null)) {
			float[] other = surface(o);
			MarchingSquares.levelSegments(other, levels(other, level), out);
		}
	}

	private static double[] levels(float[] tris, Level level) {
		double[] l = new double[tris.length / 3];
		for (int i = 0; i < l.length; i++) {
			l[i] = level.at(tris[3 * i], tris[3 * i + 1], tris[3 * i + 2]);
		}
		return l;
	}

	/** The custom contour values, or 10 levels evenly spread over the z range of the graph. */
	List<Double> contourLevels(Data d) {
		List<Double> levels = new ArrayList<>();
		if (drawAtt.isContoursCustom() && drawAtt.getContours() != null) {
			for (String s : ContourDialog.getContoursAsList(drawAtt.getContours())) {
				try {
					levels.add(Double.parseDouble(s.trim()));
				} catch (NumberFormatException e) {
					// not a number: skipped, as ContourDialog counts only valid values
				}
			}
		} else if (d.bounds != null) {
			double[] z = shownRange(d, 2);
			for (int k = 0; k < 10; k++) {
				levels.add(z[0] + (k + 0.5) * (z[1] - z[0]) / 10);
			}
		}
		return levels;
	}

	/** The range of the points along an axis, cut to the axis box when the graph is clipped. */
	private double[] shownRange(Data d, int axis) {
		double[] r = {d.bounds[2 * axis], d.bounds[2 * axis + 1]};
		if (drawAtt.isClip() && (axis < 2 || sheet.is3D())) {
			double[] box = axisRange(axis);
			r[0] = Math.max(r[0], Math.min(box[0], box[1]));
			r[1] = Math.min(r[1], Math.max(box[0], box[1]));
		}
		return r;
	}

	static float[] surface(Data d) {
		if (d.surface == null) {
			d.surface = d.grid != null ? gridTriangles(d.grid, d.nu, d.nv) : d.tris;
		}
		return d.surface;
	}

	private static float[] gridTriangles(float[] g, int nu, int nv) {
		FloatList t = new FloatList();
		for (int i = 0; i + 1 < nu; i++) {
			for (int j = 0; j + 1 < nv; j++) {
				int[] q = {i * nv + j, (i + 1) * nv + j, (i + 1) * nv + j + 1, i * nv + j + 1};
				boolean[] ok = new boolean[4];
				int count = 0;
				for (int k = 0; k < 4; k++) {
					ok[k] = !Float.isNaN(g[3 * q[k]]);
					count += ok[k] ? 1 : 0;
				}
				if (count == 4) {
					addPoints(t, g, q[0], q[1], q[2]);
					addPoints(t, g, q[0], q[2], q[3]);
				} else if (count == 3) {
					int[] r = new int[3];
					for (int k = 0, m = 0; k < 4; k++) {
						if (ok[k]) {
							r[m++] = q[k];
						}
					}
					addPoints(t, g, r[0], r[1], r[2]);
				}
			}
		}
		return t.toArray();
	}

	private static void addPoints(FloatList t, float[] g, int... indices) {
		for (int c : indices) {
			t.add(g[3 * c], g[3 * c + 1], g[3 * c + 2]);
		}
	}

	/** Segments along the rows (and, when both, the columns) of a grid, between defined neighbours. */
	private static float[] gridLines(float[] g, int nu, int nv, boolean both) {
		FloatList s = new FloatList();
		for (int i = 0; i < nu; i++) {
			for (int j = 0; j < nv; j++) {
				int p = i * nv + j;
				if (i + 1 < nu && (both || nv > 1)) {
					segment(s, g, p, p + nv);
				}
				if (j + 1 < nv) {
					segment(s, g, p, p + 1);
				}
			}
		}
		return s.toArray();
	}

	private static void segment(FloatList s, float[] g, int a, int b) {
		if (!Float.isNaN(g[3 * a]) && !Float.isNaN(g[3 * b])) {
			addPoints(s, g, a, b);
		}
	}

	private static float[] edges(float[] tris) {
		FloatList s = new FloatList();
		for (int t = 0; t < tris.length / 3; t += 3) {
			addPoints(s, tris, t, t + 1, t + 1, t + 2, t + 2, t);
		}
		return s.toArray();
	}

	private static float[] finite(float[] g) {
		FloatList s = new FloatList();
		for (int p = 0; p < g.length / 3; p++) {
			if (!Float.isNaN(g[3 * p])) {
				addPoints(s, g, p);
			}
		}
		return s.toArray();
	}

	/** Segments between consecutive points, with their colour values. */
	private static float[][] strip(float[] p, double[] values) {
		FloatList s = new FloatList(), v = new FloatList();
		for (int i = 0; i + 1 < p.length / 3; i++) {
			addPoints(s, p, i, i + 1);
			if (values != null) {
				v.add(values[i]);
				v.add(values[i + 1]);
			}
		}
		return new float[][] {s.toArray(), values != null ? v.toArray() : null};
	}

	private static double[] toDouble(float[] f) {
		if (f == null) {
			return null;
		}
		double[] d = new double[f.length];
		for (int i = 0; i < f.length; i++) {
			d[i] = f[i];
		}
		return d;
	}

	/** Arrows from each point to the next: the shaft and two head lines. */
	private static float[] arrows(float[] p) {
		FloatList s = new FloatList();
		for (int i = 0; i + 5 < p.length; i += 3) {
			double[] a = {p[i], p[i + 1], p[i + 2]}, b = {p[i + 3], p[i + 4], p[i + 5]};
			double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
			double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (len == 0) {
				continue;
			}
			s.add(a[0], a[1], a[2]);
			s.add(b[0], b[1], b[2]);
			// a side direction: perpendicular to the arrow, in the xy plane when possible
			double px = -dy, py = dx, pz = 0;
			if (Math.hypot(px, py) < 1e-9 * len) {
				px = len;
				py = 0;
			}
			double pl = Math.sqrt(px * px + py * py + pz * pz), h = 0.15 * len;
			for (int side = -1; side <= 1; side += 2) {
				s.add(b[0], b[1], b[2]);
				s.add(b[0] - h * dx / len + side * 0.5 * h * px / pl, b[1] - h * dy / len + side * 0.5 * h * py / pl,
						b[2] - h * dz / len + side * 0.5 * h * pz / pl);
			}
		}
		return s.toArray();
	}

	/**
	 * Adds a shape of points (group 1), segments (2) or triangles (3) with the appearance type; a
	 * negative SURFACE type is a surface pushed back behind the lines on it.
	 */
	private void add(BranchGroup bg, float[] xyz, double[] values, int group, int type) {
		float[] rgb = type == LINE_COLOR || type == MARK ? null : colors(xyz, values);
		if (drawAtt.isClip()) {
			float[][] c = clip(xyz, rgb, group);
			xyz = c[0];
			rgb = c[1];
		}
		int n = xyz.length / 3;
		if (n < group) {
			return;
		}
		GeometryArray g;
		int format = GeometryArray.COORDINATES | (rgb != null ? GeometryArray.COLOR_3 : 0);
		if (group == 3) {
			GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
			gi.setCoordinates(xyz);
			if (rgb != null) {
				gi.setColors3(rgb);
			}
			new NormalGenerator(1.2).generateNormals(gi);
			g = gi.getGeometryArray();
		} else {
			g = group == 1 ? new PointArray(n, format) : new LineArray(n - n % 2, format);
			g.setCoordinates(0, xyz, 0, g.getVertexCount());
			if (rgb != null) {
				g.setColors(0, rgb, 0, g.getVertexCount());
			}
		}
		// readable when live, for the model export
		g.setCapability(GeometryArray.ALLOW_COORDINATE_READ);
		g.setCapability(GeometryArray.ALLOW_COUNT_READ);
		g.setCapability(GeometryArray.ALLOW_FORMAT_READ);
		Shape3D shape = new Shape3D(g, appearance(Math.abs(type), type < 0));
		shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		bg.addChild(shape);
	}

	/** Cuts the points, segments or triangles at the axis box, keeping the parts inside it. */
	private float[][] clip(float[] xyz, float[] rgb, int group) {
		double[][] box = {axisRange(0), axisRange(1), sheet.is3D() ? axisRange(2) : null};
		FloatList c = new FloatList(), r = new FloatList();
		for (int p = 0; p + 3 * group <= xyz.length; p += 3 * group) {
			List<float[]> poly = new ArrayList<>(); // x, y, z, red, green, blue of each corner
			for (int q = p; q < p + 3 * group; q += 3) {
				poly.add(new float[] {xyz[q], xyz[q + 1], xyz[q + 2], rgb != null ? rgb[q] : 0, rgb != null ? rgb[q + 1] : 0, rgb != null ? rgb[q + 2] : 0});
			}
			for (int a = 0; a < 3; a++) {
				if (box[a] != null) {
					poly = cut(poly, a, Math.min(box[a][0], box[a][1]), 1);
					poly = cut(poly, a, Math.max(box[a][0], box[a][1]), -1);
				}
			}
			int n = poly.size();
			for (int k = 0; group == 3 ? k + 2 < n : k == 0 && n == group; k++) { // a triangle fan
				for (float[] v : group == 3 ? new float[][] {poly.get(0), poly.get(k + 1), poly.get(k + 2)} : poly.toArray(new float[0][])) {
					c.add(v[0], v[1], v[2]);
					r.add(v[3], v[4], v[5]);
				}
			}
		}
		return new float[][] {c.toArray(), rgb != null ? r.toArray() : null};
	}

	/** The part of a point, segment or convex polygon where sign * (coordinate axis - limit) >= 0. */
	private static List<float[]> cut(List<float[]> poly, int axis, double limit, int sign) {
		List<float[]> out = new ArrayList<>();
		int n = poly.size();
		for (int i = 0; i < n; i++) {
			float[] a = poly.get(i), b = poly.get((i + 1) % n);
			double da = sign * (a[axis] - limit), db = sign * (b[axis] - limit);
			if (da >= 0) {
				out.add(a);
			}
			if ((da >= 0) != (db >= 0) && (n > 2 || n == 2 && i == 0)) {
				float t = (float) (da / (da - db));
				float[] m = new float[a.length];
				for (int k = 0; k < m.length; k++) {
					m[k] = a[k] + t * (b[k] - a[k]);
				}
				out.add(m);
			}
		}
		return out;
	}

	/** Per-point colours from the gradient along x, y or z (or the table colour values); null for one colour. */
	private float[] colors(float[] xyz, double[] values) {
		boolean single = drawAtt.isColorSingle();
		if (values == null && single) {
			return null;
		}
		int axis = Math.max(0, Math.min(2, drawAtt.getColorStyle() - 1));
		double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
		int n = xyz.length / 3;
		Data d = data;
		if (values == null && d != null && d.bounds != null) { // the same gradient for all parts
			double[] range = shownRange(d, axis);
			lo = range[0];
			hi = range[1];
		}
		for (int p = 0; p < n && values != null; p++) {
			if (Double.isFinite(values[p])) {
				lo = Math.min(lo, values[p]);
				hi = Math.max(hi, values[p]);
			}
		}
		List<ColorGradient> stops = drawAtt.isColorMulti() ? drawAtt.getColorGradiens() : null;
		Color3f from = drawAtt.getColorFrom(), to = drawAtt.getColorTo(), c = new Color3f();
		float[] rgb = new float[xyz.length];
		for (int p = 0; p < n; p++) {
			double v = values != null ? values[p] : xyz[3 * p + axis];
			if (single) {
				c.set(PALETTE[Math.floorMod((long) v, PALETTE.length)]);
			} else if (stops != null && !stops.isEmpty()) {
				gradient(stops, v, c);
			} else {
				c.interpolate(from, to, hi > lo ? (float) ((v - lo) / (hi - lo)) : 0f);
			}
			rgb[3 * p] = c.x;
			rgb[3 * p + 1] = c.y;
			rgb[3 * p + 2] = c.z;
		}
		return rgb;
	}

	/** The colour of value v in a multi-colour gradient whose stops hold values in ascending order. */
	static void gradient(List<ColorGradient> stops, double v, Color3f c) {
		ColorGradient prev = stops.get(0);
		c.set(prev.color);
		for (ColorGradient s : stops) {
			double sv = s.value.doubleValue(), pv = prev.value.doubleValue();
			if (v <= sv) {
				if (v > pv && sv > pv) {
					c.interpolate(prev.color, s.color, (float) ((v - pv) / (sv - pv)));
				}
				return;
			}
			c.set(s.color);
			prev = s;
		}
	}

	private Appearance appearance(int type, boolean pushBack) {
		Appearance a = new Appearance();
		ColoringAttributes ca = new ColoringAttributes(new Color3f(), ColoringAttributes.SHADE_GOURAUD);
		ca.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		a.setColoringAttributes(ca);
		float thickness = Math.max(1, drawAtt.getThickness());
		a.setPointAttributes(new PointAttributes(type == MARK ? 2 * thickness + 8 : 2 * thickness + 1, true));
		a.setLineAttributes(new LineAttributes(thickness, LineAttributes.PATTERN_SOLID, true));
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0, true);
		if (pushBack) {
			pa.setPolygonOffset(1);
			pa.setPolygonOffsetFactor(1);
		}
		a.setPolygonAttributes(pa);
		Material m = null;
		if (type == SURFACE && drawAtt.isShade()) {
			m = new Material();
			m.setCapability(Material.ALLOW_COMPONENT_WRITE);
			m.setColorTarget(Material.AMBIENT_AND_DIFFUSE);
			m.setLightingEnable(true);
			a.setMaterial(m);
		}
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.NONE, 0);
		ta.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		ta.setCapability(TransparencyAttributes.ALLOW_MODE_WRITE);
		a.setTransparencyAttributes(ta);
		building.add(new Object[] {type, ca, m, ta});
		return a;
	}

	/** Brings colours, shininess and transparency of the shown geometry up to date with the draw attributes. */
	private void syncAppearance() {
		Color3f from = drawAtt.getColorFrom(), line = drawAtt.getColorLine();
		float shininess = drawAtt.getShininess(), t = drawAtt.isTransparent() ? drawAtt.getTransparency() : 0;
		String key = from + " " + line + " " + shininess + " " + t;
		if (key.equals(appearanceKey)) {
			return;
		}
		appearanceKey = key;
		for (Object[] o : appearances) {
			int type = (Integer) o[0];
			Color3f c = type == LINE_COLOR ? line : type == MARK ? MARK_COLOR : from;
			((ColoringAttributes) o[1]).setColor(c);
			Material m = (Material) o[2];
			if (m != null) {
				m.setAmbientColor(c.x * 0.4f, c.y * 0.4f, c.z * 0.4f);
				m.setDiffuseColor(c);
				m.setEmissiveColor(0, 0, 0);
				m.setSpecularColor(shininess, shininess, shininess);
				m.setShininess(1 + 127 * shininess);
			}
			float alpha = type == FILL ? Math.max(0.5f, t) : t;
			TransparencyAttributes ta = (TransparencyAttributes) o[3];
			ta.setTransparency(alpha);
			ta.setTransparencyMode(alpha > 0 ? TransparencyAttributes.BLENDED : TransparencyAttributes.NONE);
		}
	}

	/** Puts bg (or nothing) in place of the shown geometry. */
	private synchronized void replace(BranchGroup bg) {
		if (GraphManager.getInstance().get(getEqPanel()) != this) { // removed while it was computed, e.g. by File > New
			bg = null;
		}
		BranchGroup old = branch;
		branch = bg;
		if (bg != null) {
			sheet.getGraphGroup().addChild(bg);
		}
		if (old != null) {
			old.detach();
		}
	}
}
