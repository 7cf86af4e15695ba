/*
 * Checks that LicenseManager2's answers follow what LicenseHolder has checked out. Before checkout
 * and after release, everything reads as an unlicensed demo; in between, only the features the
 * product lists in getAdditionalInfo are open. newHolder resets the holder's static instance and
 * checkedOut flag by reflection before and after each test. tearDown also restores the writer
 * override, the activation and the product, since all of these are static.
 */
package app.framework.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.framework.ProductInfo;
import app.nexus.NexusProduct;
import app.util.AppException;
import app.util.DateUtil;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LicenseManager2 answers from what LicenseHolder checked out, and from nothing else.
 */
public class LicenseManager2Test {

	private ProductInfo previous;

	/**
	 * Drops the holder other tests may have made (background tasks make one), so this test's
	 * holder is made for its own product, as at program start, and nothing is checked out.
	 */
	private static void newHolder() throws ReflectiveOperationException {
		// Sets instance to null and checkedOut to FALSE; getDeclaredField throws if either field
		// name ever changes.
		for (String name : new String[] { "instance", "checkedOut" }) {
			Field field = LicenseHolder.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("instance") ? null : Boolean.FALSE);
		}
	}

	@Before
	public void setUp() throws ReflectiveOperationException {
		newHolder();
		previous = ProductInfo.getInstance();
		// An activation-code edition that checks out three of the features.
		ProductInfo.setInstance(new NexusProduct() {
			@Override
			protected String getProductCode() {
				return "NA";
			}

			@Override
			public String[] getAdditionalInfo() {
				return new String[] { LicenseManager2.WRITER, LicenseManager2.NON_DEMO, LicenseManager2.IG_ONLY };
			}
		});
	}

	@After
	public void tearDown() throws ReflectiveOperationException {
		newHolder();
		LicenseManager2.setWriterOverride(true);
		DefaultLicenseData.activate(null, null);
		ProductInfo.setInstance(previous);
	}

	private static Date daysAgo(int days) {
		return new Date(System.currentTimeMillis() - days * DateUtil.MILLIS_PER_DAY);
	}

	/**
	 * The full unlicensed state: every feature closed, demo on, -1 days until expiry, 0 validity
	 * days, and projects capped at LIMITED_SAMPLES_PER_PROJECT, which the message gives as 24.
	 */
	private static void assertUnlicensed() {
		assertFalse(LicenseManager2.isLicensed());
		assertTrue(LicenseManager2.isDemo());
		assertFalse(LicenseManager2.isWriterLicensed());
		assertFalse(LicenseManager2.isWriterEnabled());
		assertFalse(LicenseManager2.isIgOnly());
		assertFalse(LicenseManager2.isDbEnabled());
		assertFalse(LicenseManager2.isSnpLicensed());
		assertFalse(LicenseManager2.isExportAllowed());
		assertFalse(License.isFullLicense());
		assertEquals(-1, LicenseManager2.getDaysUntilExpiry());
		assertEquals(0, LicenseManager2.getValidityDays());
		// A project of exactly the limit opens; one sample more must throw.
		LicenseManager2.checkSamplesPerProject(LicenseManager2.LIMITED_SAMPLES_PER_PROJECT);
		try {
			LicenseManager2.checkSamplesPerProject(LicenseManager2.LIMITED_SAMPLES_PER_PROJECT + 1);
			fail("a demo opened a project beyond its sample limit");
		} catch (AppException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("maximum of 24 samples"));
		}
	}

	@Test
	public void featuresFollowTheCheckoutAndEndWithItsRelease() {
		assertUnlicensed();

		// A validated activation code alone licenses nothing until the product is checked out.
		DefaultLicenseData.activate("SN-7", daysAgo(10));
		assertUnlicensed();

		// Checkout is asked with no extra features; it succeeds now that an activation is in
		// place.
		assertTrue(LicenseHolder.checkout(false, new String[0]));
		assertTrue(LicenseManager2.isLicensed());
		assertFalse(LicenseManager2.isDemo());
		assertTrue(LicenseManager2.isWriterEnabled());
		assertTrue(LicenseManager2.isIgOnly());
		// Features the product does not check out stay closed.
		assertFalse(LicenseManager2.isDbEnabled());
		assertFalse(LicenseManager2.isAccessAllowed());
		assertFalse(LicenseManager2.isDiscoveryEnabled());
		// Validity is the full 365 days; days until expiry is 365 - 10 = 355, give or take one
		// day.
		assertEquals(365, LicenseManager2.getValidityDays());
		assertEquals(355, LicenseManager2.getDaysUntilExpiry(), 1);
		assertEquals("SN-7", LicenseManager2.getSerialNumber());
		// A licensed product is not held to the 24-sample demo cap.
		LicenseManager2.checkSamplesPerProject(100);

		// A read-only project takes writing away but not the writer license.
		LicenseManager2.setWriterOverride(false);
		assertFalse(LicenseManager2.isWriterEnabled());
		assertTrue(License.isFullLicense());
		LicenseManager2.setWriterOverride(true);

		// An IG-only license with a month or less left is held to the sample limit.
		DefaultLicenseData.activate("SN-7", daysAgo(340));
		// Activated 340 days ago, about 25 days remain, which is within the month. So 25 samples
		// exceed the limit, and the message names the count.
		try {
			LicenseManager2.checkSamplesPerProject(25);
			fail("a short IG-only license opened 25 samples");
		} catch (AppException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("The project has 25 samples"));
		}

		// Release drops the checkout, and every answer returns to the demo state even though the
		// activation is still recorded.
		LicenseHolder.releaseCheckout();
		assertUnlicensed();
	}
}
