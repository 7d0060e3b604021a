/*
 * Holds the show flags and colours for one kind of axis, which Axis reads on every build. An axis
 * line, its tick labels or its grids appear only when both the master flag and the flag for that
 * axis are set. Colours are copied when set and when cloned, but the getters return the stored
 * objects themselves, so changing a returned colour changes this appearance.
 */
package soltevan.grapher.math;

import java.io.Serializable;

import org.jogamp.vecmath.Color3f;

/**
 * How one kind of axis (surround or center) looks: which parts are shown and their colours.
 * Axis index 0, 1, 2 is x, y, z. The colour setters keep a copy, so the constants below never
 * change.
 */
public class AxisAppearance implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final Color3f RED = new Color3f(0.8f, 0f, 0f);
	public static final Color3f GREEN = new Color3f(0f, 0.6f, 0f);
	public static final Color3f BLUE = new Color3f(0f, 0f, 0.8f);
	public static final Color3f GREY = new Color3f(0.5f, 0.5f, 0.5f);

	/**
	 * showAxisXYZ and showTickLabelsXYZ are indexed 0..2; an index outside that range throws
	 * ArrayIndexOutOfBoundsException in the indexed getters and setters.
	 */
	private boolean showAxis = true;
	private boolean[] showAxisXYZ = {true, true, true};
	private boolean showTickLabels = true;
	private boolean[] showTickLabelsXYZ = {true, true, true};
	private boolean showGrids = true;
	private boolean showGridsX = true, showGridsY = true, showGridsZ = true;
	/**
	 * Minor grids at a fifth of the unit, drawn only when the background colour is not null and
	 * tinted 60% toward it. For example, a unit of 2 gives minor lines every 0.4.
	 */
	private boolean showTickGrids = false;
	/**
	 * Plates are off by default. In 2D only the z plate, the plane behind x and y, is drawn, so
	 * showPlateX and showPlateY have no effect there.
	 */
	private boolean showPlates = false;
	private boolean showPlateX = true, showPlateY = true, showPlateZ = true;

	private Color3f axisColorX = new Color3f(RED), axisColorY = new Color3f(GREEN), axisColorZ = new Color3f(BLUE);
	private Color3f tickLabelColorX = new Color3f(RED), tickLabelColorY = new Color3f(GREEN), tickLabelColorZ = new Color3f(BLUE);
	private Color3f gridColor = new Color3f(GREY);
	private Color3f platesColor = new Color3f(0.8f, 0.8f, 0.8f);
	/** 0 opaque .. 1 invisible. */
	private float platesTransparency = 0.5f;

	@Override
	public AxisAppearance clone() {
		try {
			// super.clone copies the flags and the transparency. The arrays and colours are then
			// replaced, so edits to either object's per-axis flags or colours do not reach the
			// other.
			AxisAppearance a = (AxisAppearance) super.clone();
			a.showAxisXYZ = showAxisXYZ.clone();
			a.showTickLabelsXYZ = showTickLabelsXYZ.clone();
			a.axisColorX = new Color3f(axisColorX);
			a.axisColorY = new Color3f(axisColorY);
			a.axisColorZ = new Color3f(axisColorZ);
			a.tickLabelColorX = new Color3f(tickLabelColorX);
			a.tickLabelColorY = new Color3f(tickLabelColorY);
			a.tickLabelColorZ = new Color3f(tickLabelColorZ);
			a.gridColor = new Color3f(gridColor);
			a.platesColor = new Color3f(platesColor);
			return a;
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable.
			throw new InternalError(e);
		}
	}

	/**
	 * Null passes through as null. Axis draws an axis line, tick mark or grid line whose colour is
	 * null in black.
	 */
	private static Color3f copy(Color3f c) {
		return c == null ? null : new Color3f(c);
	}

	public boolean isShowAxis() {
		return showAxis;
	}

	public void setShowAxis(boolean showAxis) {
		this.showAxis = showAxis;
	}

	/**
	 * Axis.build also checks isShowAxis() first, so this per-axis flag matters only while the
	 * master flag is true.
	 */
	public boolean isShowAxis(int i) {
		return showAxisXYZ[i];
	}

	public void setShowAxis(int i, boolean show) {
		showAxisXYZ[i] = show;
	}

	public boolean isShowTickLabels() {
		return showTickLabels;
	}

	public void setShowTickLabels(boolean showTickLabels) {
		this.showTickLabels = showTickLabels;
	}

	public boolean isShowTickLabels(int i) {
		return showTickLabelsXYZ[i];
	}

	public void setShowTickLabels(int i, boolean show) {
		showTickLabelsXYZ[i] = show;
	}

	public boolean isShowGrids() {
		return showGrids;
	}

	public void setShowGrids(boolean showGrids) {
		this.showGrids = showGrids;
	}

	public boolean isShowGridsX() {
		return showGridsX;
	}

	public void setShowGridsX(boolean show) {
		showGridsX = show;
	}

	public boolean isShowGridsY() {
		return showGridsY;
	}

	public void setShowGridsY(boolean show) {
		showGridsY = show;
	}

	public boolean isShowGridsZ() {
		return showGridsZ;
	}

	public void setShowGridsZ(boolean show) {
		showGridsZ = show;
	}

	public boolean isShowTickGrids() {
		return showTickGrids;
	}

	public void setShowTickGrids(boolean showTickGrids) {
		this.showTickGrids = showTickGrids;
	}

	public boolean isShowPlates() {
		return showPlates;
	}

	public void setShowPlates(boolean showPlates) {
		this.showPlates = showPlates;
	}

	public boolean isShowPlateX() {
		return showPlateX;
	}

	public void setShowPlateX(boolean show) {
		showPlateX = show;
	}

	public boolean isShowPlateY() {
		return showPlateY;
	}

	public void setShowPlateY(boolean show) {
		showPlateY = show;
	}

	public boolean isShowPlateZ() {
		return showPlateZ;
	}

	public void setShowPlateZ(boolean show) {
		showPlateZ = show;
	}

	public Color3f getAxisColorX() {
		return axisColorX;
	}

	public void setAxisColorX(Color3f c) {
		axisColorX = copy(c);
	}

	public Color3f getAxisColorY() {
		return axisColorY;
	}

	public void setAxisColorY(Color3f c) {
		axisColorY = copy(c);
	}

	public Color3f getAxisColorZ() {
		return axisColorZ;
	}

	public void setAxisColorZ(Color3f c) {
		axisColorZ = copy(c);
	}

	public Color3f getTickLabelColorX() {
		return tickLabelColorX;
	}

	public void setTickLabelColorX(Color3f c) {
		tickLabelColorX = copy(c);
	}

	public Color3f getTickLabelColorY() {
		return tickLabelColorY;
	}

	public void setTickLabelColorY(Color3f c) {
		tickLabelColorY = copy(c);
	}

	public Color3f getTickLabelColorZ() {
		return tickLabelColorZ;
	}

	public void setTickLabelColorZ(Color3f c) {
		tickLabelColorZ = copy(c);
	}

	public Color3f getGridColor() {
		return gridColor;
	}

	public void setGridColor(Color3f c) {
		gridColor = copy(c);
	}

	public Color3f getPlatesColor() {
		return platesColor;
	}

	public void setPlatesColor(Color3f c) {
		platesColor = copy(c);
	}

	public float getPlatesTransparency() {
		return platesTransparency;
	}

	/**
	 * Above 0, the value goes to TransparencyAttributes in BLENDED mode. At 0 or below, the plates
	 * are drawn opaque.
	 */
	public void setPlatesTransparency(float platesTransparency) {
		this.platesTransparency = platesTransparency;
	}
}
