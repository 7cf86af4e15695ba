/*
 * Checks that without a checked-out licence the data-type registry returns null for known type
 * names, and that fromName throws an AppException for an unknown one. The test runs with the
 * fixture's product and settings state in place.
 */
package app.norvitia.settings;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.norvitia.ExpressionFixture;
import app.util.AppException;

import org.junit.Rule;
import org.junit.Test;

public class DataTypeRegistryTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    @Test
    public void withoutALicenceNoDataTypeIsOffered() {
        DataTypeRegistry registry = new DataTypeRegistry();
        assertNull(registry.getOrNull("Agilent FE Single Channel"));
        assertNull(registry.getOrNull("ImaGene"));
        try {
            DataTypeRegistry.fromName("Affymetrix");
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage().contains("is not a valid Data Type"));
        }
    }
}
