/*
 * Keeps one MathLib in a lazily created singleton, replaced whole by setMathLibrary and read
 * through getMath. Callers do all arithmetic through the library's abstract operations, which take
 * and return plain Objects: Double in DoubleLib and Apfloat in ApfloatLib. Each implementation
 * casts its arguments to its own type, so values made by one library cannot be passed to the
 * other. ApfloatLib computes its constants once when it is built and works with ten digits more
 * than it shows.
 */
package soltevan.calculator.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.apfloat.Apfloat;
import org.apfloat.ApfloatMath;

import soltevan.calculator.util.Util;

/**
 * Holds the active number library: Double (fast) or Apfloat (at a chosen precision).
 */
public class Evaluator {
	private static Evaluator instance;
	/**
	 * Volatile, so a library set on one thread is seen by the compute thread; Double is the start.
	 */
	private volatile MathLib math = new DoubleLib();

	public static synchronized Evaluator getInstance() {
		if (instance == null) {
			instance = new Evaluator();
		}
		return instance;
	}

	public MathLib getMath() {
		return math;
	}

	/**
	 * @param library
	 *            1 = Double, 2 = Apfloat
	 * @param precision
	 *            digits shown by the Apfloat library
	 */
	public void setMathLibrary(int library, int precision) {
		// Any value other than 2 selects Double; building an ApfloatLib computes pi and e at once.
		math = library == 2 ? new ApfloatLib(precision) : new DoubleLib();
	}

	/**
	 * The arithmetic of one number type. Values are Double or Apfloat (both are Numbers).
	 */
	public static abstract class MathLib {
		/** @throws NumberFormatException on text that is not a number */
		public abstract Object createNumber(String text);

		public abstract String format(Object value);

		/** pi, π or e; null for other names */
		abstract Object constant(String name);

		abstract Object negate(Object a);

		/** op is one of + - * / ^ */
		abstract Object apply(char op, Object a, Object b);

		abstract int compare(Object a, Object b);

		abstract boolean isTrue(Object a);

		/** A built-in function of MathExpression (arity already checked). */
		abstract Object call(String name, Object[] args);

		/**
		 * Truth values are the numbers 1 and 0 of the active type.
		 */
		Object bool(boolean b) {
			return createNumber(b ? "1" : "0");
		}
	}

	static final class DoubleLib extends MathLib {
		/**
		 * round adds 0.5 and floors, so round(-2.5) gives -2 and round(2.5) gives 3.
		 */
		static final Map<String, DoubleUnaryOperator> F1 = Map.ofEntries(Map.entry("sin", Math::sin), Map.entry("cos", Math::cos),
				Map.entry("tan", Math::tan), Map.entry("asin", Math::asin), Map.entry("acos", Math::acos), Map.entry("atan", Math::atan),
				Map.entry("sinh", Math::sinh), Map.entry("cosh", Math::cosh), Map.entry("tanh", Math::tanh), Map.entry("ln", Math::log),
				Map.entry("log", Math::log10), Map.entry("exp", Math::exp), Map.entry("sqrt", Math::sqrt), Map.entry("abs", Math::abs),
				Map.entry("floor", Math::floor), Map.entry("ceil", Math::ceil), Map.entry("round", x -> Math.floor(x + 0.5)));

		static double constantOf(String name) {
			return "e".equals(name) ? Math.E : "pi".equals(name) || "π".equals(name) ? Math.PI : Double.NaN;
		}

		/**
		 * rootn(3, -8): x < 0 and |3 % 2| is 1, so the result is -pow(8, 1/3) = -2; n = -3 also
		 * counts as odd, since |-3 % 2| is 1.
		 */
		static double rootn(double n, double x) {
			// an odd root of a negative number is negative
			return x < 0 && Math.abs(n % 2) == 1 ? -Math.pow(-x, 1 / n) : Math.pow(x, 1 / n);
		}

		@Override
		public Object createNumber(String text) {
			// Parsing through BigDecimal throws NumberFormatException on texts such as "NaN" or
			// "Infinity", which Double.parseDouble would accept.
			return new BigDecimal(text.trim()).doubleValue();
		}

		/** Shows the 14 significant digits that a double holds reliably. */
		@Override
		public String format(Object value) {
			double d = (Double) value;
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return Util.formatNumber(d);
			}
			// new BigDecimal(d) holds the exact binary value, e.g. 0.1000000000000000055…, which
			// rounds to 0.1 at 14 significant digits.
			return Util.formatNumber(new BigDecimal(d).round(new MathContext(14)));
		}

		@Override
		Object constant(String name) {
			double c = constantOf(name);
			return Double.isNaN(c) ? null : c;
		}

		@Override
		Object negate(Object a) {
			return -(Double) a;
		}

		@Override
		Object apply(char op, Object a, Object b) {
			double x = (Double) a, y = (Double) b;
			switch (op) {
			case '+':
				return x + y;
			case '-':
				return x - y;
			case '*':
				return x * y;
			case '/':
				return x / y;
			default:
				return Math.pow(x, y);
			}
		}

		@Override
		int compare(Object a, Object b) {
			return Double.compare((Double) a, (Double) b);
		}

		@Override
		boolean isTrue(Object a) {
			double x = (Double) a;
			// x == x is false only for NaN, so both 0 and NaN count as false.
			return x != 0 && x == x;
		}

