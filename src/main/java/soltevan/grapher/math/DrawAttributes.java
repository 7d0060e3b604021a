package soltevan.grapher.math;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;

import org.jogamp.vecmath.Color3f;

import soltevan.calculator.math.BigMath;
import soltevan.calculator.math.MathExpression;
import soltevan.grapher.util.Util3D;

/**
 * How one equation is drawn: everything the draw setup edits, plus the equation texts and the
 * table data when saved.
 * <ul>
 * <li>graphType: 0 2D, 1 3D, 2 Function (no graph), 3 Variable (slider)</li>
 * <li>coordinates: 0 Cartesian, 1 polar (2D) or, in 3D, cylindrical (polar3D 0) or spherical
 * (polar3D 1)</li>
 * <li>drawStyle: 0 Points, 1 Lines, 2 Surface, 3 Wireframe, 4 Contour, 5 Planes, 6 Intersection,
 * 7 Vectors</li>
 * <li>colorStyle: 0 single colour, 1/2/3 gradient along x/y/z</li>
 * <li>equationEqual: index of the variable standing alone on the left in the coordinate
 * variables (x y z; r θ; r θ z; r θ φ), e.g. 1 for y=f(x)</li>
 * </ul>
 * Ranges (getFrom/getTo) are per graph variable (getGraphVariables), angles in radians.
 */
