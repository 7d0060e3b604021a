package soltevan.grapher.math;

import java.awt.Font;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.OrientedShape3D;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Text2D;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

/**
 * The 3D sheet's axes, built from its AxisAttributes in the axis box (scene coordinates): axis
 * lines, tick marks and tick labels, grids, plates and axis labels, for the surround axis (on the
 * box edges and walls) and/or the center axis (through the origin). Each build is one detachable
 * BranchGroup that replaces the previous one.
 */
public class Axis {

	private static final float[] FONT_HEIGHTS = { .045f, .06f, .08f };
	private static final int MAX_LINES = 400;

	protected final Sheet sheet;
	private AxisAttributes axisAttributes;
	private BranchGroup built;

	Axis(Sheet sheet) {
		this.sheet = sheet;
		axisAttributes = new AxisAttributes(is3D());
	}

	protected boolean is3D() {
		return true;
	}

	public AxisAttributes getAxisAttributes() {
		return axisAttributes;
	}

	/** Replaces the attributes, then rebuilds the axis and the mapping of the graphs. */
	public void setAxisAttributes(AxisAttributes axisAttributes) {
		this.axisAttributes = axisAttributes;
		sheet.update();
	}

	/** Half the box size along axis i in scene units; the longest axis gets the full size. */
	double getHalfSize(int i) {
		int n = is3D() ? 3 : 2;
		if (i >= n) {
			return 0;
		}
		double max = 0;
		for (int k = 0; k < n; k++) {
			max = Math.max(max, length(k));
		}
		return (is3D() ? .5 : .85) * length(i) / max;
	}

	private double length(int i) {
		BigDecimal l = axisAttributes.getAxisLength(i);
		return l == null || l.signum() <= 0 ? 1 : l.doubleValue();
	}

	/** The scene position of the math value v on axis i. */
	private double toScene(int i, double v) {
		double from = axisAttributes.getFrom(i).doubleValue(), to = axisAttributes.getTo(i).doubleValue();
		double h = getHalfSize(i);
		return to > from ? -h + (v - from) / (to - from) * 2 * h : 0;
	}

	/** Scene position of the math origin on axis i, kept inside the box. */
	private double origin(int i) {
		double h = getHalfSize(i);
		return Math.max(-h, Math.min(h, toScene(i, 0)));
	}

	synchronized void build(BranchGroup parent) {
		BranchGroup group = new BranchGroup();
		group.setCapability(BranchGroup.ALLOW_DETACH);
		Lines axes = new Lines(), grids = new Lines();
		List<Shape3D> plates = new ArrayList<>();
		AxisAttributes att = axisAttributes;
		double[] h = { getHalfSize(0), getHalfSize(1), getHalfSize(2) };
		if (att.isSurroundAxis()) {
			double[] walls = is3D() ? new double[] { h[0], h[1], -h[2] } : new double[] { 0, 0, 0 };
			double[][] lines = { { -h[1], -h[2] }, { -h[0], -h[2] }, { -h[0], h[1] } };
			build(group, att.getSurroundAxisAppearance(), walls, lines, is3D(), axes, grids, plates);
		}
		if (att.isCenterAxis()) {
			double[] o = { origin(0), origin(1), is3D() ? origin(2) : 0 };
			double[][] lines = { { o[1], o[2] }, { o[0], o[2] }, { o[0], o[1] } };
			build(group, att.getCenterAxisAppearance(), o, lines, false, axes, grids, plates);
		}
		grids.addTo(group, 1);
		axes.addTo(group, 2);
		for (Shape3D plate : plates) {
			group.addChild(plate);
		}
		if (built != null) {
			built.detach();
		}
		parent.addChild(group);
		built = group;
	}

