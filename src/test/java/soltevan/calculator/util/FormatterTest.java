/*
 * Checks how Util.formatNumber writes a result under the decimal settings in Config. Settings are
 * reset before and after each test. show rebuilds the formatter before every call, so a setting
 * changed just before takes effect.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;

/** The decimal panel's settings, through Config, change how a result is written. */
class FormatterTest {
	/**
	 * JUnit makes a new instance for each test after initApp has run, so this is the installed
	 * instance, the one the reset step also changes.
	 */
	private final Config config = Config.getInstance();

	@BeforeAll
	static void init() throws Exception {
		FxTestSupport.initApp();
	}

	@BeforeEach
	@AfterEach
	void defaults() {
		Config.getInstance().resetSettings();
		Util.updateDecimalFormatter();
	}

	private static String show(String value) {
		Util.updateDecimalFormatter();
		return Util.formatNumber(new BigDecimal(value));
	}

	@Test
	void eachDecimalChoiceChangesTheShownResult() {
		String[] formats = { "1,234,567.2468", "1\u00A0234\u00A0567.2468", "1\u00A0234\u00A0567,2468", "1.234.567,2468" };
		for (int i = 0; i < formats.length; i++) {
			config.setNumberFormat(i);
			assertEquals(formats[i], show("1234567.2468"));
		}
		config.setNumberFormat(0);
		config.setComma(false);
		assertEquals("1234567.2468", show("1234567.2468"));
		config.setDecimalPlaces(2);
		// Two places round 0.2468 up to 0.25, while 8 keeps no decimals until they are fixed.
		assertEquals("1234567.25", show("1234567.2468"));
		assertEquals("8", show("8"));
		config.setFixDecimalPlaces(true);
		assertEquals("8.00", show("8"));
		config.setLimitDecimalPlaces(false);
		assertEquals("1234567.2468", show("1234567.2468"));
		config.setShowScientific(2);
		assertEquals("1.2345672468E6", show("1234567.2468"));
		config.setShowScientific(1);
		assertEquals("0.0000000000001", show("1E-13"));
		config.setShowScientific(3);
		assertEquals("1E-13", show("1E-13"));
	}

	@Test
	void scientificWhenTheExponentPassesTheLimit() {
		config.setScientificMaxE(3);
		// With 3 as the limit, 1000 (exponent 3) stays plain and 10000 (exponent 4) turns
		// scientific. Small values go the same way: 0.001 stays plain and -0.00015 (exponent -4)
		// turns scientific.
		assertEquals("1,000", show("1000"));
		assertEquals("1E4", show("10000"));
		assertEquals("0.001", show("0.001"));
		assertEquals("-1.5E-4", show("-0.00015"));
		assertEquals("0", show("0"));
		// a double result takes the same rule as a high-precision one
		assertEquals("1.2345E4", Util.formatNumber(12345.0));
	}

	@Test
	void roundedToZeroShowsNoSign() {
		config.setNumberFormat(3);
		config.setDecimalPlaces(2);
		config.setFixDecimalPlaces(true);
		// -0.001 rounds to zero and loses its minus, while -0.006 rounds to -0.01 and keeps it.
		assertEquals("0,00", show("-0.001"));
		assertEquals("-0,01", show("-0.006"));
		assertEquals("0,00", Util.formatNumber(-0.001));
	}
}
