package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

import org.jogamp.vecmath.Color3f;

/**
 * Everything the axis setup edits for one sheet. Axis index 0, 1, 2 is x, y, z. For each axis the
 * total number of divisions and the unit (size of one division) are kept consistent with the
 * range: unit = (to - from) / total.
 */
public class AxisAttributes implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private static final MathContext MC = MathContext.DECIMAL64;

	private boolean is3D;
	private BigDecimal[] from = new BigDecimal[3], to = new BigDecimal[3];
	private BigDecimal[] axisLength = new BigDecimal[3];
	private BigDecimal[] totalDivisions = new BigDecimal[3], unit = new BigDecimal[3];
	private String[] label = {"x", "y", "z"};
	/** 1 small, 2 medium, 3 large. */
	private int fontSize = 2;
	private Color3f backgroundColor = new Color3f(1f, 1f, 1f);
	private boolean surroundAxis, centerAxis;
	private AxisAppearance surroundAxisAppearance, centerAxisAppearance;

	/**
	 * Defaults: every axis from -10 to 10 with length 10; 20 divisions of 1 in 2D (center axis), 10
	 * divisions of 2 in 3D (surround axis); white background.
	 */
	public AxisAttributes(boolean is3D) {
		this.is3D = is3D;
		for (int i = 0; i < 3; i++) {
			from[i] = BigDecimal.valueOf(-10);
			to[i] = BigDecimal.TEN;
			axisLength[i] = BigDecimal.TEN;
			setTotalDivisions(i, BigDecimal.valueOf(defaultDivisions()), true);
		}
		surroundAxis = is3D;
		centerAxis = !is3D;
		resetAppearance();
	}

	private int defaultDivisions() {
		return is3D ? 10 : 20;
	}

	/** A deep copy: later edits of either object do not reach the other. */
	@Override
	public AxisAttributes clone() {
		try {
			AxisAttributes a = (AxisAttributes) super.clone();
			a.from = from.clone();
			a.to = to.clone();
			a.axisLength = axisLength.clone();
			a.totalDivisions = totalDivisions.clone();
			a.unit = unit.clone();
			a.label = label.clone();
			a.backgroundColor = new Color3f(backgroundColor);
			a.surroundAxisAppearance = surroundAxisAppearance == null ? null : surroundAxisAppearance.clone();
			a.centerAxisAppearance = centerAxisAppearance == null ? null : centerAxisAppearance.clone();
			return a;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** Gives default appearances to whatever a loaded or cloned object lacks. */
	public void initAppearance() {
		if (surroundAxisAppearance == null) {
			surroundAxisAppearance = new AxisAppearance();
		}
		if (centerAxisAppearance == null) {
			centerAxisAppearance = new AxisAppearance();
		}
	}

	/** Back to the default appearances (the background is kept). */
	public void resetAppearance() {
		surroundAxisAppearance = new AxisAppearance();
		centerAxisAppearance = new AxisAppearance();
	}

	public AxisAppearance getSurroundAxisAppearance() {
		return surroundAxisAppearance;
	}

	public AxisAppearance getCenterAxisAppearance() {
		return centerAxisAppearance;
	}

	public boolean isSurroundAxis() {
		return surroundAxis;
	}

	public void setSurroundAxis(boolean surroundAxis) {
		this.surroundAxis = surroundAxis;
	}

	public boolean isCenterAxis() {
		return centerAxis;
	}

	public void setCenterAxis(boolean centerAxis) {
		this.centerAxis = centerAxis;
	}

	public Color3f getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color3f c) {
		backgroundColor = new Color3f(c);
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	// ranges

	public BigDecimal getFrom(int i) {
		return from[i];
	}

	public BigDecimal getTo(int i) {
		return to[i];
	}

	/**
	 * @param updateDivisions the divisions follow the new range: the total is kept and the unit
	 * follows, or, with roundUnit, the unit becomes the one nearest to the default number of
	 * divisions among 1, 2 or 5 times a power of ten, and the total follows it
	 */
	public void setFrom(int i, BigDecimal value, boolean updateDivisions, boolean roundUnit) {
		from[i] = value;
		rangeChanged(i, updateDivisions, roundUnit);
	}

	/** The flags as in {@link #setFrom(int, BigDecimal, boolean, boolean)}. */
	public void setTo(int i, BigDecimal value, boolean updateDivisions, boolean roundUnit) {
		to[i] = value;
		rangeChanged(i, updateDivisions, roundUnit);
	}

	private BigDecimal range(int i) {
		return to[i].subtract(from[i]);
	}

	private void rangeChanged(int i, boolean updateDivisions, boolean roundUnit) {
		if (!updateDivisions || range(i).signum() <= 0) {
			return;
		}
		if (!roundUnit) {
			setTotalDivisions(i, totalDivisions[i], true);
		} else {
			double raw = range(i).doubleValue() / defaultDivisions();
			int exp = (int) Math.floor(Math.log10(raw));
			double f = raw / Math.pow(10, exp);
			int nice = f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10;
			setUnit(i, plain(BigDecimal.valueOf(nice).scaleByPowerOfTen(exp)), true);
		}
	}

	private static BigDecimal plain(BigDecimal v) {
		v = v.stripTrailingZeros();
		return v.scale() < 0 ? v.setScale(0) : v;
	}

	public BigDecimal getFromX() {
		return from[0];
	}

	public BigDecimal getFromY() {
		return from[1];
	}

	public BigDecimal getFromZ() {
		return from[2];
	}

	public BigDecimal getToX() {
		return to[0];
	}

	public BigDecimal getToY() {
		return to[1];
	}

	public BigDecimal getToZ() {
		return to[2];
	}

	// divisions

	public BigDecimal getTotalDivisions(int i) {
		return totalDivisions[i];
	}

	public BigDecimal getUnit(int i) {
		return unit[i];
	}

	/** With update, the unit becomes (to - from) / total. */
	public void setTotalDivisions(int i, BigDecimal total, boolean update) {
		totalDivisions[i] = total;
		if (update && total.signum() > 0 && range(i).signum() > 0) {
			unit[i] = plain(range(i).divide(total, MC));
		}
	}

	/** With update, the total becomes (to - from) / unit. */
	public void setUnit(int i, BigDecimal unit, boolean update) {
		this.unit[i] = unit;
		if (update && unit.signum() > 0 && range(i).signum() > 0) {
			totalDivisions[i] = plain(range(i).divide(unit, MC));
		}
	}

	public BigDecimal getTotalDivisionsX() {
		return totalDivisions[0];
	}

	public BigDecimal getTotalDivisionsY() {
		return totalDivisions[1];
	}

	public BigDecimal getTotalDivisionsZ() {
		return totalDivisions[2];
	}

	public void setTotalDivisionsX(BigDecimal v, boolean update) {
		setTotalDivisions(0, v, update);
	}

	public void setTotalDivisionsY(BigDecimal v, boolean update) {
		setTotalDivisions(1, v, update);
	}

	public void setTotalDivisionsZ(BigDecimal v, boolean update) {
		setTotalDivisions(2, v, update);
	}

	public BigDecimal getUnitX() {
		return unit[0];
	}

	public BigDecimal getUnitY() {
		return unit[1];
	}

	public BigDecimal getUnitZ() {
		return unit[2];
	}

	public void setUnitX(BigDecimal v, boolean update) {
		setUnit(0, v, update);
	}

	public void setUnitY(BigDecimal v, boolean update) {
		setUnit(1, v, update);
	}

	public void setUnitZ(BigDecimal v, boolean update) {
		setUnit(2, v, update);
	}

	// lengths and labels

	public BigDecimal getAxisLength(int i) {
		return axisLength[i];
	}

	public BigDecimal getAxisLengthX() {
		return axisLength[0];
	}

	public BigDecimal getAxisLengthY() {
		return axisLength[1];
	}

	public BigDecimal getAxisLengthZ() {
		return axisLength[2];
	}

	public void setAxisLengthX(BigDecimal v) {
		axisLength[0] = v;
	}

	public void setAxisLengthY(BigDecimal v) {
		axisLength[1] = v;
	}

	public void setAxisLengthZ(BigDecimal v) {
		axisLength[2] = v;
	}

	public String getLabel(int i) {
		return label[i];
	}

	public String getLabelX() {
		return label[0];
	}

	public String getLabelY() {
		return label[1];
	}

	public String getLabelZ() {
		return label[2];
	}

	public void setLabelX(String s) {
		label[0] = s;
	}

	public void setLabelY(String s) {
		label[1] = s;
	}

	public void setLabelZ(String s) {
		label[2] = s;
	}
}
