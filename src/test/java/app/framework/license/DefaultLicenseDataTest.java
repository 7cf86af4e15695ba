/*
 * Checks DefaultLicenseData, which licenses a product from an activation (a serial number and an
 * activation date) for one year from that date. setUp installs a minimal product with code NA as
 * the global product. tearDown clears the activation and restores the earlier product, since both
 * are static. Feature checks accept NA and NA_Writer and refuse other products' codes.
 */
package app.framework.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.framework.ProductInfo;
import app.util.DateUtil;
import bd.nexus.tool.affylicense.ActivationCodes;

import java.awt.Color;
import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DefaultLicenseDataTest {

	/**
	 * Every hook returns a fixed value; the product code NA is the one the feature and checkout
	 * calls below are made against.
	 */
	private static class AffyInfo extends ProductInfo {
		@Override protected String getMajorVersion() { return "1"; }
		@Override protected String getMinorVersion() { return "0"; }
		@Override protected String getProductName() { return "Affy"; }
		@Override protected String getEditionName() { return "edition"; }
		@Override protected String getProductCode() { return "NA"; }
		@Override protected String getProductFamilyName() { return "family"; }
		@Override protected String formatVersion(boolean withBuild, boolean withEdition) { return "1.0"; }
		@Override protected String getLargeIconResource() { return "icon.png"; }
		@Override protected String getPlatform() { return "settings"; }
		@Override protected Color getBrandColorValue() { return Color.BLACK; }
		@Override public String getLicenseType() { return "guide.pdf"; }
		@Override public String getHelpName() { return "manual.pdf"; }
		@Override public String getIconResource() { return "icon16.png"; }
		@Override public boolean isProductFile(File dir) { return false; }
	}

	private ProductInfo previous;

	@Before
	public void setUp() {
		previous = ProductInfo.getInstance();
		ProductInfo.setInstance(new AffyInfo());
	}

	@After
	public void tearDown() {
		DefaultLicenseData.activate(null, null);
		ProductInfo.setInstance(previous);
	}

	private static Date daysAgo(int days) {
		// A date the given number of days before now, used as an activation or checkin time.
		return new Date(System.currentTimeMillis() - days * DateUtil.MILLIS_PER_DAY);
	}

	@Test
	public void noActivationCodeIsAccepted() {
		// Neither key form is accepted by parseKey, so licensing comes only through activate.
		assertEquals(null, ActivationCodes.parseKey("affy", "ABCD-EFGH-IJKL-MNOP"));
		assertEquals(null, ActivationCodes.parseKey("rhs", "0123456789"));
		DefaultLicenseData data = new DefaultLicenseData(null);
		assertFalse(data.checkoutLicense("local.lic", "NA"));
		assertFalse(data.checkFeature("NA", "1.0"));
		assertFalse(data.checkFeature("NN", "1.0"));
		assertTrue(data.getLastError().length() > 0);
		// With nothing activated, the in-use count is -1 and the licence path is empty.
		assertEquals(-1, data.getInUseCount());
		assertEquals("", data.getLicensePath());
	}

	@Test
	public void aValidatedCodeLicensesTheProductForAYear() {
		DefaultLicenseData.activate("SN-1", daysAgo(10));
		DefaultLicenseData data = new DefaultLicenseData(null);
		assertTrue(data.checkoutLicense("local.lic", "NA"));
		assertTrue(data.checkFeature("NA", "1.0"));
		assertTrue(data.checkFeature("NA_Writer", "1.0"));
		assertFalse(data.checkFeature("NN", "1.0"));
		assertFalse(data.checkFeature("NX_Writer", "1.0"));
		assertEquals("SN-1", data.getLicensePath());
		// The in-use count reports the days left: 365 minus the 10 already used, about 354 to 355.
		// The delta of one absorbs rounding and the time of day.
		assertEquals(354, data.getInUseCount(), 1);
	}

	@Test
	public void anExpiredCodeLicensesNothingAndACheckinTimeCannotExtendIt() {
		// 366 days is past the one-year term, so this code licenses nothing.
		DefaultLicenseData.activate("SN-2", daysAgo(366));
		DefaultLicenseData data = new DefaultLicenseData(null);
		// A checkin time 30 days ahead cannot revive an expired activation.
		data.setCheckinTime("NA", new Date(System.currentTimeMillis() + 30 * DateUtil.MILLIS_PER_DAY));
		assertFalse(data.isLicenseValid());
		assertFalse(data.checkFeature("NA", "1.0"));

		DefaultLicenseData.activate("SN-3", daysAgo(10));
		// Even with a fresh ten-day-old activation, a checkin time that has already passed closes
		// the feature.
		data.setCheckinTime("NA", daysAgo(1));
		assertFalse(data.checkFeature("NA", "1.0"));
	}
}