	/**
	 * Builds one kind of axis.
	 * 
	 * @param walls
	 *            the position of the wall (plate and grid plane) perpendicular to each axis
	 * @param lines
	 *            for each axis, its position on the two other axes (in axis order)
	 * @param titlesAside
	 *            axis labels beside the middle of the axes instead of at their ends
	 */
	private void build(BranchGroup group, AxisAppearance app, double[] walls, double[][] lines, boolean titlesAside, Lines axes, Lines grids,
			List<Shape3D> plates) {
		if (app == null) {
			return;
		}
		int n = is3D() ? 3 : 2;
		double[] h = { getHalfSize(0), getHalfSize(1), getHalfSize(2) };
		float fontHeight = FONT_HEIGHTS[Math.max(1, Math.min(3, axisAttributes.getFontSize())) - 1];
		double offset = fontHeight * 1.2;
		Color3f[] axisColors = { app.getAxisColorX(), app.getAxisColorY(), app.getAxisColorZ() };
		Color3f[] labelColors = { app.getTickLabelColorX(), app.getTickLabelColorY(), app.getTickLabelColorZ() };
		boolean[] showGrids = { app.isShowGridsX(), app.isShowGridsY(), app.isShowGridsZ() };
		boolean[] showPlates = { app.isShowPlateX(), app.isShowPlateY(), app.isShowPlateZ() };
		for (int i = 0; i < n; i++) {
			BigDecimal[] ticks = ticks(i, axisAttributes.getUnit(i));
			// grid lines at the ticks of axis i, on the walls perpendicular to the other axes
			if (app.isShowGrids() && showGrids[i]) {
				if (app.isShowTickGrids() && axisAttributes.getBackgroundColor() != null) {
					Color3f minor = new Color3f(app.getGridColor());
					minor.interpolate(axisAttributes.getBackgroundColor(), .6f);
					BigDecimal unit = axisAttributes.getUnit(i);
					for (BigDecimal v : ticks(i, unit == null ? null : unit.divide(BigDecimal.valueOf(5)))) {
						gridLines(grids, i, toScene(i, v.doubleValue()), walls, h, minor);
					}
				}
				for (BigDecimal v : ticks) {
					gridLines(grids, i, toScene(i, v.doubleValue()), walls, h, app.getGridColor());
				}
			}
			if (app.isShowPlates() && showPlates[i] && (is3D() || i == 2)) {
				plates.add(plate(i, walls[i], h, app.getPlatesColor(), app.getPlatesTransparency()));
			}
			if (!app.isShowAxis() || !app.isShowAxis(i)) {
				continue;
			}
			// the axis line and its tick marks; labels go away from the box (direction d)
			double[] p = new double[3], q = new double[3], d = new double[3];
			position(i, lines[i], p);
			position(i, lines[i], q);
			p[i] = -h[i];
			q[i] = h[i];
			axes.add(p, q, axisColors[i]);
			if (i == 2) {
				d[0] = -offset;
			} else {
				d[1 - i] = -offset;
			}
			for (BigDecimal v : ticks) {
				p[i] = q[i] = toScene(i, v.doubleValue());
				q[0] += d[0] * .4;
				q[1] += d[1] * .4;
				axes.add(p, q, axisColors[i]);
				q[0] = p[0];
				q[1] = p[1];
				if (app.isShowTickLabels() && app.isShowTickLabels(i)) {
					group.addChild(label(format(v), labelColors[i], p[0] + d[0], p[1] + d[1], p[2] + d[2], fontHeight, !is3D() && i == 1 ? -1 : 0));
				}
			}
			String title = axisAttributes.getLabel(i);
			if (title != null && !title.isEmpty()) {
				if (titlesAside) {
					p[i] = 0;
					group.addChild(label(title, axisColors[i], p[0] + 2.5 * d[0], p[1] + 2.5 * d[1], p[2], fontHeight * 1.2f, 0));
				} else {
					p[i] = h[i] + (i == 0 ? fontHeight / 2 : fontHeight);
					group.addChild(label(title, axisColors[i], p[0], p[1], p[2], fontHeight * 1.2f, i == 0 ? 1 : 0));
				}
			}
		}
	}

	/** Puts the two coordinates of a line parallel to axis i into p. */
	private static void position(int i, double[] line, double[] p) {
		int k = 0;
		for (int j = 0; j < 3; j++) {
			if (j != i) {
				p[j] = line[k++];
			}
		}
	}

	private void gridLines(Lines grids, int i, double v, double[] walls, double[] h, Color3f color) {
		if (!is3D()) {
			int o = 1 - i;
			double[] p = new double[3], q = new double[3];
			p[i] = q[i] = v;
			p[o] = -h[o];
			q[o] = h[o];
			p[2] = q[2] = -.001;
			grids.add(p, q, color);
			return;
		}
		for (int w = 0; w < 3; w++) {
			if (w == i) {
				continue;
			}
			int o = 3 - i - w; // the axis the line runs along
			double[] p = new double[3], q = new double[3];
			p[i] = q[i] = v;
			p[w] = q[w] = walls[w];
			p[o] = -h[o];
			q[o] = h[o];
			grids.add(p, q, color);
		}
	}

