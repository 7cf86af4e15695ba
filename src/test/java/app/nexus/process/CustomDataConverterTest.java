/*
 * Tests CustomDataConverter, which turns rows of named column values into a RegionList of log
 * ratios. Values are placed either through a probe-id map or through location columns. PROBE_TYPE
 * maps the Probe and LogRatio roles to the ID and LR columns, and the columns, rows and probes
 * helpers build types, input rows and the probe map. One test swaps the global GenomicRange
 * organism and restores it afterwards.
 */
package app.nexus.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.util.AppException;
import app.util.InvalidValueException;
import genome.model.Genome;
import genome.model.RegionList;
import genome.valregs.GenomicRange;
import genome.valregs.RegionMapQueriesTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CustomDataConverterTest {

    private static final CustomDataType PROBE_TYPE = new CustomDataType(columns("Probe", "ID", "LogRatio", "LR"));

    /**
     * Reads its arguments as key, value pairs; an odd count would index past the end of the array.
     */
    private static Map<String, String> columns(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Each pair becomes one row holding an ID and an LR value.
     */
    private static List<Map<String, String>> rows(String... idRatioPairs) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (int i = 0; i < idRatioPairs.length; i += 2) {
            rows.add(columns("ID", idRatioPairs[i], "LR", idRatioPairs[i + 1]));
        }
        return rows;
    }

    /**
     * Maps ids to ranges; p2's start of 300 is what the first test expects back.
     */
    private static Map<String, GenomicRange> probes() {
        Map<String, GenomicRange> probes = new HashMap<String, GenomicRange>();
        probes.put("p1", new GenomicRange(0, 100, 200));
        probes.put("p2", new GenomicRange(0, 300, 400));
        probes.put("p3", new GenomicRange(1, 50, 60));
        return probes;
    }

    @Test
    public void probeRowsArePlacedThroughTheProbeMap() throws InvalidValueException {
        CustomDataConverter converter = new CustomDataConverter(PROBE_TYPE,
                rows("p1", "0.5", "p2", "-1", "p3", "n/a"), new HashSet<String>(Arrays.asList("ID", "LR")));
        // The probe map must be set before getValues, since these rows carry no location columns.
        converter.setProbeLocations(probes());

        RegionList<Double> values = converter.getValues();

        // the row whose ratio is not a number is dropped
        assertEquals(2, values.size());
        // Index 1 is p2 once p3 has been dropped, placed at its mapped start of 300.
        assertEquals(300, values.get(1).getStart(), 0);
        assertEquals(-1.0, values.get(1).getValue(), 0);
    }

    @Test
    public void tooManyUnknownProbesAreAnError() throws InvalidValueException {
        CustomDataConverter converter = new CustomDataConverter(PROBE_TYPE,
                rows("p1", "0.5", "unknown", "1"), new HashSet<String>(Arrays.asList("ID", "LR")));
        // One of the two ids, unknown, is absent from the map, so 50% are unmapped and getValues
        // throws AppException.
        converter.setProbeLocations(probes());
        try {
            converter.getValues();
            fail("half of the probes are unmapped");
        } catch (AppException expected) {
            assertEquals("Unable to map 50% of probe ids", expected.getMessage());
        }
    }

    @Test
    public void chromosomeAndBpColumnsAreUsedWhenTheFullLocationColumnIsAbsent() throws InvalidValueException {
        // Full Location is mapped to Loc, but Loc is not among the headers, so Chr, Start and End
        // are used instead.
        CustomDataType type = new CustomDataType(columns("Full Location", "Loc", "Chromosome", "Chr",
                "BP Start", "Start", "BP End", "End", "LogRatio", "LR"));
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        rows.add(columns("Chr", "chr2", "Start", "100", "End", "200", "LR", "0.5"));
        CustomDataConverter converter = new CustomDataConverter(type, rows,
                new HashSet<String>(Arrays.asList("Chr", "Start", "End", "LR")));

        Genome saved = GenomicRange.getOrganism();
        // The organism is global, so it is swapped for one that resolves names such as chr2 and
        // restored in finally for other tests.
        GenomicRange.setOrganism(new RegionMapQueriesTest.NamedChromosomes());
        try {
            RegionList<Double> values = converter.getValues();

            assertEquals(1, values.size());
            // chr2 resolves to chromosome index 1.
            assertEquals(1, values.get(0).getChromosome());
            assertEquals(100, values.get(0).getStart(), 0);
            assertEquals(0.5, values.get(0).getValue(), 0);
        } finally {
            GenomicRange.setOrganism(saved);
        }
    }

    @Test(expected = InvalidValueException.class)
    public void dataWithoutLocationColumnsIsRejected() throws InvalidValueException {
        // Neither the ID column nor any location column is among the headers, so the constructor
        // throws.
        new CustomDataConverter(PROBE_TYPE, rows(), new HashSet<String>(Arrays.asList("Name", "LR")));
    }
}
