/*
 * Tests the static methods of IndexedGenomeStore on one file holding several named sections. The
 * fixture organism is installed before and removed after each test. The probes helper builds the
 * double values written, with perChromosome probes on chromosomes 0 and 1. The tests write
 * sections, read them back whole or by range, and query them through the SampleSource from
 * openDoubleIndex.
 */
package bd.nexus.io.indexed;

import app.nexus.process.ProcessingFixture;
import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ArrayValue;
import genome.valregs.GenomicRange;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.*;

/**
 * The indexed genome file a sample keeps its values in: written, read back whole, and looked up
 * by chromosome and position through the block index.
 */
public class IndexedGenomeStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ProcessingFixture.install();
    }

    @After
    public void tearDown() {
        ProcessingFixture.uninstall();
    }

    /** Probes 1 kb long every 50 kb on chromosomes 0 and 1, value = chromosome * 1000 + index. */
    private static RegionMap<Double> probes(int perChromosome) {
        // Probe i on chromosome c spans i * 50000 + 1 to i * 50000 + 1001 with value c * 1000 + i;
        // for example chr1, i = 5 starts at 250001 with value 1005.
        RegionCollection<Double> list = SegmentStats.newList();
        for (int chr = 0; chr < 2; chr++)
            for (int i = 0; i < perChromosome; i++)
                list.add(RegionFactory.createDoubleRegion(chr, i * 50000 + 1, i * 50000 + 1001, chr * 1000 + i));
        return new RegionMap<Double>(list.build());
    }

    @Test
    public void writesReadsAndLooksUpValues() throws Exception {
        File file = new File(folder.getRoot(), "probes.ivg");
        IndexedGenomeStore.writeDoubles(file, "probes", probes(10));
        // An empty string section is added to the same file, so it holds two sections of different
        // value types.
        IndexedGenomeStore.writeStrings(file, "names", new RegionMap<String>(
                SegmentStats.<String>newList().build()));

        RegionMap<Double> back = IndexedGenomeStore.readDoubles(file, "probes");
        assertEquals(20, back.countAll());
        assertEquals(1005.0, back.regionsOf(1).get(5).getValue(), 0);
        assertEquals(250001, back.regionsOf(1).get(5).getStart(), 0);
        // A section name that was never written gives null.
        assertNull(IndexedGenomeStore.readDoubles(file, "other"));
        assertTrue(IndexedGenomeStore.containsData(file, "probes"));
        // Looking up by type name finds only the double section, not the string one.
        assertEquals(1, IndexedGenomeStore.findValues(file, "ValuedGenome:DoubleAsFloat").size());

        // double data read as per-array values, as loadCalls reads it
        RegionMap<ArrayValue> calls = IndexedGenomeStore.readChannelValues(file, "probes");
        // ArrayValue keeps the number in its value field; chr0 probe 3 holds 3.
        assertEquals(3.0, calls.regionsOf(0).get(3).getValue().value, 0);

        // On chr0, 120000-260000 takes in probes 3, 4 and 5, which start at 150001, 200001 and
        // 250001; probe 2 ends at 101001, outside the range.
        RegionList<Double> section = IndexedGenomeStore.readDoubleSection(file, "probes",
                new GenomicRange(0, 120000, 260000));
        assertEquals(3, section.size());
        assertEquals(3.0, section.get(0).getValue(), 0);
        assertEquals(5.0, section.get(2).getValue(), 0);

        SampleSource<Double> source = IndexedGenomeStore.openDoubleIndex(file, "probes");
        // Four probes come back across two chromosomes: the first is on chr0, and the last is
        // probe 1 of chr1 with value 1001.
        RegionList<Double> span = source.queryBinned(0, 400000, 1, 60000);
        assertEquals(4, span.size());
        assertEquals(0, span.get(0).getChromosome());
        assertEquals(1, span.get(3).getChromosome());
        assertEquals(1001.0, span.get(3).getValue(), 0);
    }

    @Test
    public void lookupsStayOnTheirChromosomeAndFindProbesOnBlockEdges() throws Exception {
        File file = new File(folder.getRoot(), "probes.ivg");
        IndexedGenomeStore.writeDoubles(file, "probes", probes(10));
        SampleSource<Double> source = IndexedGenomeStore.openDoubleIndex(file, "probes");
        // The last chr0 probe spans 450001-451001, so nothing starts at or after 460000;
        // chromosome 5 has no data.
        assertEquals(0, source.query(0, 460000, 1000000).size());
        assertEquals(0, source.query(5, 0, 1000000).size());

        // a probe centred on a block edge of 100 kb
        RegionCollection<Double> list = SegmentStats.newList();
        // The probe's centre is 200000: a query from 200000 finds it, and one from 200001 does
        // not, although the probe reaches 200500.
        list.add(RegionFactory.createDoubleRegion(0, 199500, 200500, 7));
        IndexedGenomeStore.writeDoubles(file, "edge", new RegionMap<Double>(list.build()));
        assertEquals(1, IndexedGenomeStore.openDoubleIndex(file, "edge").query(0, 200000, 300000).size());
        assertEquals(0, IndexedGenomeStore.openDoubleIndex(file, "edge").query(0, 200001, 300000).size());

        // rewriting a section replaces it
        IndexedGenomeStore.writeDoubles(file, "probes", probes(5));
        // Five probes per chromosome replace the earlier ten, so chr1 now holds five.
        assertEquals(5, IndexedGenomeStore.readDoubles(file, "probes").regionsOf(1).size());
    }
}