		@Override
		Object call(String name, Object[] args) {
			if (name.equals("rootn")) {
				return rootn((Double) args[0], (Double) args[1]);
			}
			if (name.equals("min") || name.equals("max")) {
				// r starts at the first argument and the loop compares it with every argument, the
				// first included.
				double r = (Double) args[0];
				for (Object a : args) {
					r = name.equals("min") ? Math.min(r, (Double) a) : Math.max(r, (Double) a);
				}
				return r;
			}
			// Any other name is looked up in F1; a name missing there makes get return null, and
			// applyAsDouble then throws a NullPointerException.
			return F1.get(name).applyAsDouble((Double) args[0]);
		}
	}

	static final class ApfloatLib extends MathLib {
		/** Shown digits; values are computed with a few guard digits more. */
		final long precision, work;
		final Apfloat pi, e, ten, half;

		ApfloatLib(int precision) {
			// A precision below 1 becomes 1; with precision 20, work is 30.
			this.precision = Math.max(1, precision);
			work = this.precision + 10;
			pi = ApfloatMath.pi(work);
			e = ApfloatMath.exp(new Apfloat(1, work));
			ten = new Apfloat(10, work);
			half = new Apfloat("0.5", work);
		}

		/** Gives integer results (floor, ceil...) a finite precision, so that roots and logarithms of them work. */
		private Apfloat fix(Apfloat a) {
			return a.precision() > work ? a.precision(work) : a;
		}

		@Override
		public Object createNumber(String text) {
			// Numbers are created at the working precision, not the shown one.
			return new Apfloat(text.trim(), work);
		}

		@Override
		public String format(Object value) {
			// Rounds to the shown digits before BigDecimal parses the Apfloat text for
			// Util.formatNumber.
			Apfloat a = ApfloatMath.roundToPrecision((Apfloat) value, precision, RoundingMode.HALF_UP);
			return Util.formatNumber(new BigDecimal(a.toString(false)));
		}

		@Override
		Object constant(String name) {
			return "e".equals(name) ? e : "pi".equals(name) || "π".equals(name) ? pi : null;
		}

		@Override
		Object negate(Object a) {
			return ((Apfloat) a).negate();
		}

		@Override
		Object apply(char op, Object a, Object b) {
			Apfloat x = (Apfloat) a, y = (Apfloat) b;
			switch (op) {
			case '+':
				return x.add(y);
			case '-':
				return x.subtract(y);
			case '*':
				return x.multiply(y);
			case '/':
				return x.divide(y);
			default:
				// integer powers also work for negative bases
				if (y.equals(y.truncate()) && y.compareTo(new Apfloat(Long.MAX_VALUE)) < 0 && y.compareTo(new Apfloat(-Long.MAX_VALUE)) > 0) {
					return ApfloatMath.pow(x, y.longValue());
				}
				return ApfloatMath.pow(x, y);
			}
		}

		@Override
		int compare(Object a, Object b) {
			return ((Apfloat) a).compareTo((Apfloat) b);
		}

		@Override
		boolean isTrue(Object a) {
			// Only zero is false.
			return ((Apfloat) a).signum() != 0;
		}

		@Override
		Object call(String name, Object[] args) {
			// args[0] is read before the switch, so every case, rootn and min/max included, needs
			// at least one argument.
			Apfloat x = (Apfloat) args[0];
			switch (name) {
			case "sin":
				return ApfloatMath.sin(x);
			case "cos":
				return ApfloatMath.cos(x);
			case "tan":
				return ApfloatMath.tan(x);
			case "asin":
				return ApfloatMath.asin(x);
			case "acos":
				return ApfloatMath.acos(x);
			case "atan":
				return ApfloatMath.atan(x);
			case "sinh":
				return ApfloatMath.sinh(x);
			case "cosh":
				return ApfloatMath.cosh(x);
			case "tanh":
				return ApfloatMath.tanh(x);
			case "ln":
				return ApfloatMath.log(x);
			case "log":
				return ApfloatMath.log(x, ten);
			case "exp":
				return ApfloatMath.exp(x);
			case "sqrt":
				return ApfloatMath.sqrt(x);
			case "abs":
				return ApfloatMath.abs(x);
			case "floor":
				return fix(x.floor());
			case "ceil":
				return fix(x.ceil());
			case "round":
				return fix(x.add(half).floor());
			case "rootn":
				Apfloat y = (Apfloat) args[1];
				// rootn(3, 8) has a positive whole n, so root(8, 3) gives 2; a fractional, zero or
				// negative n falls back to y^(1/n), with 1 at the working precision.
				if (x.equals(x.truncate()) && x.signum() > 0 && x.compareTo(new Apfloat(Long.MAX_VALUE)) < 0) {
					return ApfloatMath.root(y, x.longValue());
				}
				return ApfloatMath.pow(y, new Apfloat(1, work).divide(x));
			// Every name not matched above lands here; only "min" selects the minimum, and any
			// other name selects the maximum.
			default: // min, max
				Apfloat r = x;
				for (Object a : args) {
					r = name.equals("min") ? ApfloatMath.min(r, (Apfloat) a) : ApfloatMath.max(r, (Apfloat) a);
				}
				return r;
			}
		}
	}
}
