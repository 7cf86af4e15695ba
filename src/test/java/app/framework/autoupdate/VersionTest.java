/*
 * Checks that Version parses one to three dot-separated numbers, filling missing parts with zero,
 * refuses a fourth part, and compares versions part by part.
 */
package app.framework.autoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

	@Test
	public void parsesMissingPartsAsZero() {
		assertEquals(new Version(3, 0, 0), Version.parse("3"));
		assertEquals("2.1.0", Version.parse("2.1").toString());
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesMoreThanThreeParts() {
		Version.parse("1.2.3.4");
	}

	@Test
	public void ordersByMajorThenMinorThenPatch() {
		// The major part decides first: 1.5 is not newer than 2.0 although its minor part is
		// larger, and an equal version is never newer.
		assertFalse(Version.parse("1.5").isNewerThan(Version.parse("2.0")));
		assertTrue(Version.parse("2.0").isNewerThan(Version.parse("1.5")));
		assertTrue(Version.parse("2.1.0").isNewerThan(Version.parse("2.0.7")));
		assertFalse(Version.parse("2.1.3").isNewerThan(Version.parse("2.1.3")));
	}

	@Test
	public void isAtLeastStaysWithinTheMajorVersion() {
		// isAtLeast holds only within the same major version: 2.3.1 passes against 2.3, but 3.0
		// does not, though it is higher.
		assertTrue(Version.parse("2.3.1").isAtLeast(Version.parse("2.3")));
		assertFalse(Version.parse("2.2.9").isAtLeast(Version.parse("2.3")));
		assertFalse(Version.parse("3.0").isAtLeast(Version.parse("2.3")));
	}
}
