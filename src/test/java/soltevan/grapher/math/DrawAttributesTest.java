/*
 * detect() on a fresh DrawAttributes reads an equation text and sets the graph kind and its
 * variables. The tests check that reading, the defaults applyGraphDefaults sets for each kind,
 * that detect keeps a type set by hand, and that each AxisAttributes keeps the span to minus from
 * equal to unit times divisions.
 */
package soltevan.grapher.math;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class DrawAttributesTest {

	/**
	 * A new DrawAttributes each time, so no earlier text affects detection.
	 */
	private static DrawAttributes detect(String text) {
		DrawAttributes d = new DrawAttributes();
		d.detect(text);
		return d;
	}

	@Test
	void detectsGraphTypes() {
		DrawAttributes d = detect("y=x^2");
		assertTrue(d.is2D());
		assertArrayEquals(new String[]{"x"}, d.getGraphVariables());

		// An equation in y alone is 2D, with y as its variable.
		d = detect("x=sin(y)");
		assertTrue(d.is2D());
		assertEquals(0, d.getEquationEqual());
		assertArrayEquals(new String[]{"y"}, d.getGraphVariables());

		d = detect("z=x^2-y^2");
		assertTrue(d.is3D());
		assertEquals(0, d.getCoordinates());
		assertEquals(2, d.getDrawStyle());
		assertArrayEquals(new String[]{"x", "y"}, d.getGraphVariables());

		// r with θ gives a 2D polar graph; with φ it becomes 3D, with getPolar3D returning 1.
		d = detect("r=θ");
		assertTrue(d.is2D());
		assertTrue(d.isPolar());
		assertArrayEquals(new String[]{"θ"}, d.getGraphVariables());

		d = detect("r=cos(φ)");
		assertTrue(d.is3D());
		assertTrue(d.isPolar());
		assertEquals(1, d.getPolar3D());
		assertArrayEquals(new String[]{"θ", "φ"}, d.getGraphVariables());
		// r=2 names no variable: detect returns false and the spherical kind stays.
		assertFalse(d.detect("r=2"));
		assertTrue(d.is3D());
		assertEquals(1, d.getPolar3D());
		d.detect("r"); // typed letter by letter: a function for a moment, then spherical again
		d.detect("r=2");
		assertTrue(d.is3D());
		assertEquals(1, d.getPolar3D());

		d = detect("x^2+y^2=9");
		assertTrue(d.is2D());
		assertArrayEquals(new String[]{"x", "y"}, d.getGraphVariables());

		d = detect("y<sin(x)");
		assertTrue(d.is2D());

		// A plain variable becomes a slider; a function definition and a bare sum draw nothing.
		assertTrue(detect("a=2").isSlider());
		assertTrue(detect("f(x)=x+1").isNone());
		assertTrue(detect("2+3").isNone());
	}

	@Test
	void graphDefaultsFollowTheKind() {
		// r with z gives a cylindrical 3D polar graph, with variables θ and z.
		DrawAttributes d = detect("r=z");
		assertTrue(d.is3D() && d.isPolar() && d.isCylindrical());
		assertArrayEquals(new String[]{"θ", "z"}, d.getGraphVariables());
		d.setPolar3D(1);
		d.setDrawStyle(4);
		d.setColorStyle(0);
		d.setResolution(BigDecimal.TEN);
		// After the switch to polar3D 1, the defaults reset style, colour and resolution and give
		// θ and φ, with variable 1 running up to π.
		d.applyGraphDefaults();
		assertEquals(2, d.getDrawStyle());
		assertEquals(3, d.getColorStyle());
		assertEquals("50", d.getResolution().toString());
		assertArrayEquals(new String[]{"θ", "φ"}, d.getGraphVariables());
		assertEquals(0, d.getTo(1).compareTo(soltevan.calculator.math.BigMath.PI));

		// Type 0 takes a single colour, style 1 and resolution 200.
		d.setGraphType(0);
		d.applyGraphDefaults();
		assertTrue(d.isColorSingle());
		assertEquals(1, d.getDrawStyle());
		assertEquals("200", d.getResolution().toString());
		// Table attributes set style 0; a parametric graph of this type has the one variable u.
		d.switchTableAttributes(true, true);
		assertEquals(0, d.getDrawStyle());
		d.setDataType(DrawAttributes.DataType.PARAMETRIC);
		assertArrayEquals(new String[]{"u"}, d.getGraphVariables());

		d.setGraphType(2);
		d.setDrawStyle(4);
		d.applyGraphDefaults();
		assertEquals(4, d.getDrawStyle(), "a function keeps its attributes");
	}

	@Test
	void manualTypeIsKept() {
		DrawAttributes d = new DrawAttributes();
		d.setGraphType(1);
		d.setAuto(false);
		// With auto off, detect returns false and the 3D type set by hand stays.
		assertFalse(d.detect("y=x"));
		assertTrue(d.is3D());
	}

	@Test
	void axisDivisionsStayConsistent() {
		// Holds for the default 2D and 3D axes, on all three axes.
		for (boolean is3D : new boolean[]{false, true}) {
			AxisAttributes a = new AxisAttributes(is3D);
			for (int i = 0; i < 3; i++) {
				assertTrue(a.getFrom(i).compareTo(a.getTo(i)) < 0);
				assertEquals(0, a.getTo(i).subtract(a.getFrom(i)).compareTo(a.getUnit(i).multiply(a.getTotalDivisions(i))));
			}
		}
		AxisAttributes a = new AxisAttributes(true);
		// 4 divisions giving a unit of 5 means a y range of 20.
		a.setTotalDivisionsY(new BigDecimal("4"), true);
		assertEquals(0, new BigDecimal("5").compareTo(a.getUnit(1)));
		assertEquals(a.getUnitY(), a.getUnit(1));
		// A unit of 0.5 gives 40 divisions over z, so the z range is 20 as well.
		a.setUnitZ(new BigDecimal("0.5"), true);
		assertEquals(0, new BigDecimal("40").compareTo(a.getTotalDivisionsZ()));
		// Moving the end of x keeps the same relation.
		a.setTo(0, new BigDecimal("30"), true, true);
		assertEquals(0, a.getTo(0).subtract(a.getFromX()).compareTo(a.getUnitX().multiply(a.getTotalDivisionsX())));
	}
}
