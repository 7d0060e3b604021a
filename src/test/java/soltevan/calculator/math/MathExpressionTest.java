/*
 * Checks the calculator language through MathExpression and the library that Evaluator holds, with
 * no user interface. Each test begins a fresh pass on library 1 with 14 as the precision argument.
 * Definitions such as a and f made by one line stay visible to later lines and to compiled
 * expressions of the same pass. The last test switches to library 2, so the after-step switches
 * back.
 */
package soltevan.calculator.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apfloat.Apfloat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The calculator language, without the user interface. */
class MathExpressionTest {

	@BeforeEach
	void newPass() {
		// A new pass before each test keeps names defined by one test out of the next.
		MathExpression.newPass();
		Evaluator.getInstance().setMathLibrary(1, 14);
	}

	@AfterEach
	void doubleLibrary() {
		Evaluator.getInstance().setMathLibrary(1, 14);
	}

	/** Calculates one line with the active library, as a line of a calculation pass. */
	private static double calc(String text) {
		return ((Number) new MathExpression(text).evaluate(Evaluator.getInstance().getMath())).doubleValue();
	}

	@Test
	void precedenceAndParentheses() {
		assertEquals(14, calc("2+3*4"));
		assertEquals(20, calc("(2+3)*4"));
		assertEquals(2.5, calc("10/4"));
		assertEquals(6.5, calc("(3+(5*2))/2"));
		// Minus groups from the left: (10-5)-4 = 1, where 10-(5-4) would give 9.
		assertEquals(1, calc("10-5-4"));
	}

	@Test
	void powerIsRightAssociativeAndUnaryMinus() {
		// Power groups from the right: 2^(3^2) = 2^9 = 512, where (2^3)^2 would give 64. In -2^2
		// the power comes first, giving -(4).
		assertEquals(512, calc("2^3^2"));
		assertEquals(-4, calc("-2^2"));
		assertEquals(0.5, calc("2^-1"));
		assertEquals(-6, calc("2*-3"));
		assertEquals(2, calc("--2"));
	}

	@Test
	void rootsFunctionsAndConstants() {
		assertEquals(5, calc("√25"));
		// The root takes only the 4: √4*2 = 2*2 = 4, not √8.
		assertEquals(4, calc("√4*2"));
		assertEquals(2, calc("rootn(3, 8)"), 1e-12);
		assertEquals(-2, calc("rootn(3, -8)"), 1e-12);
		assertEquals(2, calc("log(100)"), 1e-12);
		assertEquals(55, calc("min(100, 55)"));
		assertEquals(1, calc("sin(pi/2)"), 1e-12);
		assertEquals(Math.PI, calc("π"));
		assertEquals(1, calc("ln(e)"), 1e-12);
	}

	@Test
	void ifIsLazy() {
		// q is never defined, so these pass only if the branch not taken is never evaluated.
		assertEquals(10, calc("if(1<2, 10, q)"));
		assertEquals(3, calc("if(2<=1, q, 3)"));
	}

	@Test
	void definitionsReachLaterLines() {
		calc("a=2");
		new MathExpression("f(x)=x+a").evaluate(Evaluator.getInstance().getMath());
		// With a = 2, f(3)*a = (3+2)*2 = 10, and the compiled form at x = 1 gives (1+2)+2 = 5.
		assertEquals(10, calc("f(3)*a"));
		assertEquals(5, MathExpression.compile("f(x)+a", "x").eval(1));
	}

	@Test
	void recursiveFunction() {
		MathExpression fact = new MathExpression("fact(n)=if(n<=1,1,n*fact(n-1))");
		assertTrue(fact.isFunction());
		fact.evaluate(Evaluator.getInstance().getMath());
		assertEquals(120, calc("fact(5)"));
		// The compiled form calls the recursive definition too: 6*5*4*3*2*1 = 720.
		assertEquals(720, MathExpression.compile("fact(x)", "x").eval(6));
	}

	@Test
	void errorsBecomeMessages() {
		// calculate turns a failure into "Error: " text, while compile throws, both for bad syntax
		// and for a name other than the given variable x.
		assertEquals("Error: unknown name q", new MathExpression("3*q").calculate());
		assertTrue(new MathExpression("2+").calculate().startsWith("Error: "));
		assertThrows(IllegalArgumentException.class, () -> MathExpression.compile("2*", "x"));
		assertThrows(IllegalArgumentException.class, () -> MathExpression.compile("x*w", "x"));
		assertThrows(NumberFormatException.class, () -> Evaluator.getInstance().getMath().createNumber("1,5x"));
	}

	@Test
	void linesAndRelations() {
		assertTrue(MathExpression.isComment("  // note"));
		assertEquals("", new MathExpression("// 1+").calculate());
		assertFalse(new MathExpression("x=12").isFunction());
		assertArrayEquals(new String[] { "y", "<=", "x^2" }, MathExpression.splitRelation("y <= x^2"));
		assertArrayEquals(new String[] { "f(x)", "=", "if(x<1,0,1)" }, MathExpression.splitRelation("f(x)=if(x<1,0,1)"));
		// Only k counts as new here; x and y are left out of the names.
		assertEquals("[k]", new MathExpression("y=k*x").getNewExpressionNames().toString());
	}

	@Test
	void apfloatHonoursPrecision() {
		Evaluator.getInstance().setMathLibrary(2, 30);
		Evaluator.MathLib math = Evaluator.getInstance().getMath();
		Apfloat third = (Apfloat) new MathExpression("1/3").evaluate(math);
		// 30 digits are asked for, so the third must carry at least that many threes.
		assertTrue(third.precision() >= 30);
		assertTrue(third.toString(true).startsWith("0." + "3".repeat(30)));
		Apfloat root = (Apfloat) new MathExpression("sqrt(2)").evaluate(math);
		assertTrue(root.toString(true).startsWith("1.41421356237309504880168872420"));
		assertEquals("Error: division by zero", new MathExpression("1/(2-2)").calculate());
	}
}
