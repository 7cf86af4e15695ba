/*
 * Tests how BinBuilder reads a genome masking file, either BED text or a binary packed-regions
 * file, and groups its regions per chromosome of the fixture build into bins of at most about 10
 * kb. The spans helper renders each bin as "start-end/count", so that a whole group can be checked
 * as one string. The second test also checks that a packed file with an unknown format version is
 * refused.
 */
package bd.nexus.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.nexus.ProjectFixture;
import app.nexus.process.ProcessingFixture;
import app.util.AppException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Packs the regions of a genome masking file into bins of 10 kb. */
public class BinBuilderTest {

    @ClassRule
    public static ProjectFixture fixture = new ProjectFixture();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each bin prints as start-end followed by the length of its regions array.
     */
    private static List<String> spans(List<Bin> bins) {
        List<String> spans = new ArrayList<String>();
        for (Bin bin : bins)
            spans.add(bin.getStart() + "-" + bin.getEnd() + "/" + bin.getRegions().length);
        return spans;
    }

    @Test
    public void shortRemaindersJoinThePreviousBinAndGapsEndARun() throws Exception {
        File mask = folder.newFile("mask.bed");
        // BED starts are zero-based while bins print one-based starts, so chr1 0-25000 comes out
        // starting at 1 and 40000 as 40001.
        ProcessingFixture.write(mask, "chr1\t0\t25000\nchr1\t40000\t52000\nchr1\t70000\t88500\n"
                + "chr2\t0\t8000\nchr2\t5000\t10000\nchr2\t995000\t1005000\n");

        // Worked example for chr1 0-25000: bins 1-10000 and 10001-20000 leave a 5 kb remainder,
        // which joins the second bin as 10001-25000/2; 70000-88500 leaves 80001-88500, 8.5 kb, as
        // its own bin.
        BinGroups groups = new BinBuilder(fixture.build, new BinConfig(mask.toPath(), 10000)).build();

        // a remainder under 8 kb joins the bin before it; one of 8 kb or more is a bin of its own
        assertEquals("[1-10000/1, 10001-25000/2, 40001-52000/2, 70001-80000/1, 80001-88500/1]",
                spans(groups.getGroup(0)).toString());
        // overlapping regions merge; the region clipped at the chromosome end has no bin to join
        assertEquals("[1-10000/1]", spans(groups.getGroup(1)).toString());
        // The third chromosome gets no bins at all.
        assertEquals(0, groups.getGroup(2).size());
        // getTotal counts bins over every group: five on chr1 plus one on chr2.
        assertEquals(6, groups.getTotal());
    }

    @Test
    public void packedRegionsFileGivesItsRegionsAsBins() throws Exception {
        File mask = folder.newFile("mask.bpr");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(mask));
        // A header line with format version 0, then DataOutputStream records: the file name, and
        // for each sequence its name, a count of ints and that many positions, here the pairs
        // 1-25000 and 40001-52000.
        out.write("#BinaryPlainRegions-0\n".getBytes("US-ASCII"));
        out.writeUTF("mask");
        out.writeUTF("chr2");
        out.writeInt(4);
        for (int position : new int[] {1, 25000, 40001, 52000})
            out.writeInt(position);
        // a sequence the build lacks is passed over
        out.writeUTF("chrUn");
        out.writeInt(2);
        out.writeInt(1);
        out.writeInt(10000);
        out.close();

        BinGroups groups = new BinBuilder(fixture.build, new BinConfig(mask.toPath(), 10000)).build();

        // The regions were written for chr2, so they land in group 1 and group 0 stays empty.
        assertEquals(0, groups.getGroup(0).size());
        assertEquals("[1-10000/1, 10001-25000/2, 40001-52000/2]", spans(groups.getGroup(1)).toString());

        // The same path is overwritten with a version 1 header, which build rejects with an
        // AppException.
        ProcessingFixture.write(mask, "#BinaryPlainRegions-1\n");
        try {
            new BinBuilder(fixture.build, new BinConfig(mask.toPath(), 10000)).build();
            fail();
        } catch (AppException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unsupported file format version"));
        }
    }
}
