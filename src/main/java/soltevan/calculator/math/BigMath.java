package soltevan.calculator.math;

import java.math.BigDecimal;

/**
 * BigDecimal constants and the cancel flag of running computations.
 */
public class BigMath {
	public static final BigDecimal TWO = BigDecimal.valueOf(2);
	public static final BigDecimal PI = new BigDecimal(
			"3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679");
	private static volatile boolean cancel;

	/** true makes a running computation stop at its next check; clear it before each new one. */
	public static void setCancel(boolean cancel) {
		BigMath.cancel = cancel;
	}

	public static boolean isCancel() {
		return cancel;
	}
}
