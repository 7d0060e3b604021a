/*
 * Checks that Version parses a dotted string, compares two versions by their numeric parts, treats
 * 5.1 as not above 5.1.7, and throws NumberFormatException when a part is not a number.
 */
package soltevan.calculator.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The version rules the update check rests on. */
class VersionTest {

	@Test
	void parsesAndCompares() {
		assertEquals(new Version(5, 2), new Version("5.1.3"));
		assertTrue(new Version("5.1").isGreaterThan(new Version(4, 9)));
		assertTrue(new Version("6").isGreaterThan(new Version(5, 9)));
		assertFalse(new Version("5.1").isGreaterThan(new Version(5, 1, 7)));
		assertFalse(new Version("4.9").isGreaterThan(new Version(5, 0)));
		assertThrows(NumberFormatException.class, () -> new Version("v5"));
	}
}
