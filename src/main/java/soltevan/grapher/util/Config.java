package soltevan.grapher.util;

import java.math.MathContext;

/**
 * The grapher's settings: the calculator's, plus what the grapher needs.
 */
public class Config extends soltevan.calculator.util.Config {

	/** Installs the grapher's settings as the one Config instance. */
	public static void init() {
		instance = new Config();
	}

	public static Config getInstance() {
		return (Config) soltevan.calculator.util.Config.getInstance();
	}

	/**
	 * The precision of BigDecimal arithmetic: the Apfloat precision, or that of a double with the
	 * Double library.
	 */
	public MathContext getMathContext() {
		return getMathLibrary() == 1 ? MathContext.DECIMAL64 : new MathContext(getPrecision());
	}
}
