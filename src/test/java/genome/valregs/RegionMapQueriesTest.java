package genome.valregs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genome.model.ChromosomeInfo;
import genome.model.Genome;
import genome.model.RegionList;
import genome.model.RegionSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RegionMapQueriesTest {

    /** Chromosome names only: what the name-based lookups of RegionMap and a sample's tables read. */
    public static final class NamedChromosomes implements Genome {
        /**
         * chrX has index 2, the highest, which is what maxChromosome reports and what
         * autosomeRegions leaves out.
         */
        private static final String[] NAMES = {"chr1", "chr2", "chrX"};
        public String[] getNames() { return NAMES; }
        public String getName(int index) { return NAMES[index]; }
        public int indexOf(String name) { return Arrays.asList(NAMES).indexOf(name); }
        public String getAssemblyName() { return "test"; }
        public double getLengthOf(String name) { return 1e6; }
        public ChromosomeInfo getChromosome(int index) { return null; }
        public ChromosomeInfo getChromosome(String name) { return null; }
        public ChromosomeInfo[] getChromosomes() { return new ChromosomeInfo[0]; }
        public int getChromosomeCount() { return NAMES.length; }
    }

    private Genome saved;

    /**
     * GenomicRange holds the organism statically; the previous one is saved so that
     * restoreOrganism can put it back for other tests.
     */
    @Before
    public void setOrganism() {
        saved = GenomicRange.getOrganism();
        GenomicRange.setOrganism(new NamedChromosomes());
    }

    @After
    public void restoreOrganism() {
        GenomicRange.setOrganism(saved);
    }

    /**
     * Reads its arguments in groups of four: chromosome index, start, end and value.
     */
    private static RegionMap<Double> map(double... chrStartEndValue) {
        RegionSet<Double> set = new RegionSet<Double>();
        for (int i = 0; i < chrStartEndValue.length; i += 4)
            set.add(new DoubleRegion((int) chrStartEndValue[i], chrStartEndValue[i + 1],
                    chrStartEndValue[i + 2], chrStartEndValue[i + 3]));
        return new RegionMap<Double>(set.build());
    }

    private static List<Double> values(RegionList<Double> regions) {
        List<Double> v = new ArrayList<Double>();
        for (Region<Double> r : regions)
            v.add(r.getValue());
        return v;
    }

    @Test
    public void allRegionsRunThroughTheChromosomesInOrderAndAutosomesLeaveOutX() {
        // Given out of order; sorted by chromosome and then start, chr1 holds 10..20 (1) and
        // 50..60 (2), chr2 holds 0..5 (3) and 30..40 (4), and chrX holds 0..10 (5).
        RegionMap<Double> m = map(2, 0, 10, 5, 1, 30, 40, 4, 0, 50, 60, 2, 0, 10, 20, 1, 1, 0, 5, 3);
        assertEquals(Arrays.asList(1.0, 2.0, 3.0, 4.0, 5.0), values(m.allRegions()));
        assertEquals(Arrays.asList(1.0, 2.0, 3.0, 4.0), values(m.autosomeRegions()));
        assertArrayEquals(new String[]{"chr1", "chr2", "chrX"}, m.chromosomeNames());
        assertEquals(2, m.maxChromosome());
        // The five items are dealt out in region order according to each chromosome's region
        // count, two, two and one, so c and d go to index 1 and e goes to index 2.
        Map<Integer, List<String>> split = m.splitByChromosomeSizes(Arrays.asList("a", "b", "c", "d", "e"));
        assertEquals(Arrays.asList("c", "d"), split.get(1));
        assertEquals(Arrays.asList("e"), split.get(2));
    }

    @Test
    public void lookupsByNameAndByRangeUseTheirOwnBoundaryRules() {
        RegionMap<Double> m = map(0, 10, 20, 1, 0, 20, 30, 2, 0, 40, 50, 3, 1, 10, 20, 4);
        assertEquals(Arrays.asList(4.0), values(m.regionsOf("chr2")));
        // an unknown name gives every region
        assertEquals(4, m.regionsOf("chr9").size());

        // overlap is open at both ends; the limit widens the range
        GenomicRange range = new GenomicRange(0, 20, 40);
        // Range 20..40 on chr1 touches 10..20 and 40..50 only at their ends, which do not count,
        // so only 20..30 overlaps.
        assertEquals(Arrays.asList(2.0), values(m.regionsOverlapping(range)));
        assertEquals(1, m.countOverlapping(range));
        // A limit of 1 widens the range past both touching ends, so all three chr1 regions are
        // found.
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), values(m.regionsOverlapping(range, 1)));
        assertEquals(3, m.countOverlapping(range, 1));

        // containment includes the ends; the by-value and count forms test the midpoint
        GenomicRange[] ranges = {new GenomicRange(1, 0, 100), new GenomicRange(0, 10, 30)};
        // chr2 0..100 contains 10..20 (4), and chr1 10..30 contains 10..20 and 20..30 with their
        // ends included; the results come in chromosome order.
        assertEquals(Arrays.asList(1.0, 2.0, 4.0), values(m.regionsIn(ranges)));
        GenomicRange[] halves = {new GenomicRange(0, 15, 45)};
        assertEquals(Arrays.asList(2.0), values(m.regionsIn(halves)));
        // The midpoints 15, 25 and 45 all lie within 15..45 when the ends are included, though
        // only 20..30 lies wholly inside.
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), values(m.regionsInByValue(halves)));
        assertEquals(3, m.countIn(halves));
    }

    @Test
    public void stepStatisticsLinkFiniteValuesWithinEachChromosomeOnly() {
        RegionMap<Double> m = map(0, 0, 1, 1, 0, 2, 3, Double.NaN, 0, 4, 5, 3, 0, 6, 7, 4, 1, 0, 1, 100);
        // steps 2 and 1 on chr1; chr2 has a single value and no step
        assertEquals(1.25, RegionMap.meanSquaredStep(m), 1e-12);
        assertEquals(0.5, RegionMap.sumSquaredStepsWithin(m, 2, 50), 1e-12);
        // A single region gives no step, so the mean is NaN and not zero.
        assertTrue(Double.isNaN(RegionMap.meanSquaredStep(map(0, 0, 1, 1))));
    }

    @Test
    public void sumInAddsTheValuesOfTheRegionsInTheRange() {
        RegionSet<Integer> set = new RegionSet<Integer>();
        set.add(new IntegerRegion(0, 0, 10, 1));
        set.add(new IntegerRegion(0, 10, 20, 2));
        set.add(new IntegerRegion(0, 30, 40, -1));
        RegionMap<Integer> m = new RegionMap<Integer>(set.build());
        GenomicRange range = new GenomicRange(0, 5, 35);
        // All three regions overlap 5..35, and 1 + 2 - 1 = 2.
        assertEquals(2, RegionMap.sumIn(m, range));
    }
}
