/*
 * Round-trips region maps through BinaryTrackIo files in a temporary folder. Regions are collected
 * in a SegmentStats list, built, wrapped in a RegionMap keyed by chromosome index, written, and
 * read back. One test covers double-valued tracks. Another covers channel tracks, whose values
 * carry an array index beside the number. A third checks that a file which does not exist reads as
 * an empty track instead of failing.
 */
package nexus.io.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import genome.model.RegionCollection;
import genome.model.RegionList;
import genome.model.SegmentStats;
import genome.valregs.ArrayRegion;
import genome.valregs.ArrayValue;
import genome.valregs.Region;
import genome.valregs.RegionFactory;
import genome.valregs.RegionMap;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryTrackIoTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void doubleTrackReadsBackWhatWasWritten() throws IOException {
        RegionCollection<Double> regions = SegmentStats.newList();
        // The arguments are chromosome index, start, end and value; two regions go on chromosome 0
        // and one on chromosome 2, leaving chromosome 1 empty.
        regions.add(RegionFactory.createDoubleRegion(0, 100, 199, 0.25));
        regions.add(RegionFactory.createDoubleRegion(0, 300, 450, -1.5));
        regions.add(RegionFactory.createDoubleRegion(2, 10, 20, 2.0));
        File file = new File(folder.getRoot(), "probes.bin");

        BinaryTrackIo.writeDoubleTrack(file, new RegionMap<Double>(regions.build()));
        RegionMap<Double> read = BinaryTrackIo.readDoubleTrack(file);

        // The chromosome-0 regions come back in the order they were added, so index 1 is 300-450.
        RegionList<Double> chr0 = read.regionsOf(0);
        assertEquals(2, chr0.size());
        assertEquals(300, chr0.get(1).getStart(), 0);
        assertEquals(450, chr0.get(1).getEnd(), 0);
        assertEquals(-1.5, chr0.get(1).getValue(), 0);
        assertEquals(2.0, read.regionsOf(2).get(0).getValue(), 0);
        // countAll sums over all chromosomes: 2 on chromosome 0 plus 1 on chromosome 2 gives 3.
        assertEquals(3, read.countAll());
    }

    @Test
    public void channelTrackKeepsEachRegionsChannel() throws IOException {
        RegionCollection<ArrayValue> regions = SegmentStats.newList();
        // Chromosome 1, span 5-9, value 0.5 and array index 0; the second region has array index
        // 3, and the asserts check that each index survives the round trip.
        regions.add(new ArrayRegion(1, 5, 9, 0.5, 0));
        regions.add(new ArrayRegion(1, 10, 19, 1.5, 3));
        File file = new File(folder.getRoot(), "calls.bin");

        BinaryTrackIo.writeChannelTrack(file, new RegionMap<ArrayValue>(regions.build()));
        RegionList<ArrayValue> read = BinaryTrackIo.readChannelTrack(file).regionsOf(1);

        assertEquals(2, read.size());
        Region<ArrayValue> second = read.get(1);
        assertEquals(3, second.getValue().arrayIndex);
        assertEquals(1.5, second.getValue().value, 0);
        assertEquals(0, read.get(0).getValue().arrayIndex);
    }

    @Test
    public void missingFileReadsAsEmptyTrackAndStaysMissing() {
        File file = new File(folder.getRoot(), "absent.bin");

        // Both readers return an empty map for a file that is not there and do not create it.
        assertEquals(0, BinaryTrackIo.readDoubleTrack(file).countAll());
        assertEquals(0, BinaryTrackIo.readChannelTrack(file).countAll());
        assertFalse(file.exists());
    }
}
