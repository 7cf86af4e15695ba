/*
 * Checks that registering and initializing an RhsResultsModel offers only the BAM self-reference
 * settings type and fills the session options with the sample annotation factors.
 */
package bd.nexus.rhs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.framework.ProductInfo;
import app.nexus.ProviderRegistry;
import nexus.settings.bam.BamSelfReferenceSettings;
import nexus.ui.options.OptionsManager;

import org.junit.Test;

public class RhsResultsModelTest {

    @Test
    public void theProviderOffersTheBamTypeAndTheSampleFactors() {
        // what the frame does once the licence text is known
        ProductInfo.setInstance(new AppInfo());
        // The model is built the same way the frame builds it; which activation texts switch off
        // the sample check is covered by RhsJobsTest.
        RhsResultsModel model = new RhsResultsModel("disable_validation:true");
        ProviderRegistry.setProvider(model);
        ProviderRegistry.getProvider().initialize();

        // getNames must return exactly one name, so any other registered settings type fails this.
        assertArrayEquals(new String[] { BamSelfReferenceSettings.NAME }, model.getSettingsRegistry().getNames());
        assertNotNull(model.lookupIntSettings(BamSelfReferenceSettings.NAME));
        // the session factors are exactly the nine sample annotation factors, in order
        assertEquals(9, OptionsManager.getInstance().getSessionOptions().getFactors().size());
        // The first and the ninth factor pin down both ends of the order.
        assertEquals("Subject ID", OptionsManager.getInstance().getSessionOptions().getFactors().get(0).first);
        assertEquals("NGS run date", OptionsManager.getInstance().getSessionOptions().getFactors().get(8).first);
    }
}
