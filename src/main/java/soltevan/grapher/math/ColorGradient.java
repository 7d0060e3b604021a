package soltevan.grapher.math;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jogamp.vecmath.Color3f;

/**
 * One stop of a multi-colour gradient: the colour used at the given value.
 */
public class ColorGradient implements Serializable {

	private static final long serialVersionUID = 1L;

	public BigDecimal value;
	public Color3f color;

	public ColorGradient() {
	}
}
