/*
 * Checks that LicenseManager4 refuses both product and module checkouts when the licence file
 * names a port@host with no server listening. Its error message names the failed connection and
 * the (-15,0) code.
 */
package app.framework.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With no licence server to reach, every checkout is refused.
 */
public class LicenseManager4Test {

    @Test
    public void checkoutsFailWhenNoServerAnswers() {
        LicenseManager4 m = new LicenseManager4();
        m.setLicenseFile("27000@localhost");
        assertFalse(m.checkOutLicense("NX", "1.0"));
        assertFalse(m.checkOutModule("NN", "1.0"));
        String err = m.getErrorMessage();
        assertTrue(err, err.contains("Cannot connect to license server"));
        assertTrue(err, err.contains("(-15,0)"));
    }
}