	private Shape3D plate(int i, double wall, double[] h, Color3f color, float transparency) {
		int a = (i + 1) % 3, b = (i + 2) % 3;
		QuadArray quad = new QuadArray(4, GeometryArray.COORDINATES);
		double[][] corners = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
		for (int k = 0; k < 4; k++) {
			double[] p = new double[3];
			p[i] = is3D() ? wall : -.002;
			p[a] = corners[k][0] * h[a];
			p[b] = corners[k][1] * h[b];
			quad.setCoordinate(k, p);
		}
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(color, ColoringAttributes.SHADE_FLAT));
		PolygonAttributes polygon = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0);
		polygon.setPolygonOffset(1);
		polygon.setPolygonOffsetFactor(1);
		app.setPolygonAttributes(polygon);
		if (transparency > 0) {
			app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, transparency));
		}
		return new Shape3D(quad, app);
	}

	/** The multiples of unit within the range of axis i. */
	private BigDecimal[] ticks(int i, BigDecimal unit) {
		BigDecimal from = axisAttributes.getFrom(i), to = axisAttributes.getTo(i);
		if (unit == null || unit.signum() <= 0 || to.compareTo(from) <= 0) {
			return new BigDecimal[0];
		}
		BigDecimal k0 = from.divide(unit, 0, RoundingMode.CEILING), k1 = to.divide(unit, 0, RoundingMode.FLOOR);
		long count = k1.subtract(k0).longValue() + 1;
		if (count <= 0 || count > MAX_LINES) {
			return new BigDecimal[0];
		}
		BigDecimal[] ticks = new BigDecimal[(int) count];
		for (int k = 0; k < count; k++) {
			ticks[k] = k0.add(BigDecimal.valueOf(k)).multiply(unit);
		}
		return ticks;
	}

	private static String format(BigDecimal v) {
		double d = Math.abs(v.doubleValue());
		if (v.signum() == 0) {
			return "0";
		}
		if (d >= 1e6 || d < 1e-4) {
			return new DecimalFormat("0.###E0").format(v.doubleValue());
		}
		return v.stripTrailingZeros().toPlainString();
	}

	/**
	 * A text that always faces the viewer, centred at (x, y, z), or ending there (align -1), or
	 * starting there (align 1).
	 */
	private static TransformGroup label(String text, Color3f color, double x, double y, double z, float height, int align) {
		Text2D text2D = new Text2D(text, color, "SansSerif", 40, Font.PLAIN);
		QuadArray quad = (QuadArray) text2D.getGeometry();
		float[] c = new float[12];
		quad.getCoordinates(0, c);
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int k = 0; k < 4; k++) {
			minX = Math.min(minX, c[3 * k]);
			maxX = Math.max(maxX, c[3 * k]);
			minY = Math.min(minY, c[3 * k + 1]);
			maxY = Math.max(maxY, c[3 * k + 1]);
		}
		float scale = height / Math.max(maxY - minY, 1e-6f);
		float width = (maxX - minX) * scale;
		float shift = align < 0 ? -width : align > 0 ? 0 : -width / 2;
		for (int k = 0; k < 4; k++) {
			c[3 * k] = (c[3 * k] - minX) * scale + shift;
			c[3 * k + 1] = (c[3 * k + 1] - minY) * scale - height / 2;
			c[3 * k + 2] = 0;
		}
		quad.setCoordinates(0, c);
		OrientedShape3D shape = new OrientedShape3D(quad, text2D.getAppearance(), OrientedShape3D.ROTATE_ABOUT_POINT, new Point3f());
		Transform3D t = new Transform3D();
		t.setTranslation(new Vector3d(x, y, z));
		TransformGroup group = new TransformGroup(t);
		group.addChild(shape);
		return group;
	}

	/** Coloured line segments gathered into one shape. */
	private static class Lines {
		private final List<double[]> points = new ArrayList<>();
		private final List<Color3f> colors = new ArrayList<>();

		void add(double[] p, double[] q, Color3f color) {
			points.add(p.clone());
			points.add(q.clone());
			colors.add(color);
			colors.add(color);
		}

		void addTo(BranchGroup group, float width) {
			if (points.isEmpty()) {
				return;
			}
			LineArray lines = new LineArray(points.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3);
			for (int k = 0; k < points.size(); k++) {
				lines.setCoordinate(k, points.get(k));
				lines.setColor(k, colors.get(k) == null ? new Color3f() : colors.get(k));
			}
			Appearance app = new Appearance();
			app.setLineAttributes(new LineAttributes(width, LineAttributes.PATTERN_SOLID, false));
			group.addChild(new Shape3D(lines, app));
		}
	}
}
