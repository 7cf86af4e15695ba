/*
 * Checks that RegionFilterPanel reads back the region type and size limit given to applySettings,
 * with the limit in whole kilobases, so 2500 comes back as 2000. A panel built with false has no
 * region choice and always reports a point query, even when told ANYWHERE.
 */
package nexus.ui.db;

import nexus.ui.options.SampleFilterOptions.RegionType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The region query settings as the settings dialog shows them and reads them back.
 */
public class RegionFilterPanelTest {

    @Test
    public void theStoredRegionTypeAndSizeLimitComeBackInWholeKilobases() {
        RegionFilterPanel panel = new RegionFilterPanel(true);

        panel.applySettings(RegionType.COMPLETE_REGION, true, 2500);
        assertTrue(panel.isCompleteRegionSelected());
        assertFalse(panel.isPointRegionSelected());
        assertTrue(panel.isSizeLimited());
        assertEquals(2000, panel.getSizeLimit());

        // A second applySettings replaces every earlier setting; with the flag off and a limit of
        // 0 the panel reports no size limit.
        panel.applySettings(RegionType.POINT_REGION, false, 0);
        assertFalse(panel.isCompleteRegionSelected());
        assertTrue(panel.isPointRegionSelected());
        assertFalse(panel.isSizeLimited());

        // without the region choice (the genome view's query) the query is at the clicked point
        RegionFilterPanel sizeOnly = new RegionFilterPanel(false);
        sizeOnly.applySettings(RegionType.ANYWHERE, false, 0);
        assertTrue(sizeOnly.isPointRegionSelected());
        assertFalse(sizeOnly.isCompleteRegionSelected());
    }
}
