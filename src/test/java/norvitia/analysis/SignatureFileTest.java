/*
 * Writes small tab-separated signature files, one keyed by probe and one by gene symbol, ranks the
 * processed sample values against each, and checks every sample's nearest signature and its
 * distance. A second test expects AppException for badly formed files.
 */
package norvitia.analysis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.math.datamatrix.Matrix;
import app.norvitia.ExpressionFixture;
import app.norvitia.model.Sample;
import app.util.AppException;
import app.util.Pair;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;

/**
 * Nearest signature of each processed array, as the sample sheet computes it: S1 and S2 have
 * probe P0 (gene G0) high, S3 and S4 low.
 */
public class SignatureFileTest {

    @Rule
    public ExpressionFixture fixture = new ExpressionFixture();

    @Test
    public void eachSampleIsNearestToTheSignatureItsProfileFollows() throws Exception {
        fixture.addFourArrays();
        fixture.processArrays();
        Matrix<String, Sample> values = fixture.project.getModel().getSampleMap();
        String[] expected = new String[values.columnCount()];
        for (int i = 0; i < expected.length; i++)
            expected[i] = values.columnKeys().get(i).getLabel().compareTo("S3") < 0 ? "High" : "Low";

        for (String key : new String[] {"Probe", "GeneSymbol"}) {
            String p = key.equals("Probe") ? "P" : "G";
            // The header names the key column and three probes or genes; High weights the first
            // with 3 and Low with -3, with 0 for the other two.
            File file = fixture.write(key + ".txt", key + "\t" + p + "0\t" + p + "1\t" + p + "2\n"
                    + "High\t3\t0\t0\nLow\t-3\t0\t0\n");
            Pair<String[], double[]> nearest = new SignatureFile(file).rankGenes(values);
            assertArrayEquals(key, expected, nearest.first);
            for (double distance : nearest.second)
                assertTrue(distance < 1);
        }
    }

    @Test
    public void aFileWithoutProbeOrGeneKeysOrWithATextWeightIsRefused() throws Exception {
        // The first text has neither Probe nor GeneSymbol as its key column; the second has a
        // non-numeric weight in a data row.
        for (String text : new String[] {"Name\tP0\nHigh\t3\n", "Probe\tP0\tP1\nHigh\t3\thigh\n"}) {
            try {
                new SignatureFile(fixture.write("bad.txt", text));
                fail(text);
            } catch (AppException e) {
                // refused with a message
            }
        }
    }
}
