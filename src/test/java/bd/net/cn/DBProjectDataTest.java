package bd.net.cn;

import app.io.TextMapFile;
import bd.net.CallValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The project file an upload writes for the server: the project and each sample's calls.
 */
public class DBProjectDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static CallValues calls(int call, String chromosome, double... startsAndEnds) {
        Map<String, double[]> byChromosome = new HashMap<String, double[]>();
        byChromosome.put(chromosome, startsAndEnds);
        Map<Integer, Map<String, double[]>> values = new HashMap<Integer, Map<String, double[]>>();
        values.put(call, byChromosome);
        return new CallValues(values);
    }

    @Test
    public void theProjectFileReadsBackWithSampleIdsFromTheirPositions() throws Exception {
        DBProject project = new DBProject("", new OrganismBuild("Human", "hg19"), 12,
                Collections.singletonMap(DBProject.NAME_PROP, "Lung"));
        DBSampleData first = new DBSampleData(new DBSample("x_0", Collections.singletonMap("Name", "T1"), null),
                calls(1, "chr5", 1000, 2000), null, null, null, null, null);
        DBSampleData second = new DBSampleData(new DBSample("x_1", Collections.singletonMap("Name", "T2"), null),
                calls(-1, "chr7", 10, 20, 30, 40), calls(0, "chr7", 10, 40), null, null, null, null);
        File file = tmp.newFile("project");

        TextMapFile.writeFile(file, new DBProjectData(project, Arrays.asList(first, second)).toMap());
        DBProjectData back = new DBProjectData("P28", TextMapFile.readFile(file));

        assertEquals("P28", back.project.id);
        assertEquals("Lung", back.project.properties.get(DBProject.NAME_PROP));
        List<DBSampleData> samples = back.samples;
        // ids are padded to the width of the sample count: 12 samples give two digits
        assertEquals("P28_00", samples.get(0).sample.id);
        assertEquals("P28_01", samples.get(1).sample.id);
        assertEquals("T2", samples.get(1).sample.properties.get("Name"));
        assertEquals(second.calls, samples.get(1).calls);
        assertEquals(second.zygosity, samples.get(1).zygosity);
        assertNull(samples.get(0).zygosity);
        assertTrue(samples.get(0).cnNotes.isEmpty());
    }

    @Test
    public void gainsJoinOneAndTwoCopyGainsInPositionOrder() {
        Map<String, double[]> oneCopy = new HashMap<String, double[]>();
        oneCopy.put("chr1", new double[] {300, 400});
        oneCopy.put("chr2", new double[] {5, 6});
        Map<String, double[]> twoCopies = new HashMap<String, double[]>();
        twoCopies.put("chr1", new double[] {100, 200});
        Map<Integer, Map<String, double[]>> values = new HashMap<Integer, Map<String, double[]>>();
        values.put(1, oneCopy);
        values.put(2, twoCopies);

        Map<String, double[]> gains = new CallValues(values).computeGains();

        assertArrayEquals(new double[] {100, 200, 300, 400}, gains.get("chr1"), 0);
        assertArrayEquals(new double[] {5, 6}, gains.get("chr2"), 0);
        assertTrue(new CallValues(values).computeLosses().isEmpty());
    }
}