public class DrawAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The order is the one of the draw setup's data choice. */
	public enum DataType {
		EQUATION, PARAMETRIC, TABLE, TABLE_LABEL, TABLE_COLOR
	}

	public static final String[] XY = {"x", "y"};
	public static final String[] XYZ = {"x", "y", "z"};
	private static final String[] POLAR = {"r", "θ"}, CYLINDRICAL = {"r", "θ", "z"}, SPHERICAL = {"r", "θ", "φ"};
	private static final Set<String> GRAPH_VARS = Set.of("x", "y", "z", "r", "θ", "φ");
	private static final Set<String> BUILT_INS = Set.of("sin", "cos", "tan", "asin", "acos", "atan", "sinh", "cosh", "tanh",
			"ln", "log", "exp", "sqrt", "abs", "min", "max", "floor", "ceil", "round", "rootn", "if");
	private static final Pattern NAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]*");
	private static final Pattern FUNCTION_DEF = Pattern.compile("([\\p{L}_][\\p{L}\\p{N}_]*)\\s*\\(\\s*[\\p{L}_][\\p{L}\\p{N}_]*(\\s*,\\s*[\\p{L}_][\\p{L}\\p{N}_]*)*\\s*\\)");
	/** Slider steps and delays by the index the draw setup stores. */
	private static final int[] SLIDER_STEPS = {0, 2, 5, 10, 20, 50, 100, 200, 500, 1000};
	private static final int[] SLIDER_DELAYS = {0, 100, 200, 500, 1000, 2000, 3000, 4000, 5000};

	/** Shared by all sliders. */
	private static int sliderDelay = 0;

	private String equation1 = "", equation2 = "", equation3 = "";
	private boolean enabled = true, auto = true;
	private int graphType = 0, coordinates = 0, polar3D = 0, equationEqual = 1;
	private boolean implicit;
	private DataType dataType = DataType.EQUATION;
	private int drawStyle = 1, colorStyle = 0;
	private boolean colorGradientMulti;
	private ArrayList<ColorGradient> colorGradients;
	private Color3f colorFrom = new Color3f(0f, 0f, 1f), colorTo = new Color3f(1f, 0f, 0f), colorLine = new Color3f(0f, 0f, 0f);
	private BigDecimal resolution = BigDecimal.valueOf(200);
	private BigDecimal[] from = new BigDecimal[3], to = new BigDecimal[3];
	private boolean useAxis = true, degree = true, clip, shade = true, transparent;
	private float shininess = 0.5f, transparency = 0.5f;
	private int thickness = 2;
	private String sliderMinValue = "-10", sliderMaxValue = "10";
	private int sliderSteps;
	private boolean contoursCustom;
	private String contours = "";
	private ArrayList<Number[]> coords;
	private ArrayList<String> labels;
	private transient File liveTableFile;
	/** Whether the graph was 3D before it became a function for a moment while its text was typed. */
	private transient boolean was3D;

	public DrawAttributes() {
		applyRangeDefaults();
	}

	public static Color toColor(Color3f c) {
		return Util3D.toColor(c);
	}

	// type

	public int getGraphType() {
		return graphType;
	}

	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}

	public boolean is2D() {
		return graphType == 0;
	}

	public boolean is3D() {
		return graphType == 1;
	}

	public boolean isGraph() {
		return is2D() || is3D();
	}

	public boolean isNone() {
		return graphType == 2;
	}

	public boolean isSlider() {
		return graphType == 3;
	}

	public int getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(int coordinates) {
		this.coordinates = coordinates;
	}

	public int getPolar3D() {
		return polar3D;
	}

	public void setPolar3D(int polar3D) {
		this.polar3D = polar3D;
	}

	public boolean isPolar() {
		return coordinates == 1;
	}

	public boolean isCylindrical() {
		return polar3D == 0;
	}

	public int getEquationEqual() {
		return equationEqual;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public boolean isParametric() {
		return dataType == DataType.PARAMETRIC;
	}

	public boolean isTable() {
		return dataType.ordinal() >= DataType.TABLE.ordinal();
	}

	public boolean isTableLabel() {
		return dataType == DataType.TABLE_LABEL;
	}

	public boolean isTableColorIndex() {
		return dataType == DataType.TABLE_COLOR;
	}

	public boolean isAuto() {
		return auto;
	}

	/** False once the user has chosen the type: detect() then changes nothing. */
	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/** The coordinate variables, indexed by equationEqual. */
	private String[] coordinateVariables() {
		if (!isPolar()) {
			return is3D() ? XYZ : XY;
		}
		return !is3D() ? POLAR : polar3D == 1 ? SPHERICAL : CYLINDRICAL;
	}

	/**
	 * The variables the equation's sides are functions of, in range order: e.g. x for y=f(x), y for
	 * x=f(y), x y for z=f(x,y) or implicit 2D, θ for r=f(θ), u (v) when parametric.
	 */
	public String[] getGraphVariables() {
		if (!isGraph() || isTable()) {
			return (is2D() ? XY : XYZ).clone();
		}
		if (isParametric()) {
			return is2D() ? new String[]{"u"} : new String[]{"u", "v"};
		}
		String[] vars = coordinateVariables();
		if (implicit) {
			return vars.clone();
		}
		List<String> list = new ArrayList<>(Arrays.asList(vars));
		list.remove(Math.min(equationEqual, vars.length - 1));
		return list.toArray(new String[0]);
	}

	/** The variable keys the keyboard offers for this equation. */
	public String[] getParamVariables() {
		if (isGraph() && isParametric()) {
			return getGraphVariables();
		}
		return (isGraph() && !isTable() ? coordinateVariables() : is2D() ? XY : XYZ).clone();
	}

	/** The regular form of the coordinates: the first variable of a polar, y or z otherwise, alone on the left. */
	public void setRegular() {
		equationEqual = isPolar() ? 0 : is3D() ? 2 : 1;
		implicit = false;
		applyRangeDefaults();
	}

	/** Makes the graph implicit when its equation is not in a regular form of its coordinates. */
	public void setImplicit() {
		updateForm();
		applyRangeDefaults();
	}

	/** Finds equationEqual and implicit from equation 1 for the current coordinates. */
	private void updateForm() {
		equationEqual = isPolar() ? 0 : is3D() ? 2 : 1;
		implicit = false;
		if (!isGraph() || isParametric() || isTable()) {
			return;
		}
		String[] rel = MathExpression.splitRelation(equation1 == null ? "" : equation1.trim());
		if (rel[1] == null) {
			return;
		}
		String left = rel[0].trim();
		int i = Arrays.asList(coordinateVariables()).indexOf(left);
		if (i >= 0 && !names(rel[2]).contains(left)) {
			equationEqual = i;
		} else {
			implicit = true;
		}
	}

	private static Set<String> names(String s) {
		Set<String> set = new HashSet<>();
		Matcher m = NAME.matcher(s == null ? "" : s);
		while (m.find()) {
			set.add(m.group());
		}
		return set;
	}

	/**
	 * While auto: sets the graph type, coordinates and regular/implicit from the text of
	 * equation 1 (which it stores). A blank text changes nothing.
	 *
	 * @return true if the graph type changed
	 */
	public boolean detect(String eq1Text) {
		if (!auto || eq1Text == null) {
			return false;
		}
		equation1 = eq1Text;
		String t = eq1Text.trim();
		if (t.isEmpty() || (isGraph() && (isParametric() || isTable()))) {
			return false;
		}
		if (isGraph()) {
			was3D = is3D();
		}
		int oldType = graphType, oldCoordinates = coordinates, oldPolar3D = polar3D, oldEqual = equationEqual;
		boolean oldImplicit = implicit;
		String[] rel = MathExpression.splitRelation(t);
		int type = 2;
		if (!t.startsWith("//") && rel[1] != null) {
			String left = rel[0].trim(), right = rel[2].trim();
			Set<String> vars = names(left);
			vars.addAll(names(right));
			vars.retainAll(GRAPH_VARS);
			Matcher function = FUNCTION_DEF.matcher(left);
			boolean isEqual = rel[1].equals("=");
			if (isEqual && NAME.matcher(left).matches() && !GRAPH_VARS.contains(left)) {
				type = isNumber(right) ? 3 : 2;
			} else if ((isEqual && function.matches() && !BUILT_INS.contains(function.group(1))) || vars.isEmpty()) {
				type = 2;
			} else if (vars.contains("φ")) {
				type = 1;
				coordinates = 1;
				polar3D = 1;
			} else if (vars.contains("r") || vars.contains("θ")) {
				coordinates = 1;
				if (vars.contains("z")) {
					type = 1;
					polar3D = 0;
				} else {
					// r or θ alone keeps a cylindrical or spherical graph, also through the moment its
					// text (e.g. "r") was a function while typed
					type = (is3D() || isNone() && was3D) && oldCoordinates == 1 ? 1 : 0;
				}
			} else {
				coordinates = 0;
				type = vars.contains("z") ? 1 : 0;
			}
		}
		graphType = type;
		if (type != oldType) {
			applyGraphDefaults();
		} else if (isGraph()) {
			updateForm();
			if (coordinates != oldCoordinates || polar3D != oldPolar3D || equationEqual != oldEqual || implicit != oldImplicit) {
				applyRangeDefaults();
			}
		}
		return type != oldType;
	}

	private static boolean isNumber(String s) {
		try {
			new BigDecimal(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The defaults of a 2D or 3D graph: draw style (Lines in 2D, Surface in 3D, Points for tables),
	 * colours (single in 2D, blue to red along z in 3D), resolution, the axis range and the
	 * default ranges of its variables. Other types keep their attributes.
	 */
	public void applyGraphDefaults() {
		if (!isGraph()) {
			return;
		}
		boolean d3 = is3D();
		drawStyle = isTable() ? 0 : d3 ? 2 : 1;
		colorStyle = d3 ? 3 : 0;
		colorGradientMulti = false;
		colorFrom = new Color3f(0f, 0f, 1f);
		colorTo = new Color3f(1f, 0f, 0f);
		colorLine = new Color3f(0f, 0f, 0f);
		resolution = BigDecimal.valueOf(d3 ? 50 : 200);
		useAxis = true;
		updateForm();
		applyRangeDefaults();
	}

	/** Ranges by variable: θ and u, v 0..2π, φ 0..π, r 0..10, others -10..10. */
	private void applyRangeDefaults() {
		String[] vars = getGraphVariables();
		for (int i = 0; i < 3; i++) {
			String v = i < vars.length ? vars[i] : "";
			BigDecimal twoPi = null;
			if (v.equals("θ") || v.equals("φ") || v.equals("u") || v.equals("v")) {
				twoPi = BigMath.PI.multiply(BigMath.TWO);
			}
			from[i] = twoPi != null || v.equals("r") ? BigDecimal.ZERO : BigDecimal.valueOf(-10);
			to[i] = v.equals("φ") ? BigMath.PI : twoPi != null ? twoPi : BigDecimal.TEN;
		}
	}

	/**
	 * Goes to or from a table. When the table state changes, the draw style becomes Points for a
	 * table or the graph's default otherwise; with reset, the table data is dropped too.
	 */
	public void switchTableAttributes(boolean isTable, boolean reset) {
		if (isTable == isTable()) {
			return;
		}
		drawStyle = isTable ? 0 : is3D() ? 2 : 1;
		if (reset) {
			coords = null;
			labels = null;
			liveTableFile = null;
		}
	}

	/**
	 * Takes the appearance of a preset: colours, resolution, line and surface settings, contours,
	 * and the draw style when the preset has the same graph type.
	 */
	public void copyAppearance(DrawAttributes a) {
		if (a.graphType == graphType) {
			drawStyle = a.drawStyle;
		}
		colorStyle = a.colorStyle;
		colorGradientMulti = a.colorGradientMulti;
		setColorGradients(a.colorGradients);
		colorFrom = new Color3f(a.colorFrom);
		colorTo = new Color3f(a.colorTo);
		colorLine = new Color3f(a.colorLine);
		resolution = a.resolution;
		clip = a.clip;
		shade = a.shade;
		shininess = a.shininess;
		transparent = a.transparent;
		transparency = a.transparency;
		thickness = a.thickness;
		contoursCustom = a.contoursCustom;
		contours = a.contours;
	}

	// equations

	public String getEquation1() {
		return equation1;
	}

	public void setEquation1(String equation1) {
		this.equation1 = equation1;
	}

	public String getEquation2() {
		return equation2;
	}

	public void setEquation2(String equation2) {
		this.equation2 = equation2;
	}

	public String getEquation3() {
		return equation3;
	}

	public void setEquation3(String equation3) {
		this.equation3 = equation3;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// ranges and quality

	public BigDecimal getFrom(int i) {
		return from[i];
	}

	public void setFrom(int i, BigDecimal value) {
		from[i] = value;
	}

	public BigDecimal getTo(int i) {
		return to[i];
	}

	public void setTo(int i, BigDecimal value) {
		to[i] = value;
	}

	public boolean isUseAxis() {
		return useAxis;
	}

	public void setUseAxis(boolean useAxis) {
		this.useAxis = useAxis;
	}

	/** Angle ranges are shown in degrees (they are kept in radians). */
	public boolean isDegree() {
		return degree;
	}

	public void setDegree(boolean degree) {
		this.degree = degree;
	}

	/** A whole number of steps (scale 0). */
	public BigDecimal getResolution() {
		return resolution;
	}

	public void setResolution(BigDecimal resolution) {
		this.resolution = resolution.setScale(0, RoundingMode.HALF_UP);
	}

	// appearance

	public int getDrawStyle() {
		return drawStyle;
	}

	public void setDrawStyle(int drawStyle) {
		this.drawStyle = drawStyle;
	}

	public boolean isDrawWireframe() {
		return drawStyle == 3;
	}

	public boolean isDrawContour() {
		return drawStyle == 4;
	}

	public boolean isDrawIntersection() {
		return drawStyle == 6;
	}

	public int getColorStyle() {
		return colorStyle;
	}

	public void setColorStyle(int colorStyle) {
		this.colorStyle = colorStyle;
	}

	/** A single colour style becomes a gradient along y (2D) or z. */
	public void setColorStyleToNoneSingle() {
		if (colorStyle == 0) {
			colorStyle = is2D() ? 2 : 3;
		}
	}

	public boolean isColorSingle() {
		return colorStyle == 0;
	}

	/** The multi-colour gradient is chosen and stored. */
	public boolean isColorMulti() {
		return colorGradientMulti && colorGradients != null;
	}

	public boolean isColorDouble() {
		return !isColorSingle() && !isColorMulti();
	}

	public void setColorGradientMulti(boolean colorGradientMulti) {
		this.colorGradientMulti = colorGradientMulti;
	}

	/** The multi-colour stops in ascending value order, or null while none is stored. */
	public List<ColorGradient> getColorGradiens() {
		return colorGradients;
	}

	public void setColorGradients(List<ColorGradient> colorGradients) {
		this.colorGradients = colorGradients == null ? null : new ArrayList<>(colorGradients);
	}

	public Color3f getColorFrom() {
		return colorFrom;
	}

	public void setColorFrom(Color3f c) {
		colorFrom = new Color3f(c);
	}

	public Color3f getColorTo() {
		return colorTo;
	}

	public void setColorTo(Color3f c) {
		colorTo = new Color3f(c);
	}

	public Color3f getColorLine() {
		return colorLine;
	}

	public void setColorLine(Color3f c) {
		colorLine = new Color3f(c);
	}

	public int getThickness() {
		return thickness;
	}

	public void setThickness(int thickness) {
		this.thickness = thickness;
	}

	public boolean isClip() {
		return clip;
	}

	public void setClip(boolean clip) {
		this.clip = clip;
	}

	public boolean isShade() {
		return shade;
	}

	public void setShade(boolean shade) {
		this.shade = shade;
	}

	/** 0..1 */
	public float getShininess() {
		return shininess;
	}

	public void setShininess(float shininess) {
		this.shininess = shininess;
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	/** 0 opaque .. 1 invisible. */
	public float getTransparency() {
		return transparency;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	public boolean isContoursCustom() {
		return contoursCustom;
	}

	public void setContoursCustom(boolean contoursCustom) {
		this.contoursCustom = contoursCustom;
	}

	/** The custom contour z values as typed (see ContourDialog.getContoursAsList). */
	public String getContours() {
		return contours;
	}

	public void setContours(String contours) {
		this.contours = contours;
	}

	// slider

	public String getSliderMinValue() {
		return sliderMinValue;
	}

	public void setSliderMinValue(String sliderMinValue) {
		this.sliderMinValue = sliderMinValue;
	}

	public String getSliderMaxValue() {
		return sliderMaxValue;
	}

	public void setSliderMaxValue(String sliderMaxValue) {
		this.sliderMaxValue = sliderMaxValue;
	}

	/** Index of the steps choice: 0 Auto, 1 2, 2 5 ... 9 1000. */
	public int getSliderSteps() {
		return sliderSteps;
	}

	public void setSliderSteps(int sliderSteps) {
		this.sliderSteps = sliderSteps;
	}

	/** The number of slider steps, 0 for auto. */
	public int getSliderStepCount() {
		return SLIDER_STEPS[Math.max(0, Math.min(sliderSteps, SLIDER_STEPS.length - 1))];
	}

	/** Index of the delay choice: 0 0 s, 1 0.1 s ... 8 5 s. */
	public static int getSliderDelay() {
		return sliderDelay;
	}

	public static void setSliderDelay(int delay) {
		sliderDelay = delay;
	}

	public static int getSliderDelayMillis() {
		return SLIDER_DELAYS[Math.max(0, Math.min(sliderDelay, SLIDER_DELAYS.length - 1))];
	}

	// table

	/** The table rows when saved: x, y (z) per row. */
	public ArrayList<Number[]> getCoords() {
		return coords;
	}

	public void setCoords(List<Number[]> coords) {
		this.coords = coords == null ? null : new ArrayList<>(coords);
	}

	public ArrayList<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels == null ? null : new ArrayList<>(labels);
	}

	/** The file a live table is read from (not saved). */
	public File getLiveTableFile() {
		return liveTableFile;
	}

	public void setLiveTableFile(File liveTableFile) {
		this.liveTableFile = liveTableFile;
	}
}
