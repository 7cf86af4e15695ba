/*
 * Checks SegmentationSettingsBase.applyXml on a minimal subclass whose operation is just its
 * high-copy-gain threshold, so getOperation shows that value directly. applyXml returns null when
 * every expected param is read. Otherwise it returns a report that lists obsolete params with
 * their values and the params it had to add.
 */
package bd.nexus.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

public class SegmentationSettingsBaseTest {

    /**
     * The operation built here is the threshold itself, so the tests read it back through
     * getOperation.
     */
    private static class Settings extends SegmentationSettingsBase<Integer> {
        Settings() {
            super("Test Segmentation", 1e-5, 0.55);
        }

        @Override
        public Integer createOperation() {
            return getHighCopyGainThreshold();
        }
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    @Test
    public void xmlValuesAreParsedAndTheOldHighCopyNameIsRenamed() throws Exception {
        Settings settings = new Settings();
        // The first param carries the old name, and its value 5 still reaches the threshold, as
        // the assertion on getOperation shows.
        String report = settings.applyXml(parse("<step>"
                + "<param name=\"High copy gain copy threshold\" value=\"5\"/>"
                + "<param name=\"Gamma\" value=\"0.7\"/>"
                + "<param name=\"Min number of probes per segment\" value=\"8\"/>"
                + "<param name=\"Homozygous Value Threshold\" value=\"0.25\"/>"
                + "<param name=\"Breakpoint Significance Threshold\" value=\"1e-6\"/>"
                + "<param name=\"Max Contiguous Probe Spacing (Kbp)\" value=\"500\"/>"
                + "</step>"));
        // A null report means all six params were recognised and none was missing.
        assertNull(report);
        assertEquals(Integer.valueOf(5), settings.getOperation());
        assertEquals(8, settings.getMinProbesPerSegment());
        assertEquals(0.7, settings.getGamma(), 0.0);
    }

    @Test
    public void unknownAndMissingParamsAreReported() throws Exception {
        Settings settings = new Settings();
        // Holds only the unknown "Window", so the report must name it as obsolete with its value
        // and also mention the params that were added.
        String report = settings.applyXml(parse("<step><param name=\"Window\" value=\"3\"/></step>"));
        assertTrue(report, report.contains("Obsolete"));
        assertTrue(report, report.contains("Window=3"));
        assertTrue(report, report.contains("Added"));
        // nothing read, so the defaults stay
        assertEquals(Integer.valueOf(2), settings.getOperation());
    }
}
